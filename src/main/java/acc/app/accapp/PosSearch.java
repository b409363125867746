/*
 * Builds its screen in code: a one-line search box above a list that fills the rest of the height.
 * Each edit of the box runs search with the trimmed text. search either removes the list's adapter
 * when the text is empty or sets a new DbRowAdapter loaded from the read database.
 */
package acc.app.accapp;

import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseActivity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.core.AppHelper;
import app.core.AppPaths;
import app.core.DbRowAdapter;
import app.core.SettingsStore;

import app.pos.FocusRequester;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * The POS search screen: what is typed in the box (a code, barcode or part of a name) lists the
 * matching materials with their price and quantity. The box takes the focus once the screen shows
 * (FocusRequester).
 */
public class PosSearch extends BaseActivity {
    public ArbDBEditText searchEdit;
    public ListView resultList;
    public DbRowAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            searchEdit = new ArbDBEditText(this, null);
            searchEdit.setSingleLine(true);
            searchEdit.setHint(getLang(R.string.search));
            root.addView(searchEdit);
            resultList = new ListView(this);
            root.addView(resultList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            setContentView(root);
            // Every edit, deletions included, runs the search again with the text trimmed.
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    search(s.toString().trim());
                }
            });
            new FocusRequester(this).start();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7301", e);
        }
    }

    /**
     * Materials whose code, barcode or name holds the text, with the first price level.
     */
    public final void search(String text) {
        try {
            // An empty box removes the adapter, so the list shows nothing rather than every
            // material.
            if (text.equals("")) {
                resultList.setAdapter(null);
                return;
            }
            // Single quotes are doubled because the text goes inside SQL string literals: it's
            // becomes 'it''s'.
            String value = text.replace("'", "''");
            // Code and name match the text anywhere within them, while the barcode must equal it
            // whole. Only materials with IsView and IsViewPos both 1 are listed, priced from the
            // first of AppPaths.priceLevels.
            String sql = " select GUID, Number, Code, " + AppHelper.getNameField() + " as Name, " + AppPaths.priceLevels[0]
                    + " as Price, Qty as Qty from Materials where (IsView = 1) and (IsViewPos = 1) and (Code LIKE '%" + value
                    + "%' or Barcode = '" + value + "' or " + AppHelper.getNameField() + " LIKE '%" + value + "%') order by "
                    + AppHelper.getNameField();
            // A new adapter for each search, showing its rows in one column.
            adapter = new DbRowAdapter();
            adapter.columnCount = 1;
            adapter.loadRows(this, null, AppHelper.getReadDb(), sql, SettingsStore.isShowCode, "", "Name", -1, false);
            resultList.setAdapter(adapter);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7302", e);
        }
    }
}
