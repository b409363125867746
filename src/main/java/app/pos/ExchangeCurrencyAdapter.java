/*
 * List adapter that shows each currency with IsDef = 0 and its exchange rate for one requested
 * date. The constructor loads all rows up front: one query lists the currencies, then a second
 * query per currency fetches the latest bulletin rate on or before that date. getCount and getView
 * later read the rows array and count it fills. A rate from a bulletin dated exactly the requested
 * day is drawn black; any other rate is drawn red. Errors are logged rather than thrown, and
 * getView draws blank cells for any row slot the loop left null.
 */
package app.pos;

import acc.app.accapp.ExchangeCurrencies;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.LabelStyle;
import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class ExchangeCurrencyAdapter extends BaseAdapter {

    public ExchangeCurrencies activity;
    public LabelStyle[] rows;
    /**
     * Stays 0 if the first query fails. It is set before the loop fills rows, so a failure partway
     * through leaves trailing null entries that getView shows blank.
     */
    public int count = 0;

    public ExchangeCurrencyAdapter(ExchangeCurrencies a, String dateTime) {
        try {
            int i;
            activity = a;
            AppHelper.prepareCurrency();
            AppHelper.prepareCurrencyBulletin();
            ArbDbCursor c = null;

            try {
                String sql = "";
                sql += " select Currency.GUID, Currency.Name, Currency.CurrencyVal from Currency ";

                sql += " where Currency.IsDef = 0 ";
                c = AppHelper.getDb().rawQuery(sql);
                // The array is sized from the cursor's row count before iterating, so each
                // currency row gets exactly one slot.
                count = c.getCountRow();
                rows = new LabelStyle[count];
                // i starts at -1 and is incremented at the top of each pass, so the first currency
                // lands at index 0.
                i = -1;
                c.moveToFirst();
                while (c.isAfterLast() == false) {
                    i++;
                    rows[i] = new LabelStyle();
                    rows[i].guid = c.getGuid("GUID");
                    rows[i].name = c.getStr("Name");
                    rows[i].value = c.getDouble("CurrencyVal");
                    // Red marks a rate not taken from a bulletin of the exact
                    // requested date. The default rate is Currency.CurrencyVal.
                    rows[i].color = Color.RED;

                    // Exactly one row-limiting form is added: MSSQL gets TOP 1 after select, other
                    // engines get LIMIT 1 at the end. With bulletins dated the 1st, 5th and 9th
                    // and a request for the 6th, the DESC order returns the 5th.
                    sql = "select ";
                    if (AppHelper.getDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                        sql += " top 1 ";
                    }
                    sql += " CurrencyVal, Date from CurrencyBulletin ";
                    // Both the date and the currency GUID are quoted through quoteSql, so embedded
                    // single quotes are doubled.
                    sql += " where Date <= " + quoteSql(dateTime);
                    sql += " and CurrencyBulletin.CurrencyGUID = " + quoteSql(c.getStr("GUID")) + " ";

                    sql += " order by CurrencyBulletin.Date DESC ";

                    if (AppHelper.getDb().typeSQL != ArbSQLClass.TypeSQL.MSSQL) {
                        sql += " LIMIT 1 ";
                    }
                    ArbDbCursor c1 = AppHelper.getDb().rawQuery(sql);

                    try {
                        c1.moveToFirst();
                        // When no bulletin matches, the Currency.CurrencyVal rate and red colour
                        // set above are kept.
                        if (c1.isAfterLast() == false) {
                            rows[i].value = c1.getDouble("CurrencyVal");
                            // Example: a bulletin dated the 5th answering a request for the 6th
                            // supplies the value but leaves the row red.
                            String dt = PosAppHelper.toDateOnly(c1.getDate("Date"));
                            // Black is used only when the bulletin's formatted date
                            // equals the requested date.
                            if (dt.equals(PosAppHelper.toDateOnly(dateTime))) {
                                rows[i].color = Color.BLACK;
                            }
                        }
                    } finally {
                        // The inner cursor is closed on every pass, before the outer cursor
                        // advances.
                        if (c1 != null)
                            c1.close();
                    }

                    c.moveToNext();
                }

                ArbGlobal.addMes("rowCount: " + Integer.toString(count));
            } finally {
                if (c != null)
                    c.close();
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc799", ex);
        }
    }

    /**
     * Wraps the value in single quotes and doubles any inside, so a'b becomes 'a''b'. A null input
     * becomes the quoted text null through String.valueOf.
     */
    private static String quoteSql(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    @Override
    public final int getCount() {
        return count;
    }

    @Override
    public final Object getItem(int position) {
        // Returns the position itself, not the LabelStyle row.
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        try {
            LayoutInflater inflater = activity.getLayoutInflater();

            CurrencyHolder holder;

            // A row view is inflated only when none is recycled. The holder kept in its tag spares
            // later findViewById lookups.
            if (view == null) {
                holder = new CurrencyHolder();

                view = inflater.inflate(R.layout.box_exchange_currencies, null);

                // The name view's id comes from the arbbarcode R class, unlike the other ids here.
                holder.nameView = (TextView) view.findViewById(arb.mhm.arbbarcode.R.id.textName);
                AppHelper.setViewTextSize(holder.nameView);
                holder.priceView = (TextView) view.findViewById(R.id.textTie);
                AppHelper.setViewTextSize(holder.priceView);
                LinearLayout tdName = (LinearLayout) view.findViewById(R.id.layoutName);
                LinearLayout tdPrice = (LinearLayout) view.findViewById(R.id.layoutPrice);

                view.setTag(holder);
            } else {
                holder = (CurrencyHolder) view.getTag();
            }

            if (rows[position] != null) {
                holder.nameView.setText(rows[position].name);
                holder.priceView.setText(PosAppHelper.formatNumberSimple(rows[position].value, false));

                int color = rows[position].color;

                holder.nameView.setTextColor(color);
                holder.priceView.setTextColor(color);
                // -1 is opaque white as an ARGB colour int.
                holder.nameView.setBackgroundColor(-1);
            } else {
                holder.nameView.setText("");
                holder.priceView.setText("");

                holder.nameView.setTextColor(Color.BLACK);
                holder.priceView.setTextColor(Color.BLACK);
                holder.nameView.setBackgroundColor(-1);
            }
            // The price background is set to white in both branches, so it is done once here.
            holder.priceView.setBackgroundColor(-1);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc976", ex);
        }
        return view;
    }

    public final class CurrencyHolder {

        public TextView nameView;
        public TextView priceView;
    }

}
