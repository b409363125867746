/*
 * Shows the currency rates for a chosen day and lets the user correct one. onCreate wires the date
 * field and the list, then reload builds an ExchangeCurrencyAdapter for the end of the picked day.
 * Tapping a row opens editRate's numeric dialog, whose OK button passes the parsed value to
 * saveRate. saveRate inserts or updates the CurrencyBulletin row for that currency and day, then
 * patches the adapter's row in place and redraws the list instead of reloading it.
 */
package acc.app.accapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import acc.app.acclib.CalendarEdit;
import acc.db.arbdatabase.BaseActivity;
import acc.db.arbdatabase.CancelClickListener;

import app.core.AppHelper;
import app.core.LabelStyle;
import app.pos.ExchangeCurrencyAdapter;
import app.pos.NotifyAdapterTask2;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * The currency bulletin: the rate of every foreign currency on a date (ExchangeCurrencyAdapter;
 * red when it is not from a bulletin of that day). Tapping a currency records its rate for the
 * day in CurrencyBulletin.
 */
public class ExchangeCurrencies extends BaseActivity {
    /**
     * Replaced by every reload; editRate and saveRate index its rows array by list position, so it
     * must match what the ListView shows.
     */
    public ExchangeCurrencyAdapter adapter;
    public ListView listView;
    public CalendarEdit dateEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.exchange_currencies);
            setTitle(getLang(R.string.currency));
            listView = (ListView) findViewById(R.id.listItems);
            dateEdit = (CalendarEdit) findViewById(R.id.editDate);
            // Initialised before reload, which reads this field's end-of-day value.
            dateEdit.init(this);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    editRate(position);
                }
            });
            setLayoutColorAndLang();
            // The first load uses whatever date the calendar field starts with.
            reload();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1250", e);
        }
    }

    /** The rates valid at the end of the chosen day. */
    public void reload() {
        try {
            // A new adapter per reload replaces the old rows, so in-place edits from saveRate give
            // way to what the database now returns.
            adapter = new ExchangeCurrencyAdapter(this, dateEdit.getDateEnd());
            listView.setAdapter(adapter);
        } catch (Exception e) {
            ArbGlobal.addError("Acc1251", e);
        }
    }

    public void clickRefresh(View v) {
        reload();
    }

    /** Asks for the rate of the row's currency on the chosen day. */
    public void editRate(final int position) {
        try {
            // A position without row data opens no dialog.
            if (adapter.rows[position] == null)
                return;
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // The current rate is prefilled with trailing zeros trimmed.
            input.setText(PosAppHelper.formatDecimalTrimmed(adapter.rows[position].value));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(adapter.rows[position].name);
            builder.setView(input);
            builder.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The parsed value goes straight to saveRate, whose positive-rate check is the
                    // only validation.
                    saveRate(position, ArbConvert.StrToDouble(input.getText().toString()));
                }
            });
            builder.setNegativeButton(getLang(R.string.acc_cancel), new CancelClickListener());
            builder.create().show();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1252", e);
        }
    }

    /**
     * Writes the day's bulletin rate of the row's currency (one row a currency a day) and shows it
     * as a rate of that day.
     */
    public void saveRate(int position, double rate) {
        try {
            // Zero and negative rates are refused before any write; e.g. 0 or -1.5 shows the
            // wrong-factor message and leaves the table untouched.
            if (rate <= 0) {
                showMes(R.string.mes_currency_conversion_factor_wrong);
                return;
            }
            LabelStyle row = adapter.rows[position];
            String day = dateEdit.getDate();
            // The same condition counts the day's row and, on update, selects it; the currency
            // GUID has its quotes doubled.
            String where = "CurrencyGUID = '" + row.guid.replace("'", "''") + "' and Date = '" + day + "'";
            ArbDbStatement statement;
            // The count decides between insert and update, so the screen writes at most one
            // bulletin row per currency and day.
            if (AppHelper.getDatabase().getCount("CurrencyBulletin", where) == 0) {
                statement = AppHelper.getDatabase().compileStatement(" insert into CurrencyBulletin (Number, GUID, CurrencyGUID, CurrencyVal, Date,"
                        + " ModifiedDate, UserGUID) values (?, ?, ?, ?, ?, ?, ?) ");
                // Number is the table's current maximum plus one, e.g. 41 when the highest is 40.
                statement.bindInt(1, AppHelper.getMaxNumber("CurrencyBulletin", "") + 1);
                statement.bindGuid(2, ArbSQLGlobal.newGuid());
                statement.bindGuid(3, row.guid);
                statement.bindDouble(4, rate);
                statement.bindDate(5, day);
                statement.bindDateTime(6, AppHelper.getDateTimeNow());
                statement.bindGuid(7, AppHelper.userGuid);
                statement.executeInsert();
            } else {
                statement = AppHelper.getDatabase().compileStatement(" update CurrencyBulletin set CurrencyVal = ?, ModifiedDate = ?, UserGUID = ? where " + where);
                statement.bindDouble(1, rate);
                statement.bindDateTime(2, AppHelper.getDateTimeNow());
                statement.bindGuid(3, AppHelper.userGuid);
                statement.executeUpdate();
            }
            // The shown row is patched in place and turned black, marking it as a rate of that
            // day, without reloading the list.
            row.value = rate;
            row.color = Color.BLACK;
            // The list redraw is posted to the UI thread.
            runOnUiThread(new NotifyAdapterTask2(adapter));
        } catch (Exception e) {
            ArbGlobal.addError("Acc1253", e);
        }
    }
}
