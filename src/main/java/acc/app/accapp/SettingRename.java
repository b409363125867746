/*
 * Keeps the Translation table of renamed captions. TranslationAdapter shows its rows, and
 * addTranslation writes the name and value typed in the two edits: a name already present has its
 * value, time and user updated, and any other name is inserted with the next Number and a new
 * GUID. After either write, Localizer.renames is set to null and the list is reloaded.
 */
package acc.app.accapp;

import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppHelper;
import app.currency.Localizer;
import app.pos.TranslationAdapter;

import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * Renamed captions (table Translation): a caption's text and the text to show instead. Adding a
 * caption that is already listed changes its text; the list deletes a row after asking
 * (TranslationAdapter).
 */
public class SettingRename extends BaseActivity {
    public ArbDBEditText nameEdit;
    public ArbDBEditText valueEdit;
    public ListView listView;
    public TranslationAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.setting_rename);
            setLayoutColorAndLang();
            findViewById(R.id.imageMenu).setOnClickListener(new CloseClickListener());
            ((TextView) findViewById(R.id.textTitle)).setText(getLang("Rename"));
            nameEdit = (ArbDBEditText) findViewById(R.id.editName);
            valueEdit = (ArbDBEditText) findViewById(R.id.editValue);
            listView = (ListView) findViewById(R.id.listRename);
            adapter = new TranslationAdapter(this);
            listView.setAdapter(adapter);
            findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTranslation();
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Crd901", e);
        }
    }

    /**
     * Both texts are trimmed first, so " Total " and "Total" are treated as the same caption.
     */
    public final void addTranslation() {
        try {
            String name = nameEdit.getStr().trim();
            String value = valueEdit.getStr().trim();
            // Only the name is required; an empty value is still stored.
            if (name.equals("")) {
                showMes(R.string.meg_check_name);
                return;
            }
            ArbDbStatement statement;
            // Quotes are doubled here because the name is pasted into the count's condition, so
            // O'Neil becomes 'O''Neil' and stays one SQL string; the update and insert bind it as
            // a parameter instead.
            if (AppHelper.getDb().getCount("Translation", "Name = '" + name.replace("'", "''") + "'") > 0) {
                statement = AppHelper.getDb().compileStatement("update Translation set Value = ?, ModifiedDate = ?, UserGUID = ? where Name = ?");
                statement.bindStr(1, value);
                statement.bindDateTime(2, AppHelper.getDateTimeNow());
                statement.bindGuid(3, AppHelper.userGuid);
                statement.bindStr(4, name);
                statement.executeUpdate();
            } else {
                statement = AppHelper.getDb().compileStatement("insert into Translation (Number, GUID, Name, Value, ModifiedDate, UserGUID) values (?, ?, ?, ?, ?, ?)");
                // Number is one past the current largest, e.g. a largest of 7 gives 8.
                statement.bindInt(1, AppHelper.getDb().getValueMax("Translation", "Number", "") + 1);
                statement.bindGuid(2, ArbSQLGlobal.newGuid());
                statement.bindStr(3, name);
                statement.bindStr(4, value);
                statement.bindDateTime(5, AppHelper.getDateTimeNow());
                statement.bindGuid(6, AppHelper.userGuid);
                statement.executeInsert();
            }
            // This and the steps below run only when the write threw nothing. On an exception, the
            // typed text stays in the edits and the list is left as it was.
            Localizer.renames = null;
            nameEdit.setText("");
            valueEdit.setText("");
            // The rows are reloaded before the UI-thread refresh, so the list redraws with the row
            // just written.
            adapter.reload();
            adapter.refreshOnUi();
        } catch (Exception e) {
            ArbGlobal.addError("Crd902", e);
        }
    }
}
