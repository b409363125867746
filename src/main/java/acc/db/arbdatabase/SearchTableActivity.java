/*
 * Implements a pop-up search over one database table whose column names are public fields a
 * subclass sets. showSearchDialog builds the dialog, wires the search box and optional barcode
 * button, and loads every row through loadResults. loadResults turns the typed text into SQL with
 * buildQuery and buildSelectColumns, then binds either the default list adapter or the one from
 * createAdapter. A chosen row reaches onItemSelected2 with its id and GUID and closes the dialog,
 * while a scanned barcode is written into the search box.
 */
package acc.db.arbdatabase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import app.core.AppHelper;
import app.core.AppPaths;
import app.core.ArabicAlignDialog;
import app.core.DbRowAdapter;
import app.core.FormActivity;
import app.core.Ident;
import app.core.SearchListAdapter2;
import app.core.SearchTextWatcher2;
import app.core.SettingsStore;
import app.pos.Strings;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public class SearchTableActivity extends FormActivity {

    /**
     * Selects the adapter path in loadResults. When true, showSearchDialog also hides the search
     * box and keeps the keyboard hidden.
     */
    public boolean useCustomAdapter = false;

    /**
     * The one open search dialog; showSearchDialog refuses to open another while it shows, and it
     * is set to null when a search finds no rows.
     */
    public ArabicAlignDialog dialog;
    public ListView listView;

    public String tableName = "";
    /**
     * Column names used to build the query. An empty name is selected as an empty literal under
     * the same alias, and for the code column and alternate columns one to five it also drops that
     * column from the where clause.
     */
    public String numberColumn = "Number";
    public String guidColumn = "GUID";
    public String codeColumn = "Code";
    public String nameColumn = "Name";
    public String latinNameColumn = "LatinName";
    public String holdColumn = "";
    /**
     * Extra where term joined with and; it must be a complete SQL condition.
     */
    public String extraCondition = "";
    public String altColumnZero = "";
    public String altColumnOne = "";
    public String altColumnTwo = "";
    public String altColumnThree = "";
    public String altColumnFour = "";
    public String altColumnFive = "";
    /**
     * The barcode button is shown when showBarcode is true, or when this flag is true and the
     * barcode mode setting is above zero.
     */
    public boolean showBarcodeIfConfigured = false;
    public boolean showBarcode = false;

    public final class SearchItem {
        public String text = "";
        public String guid = "";
    }

    /**
     * Filled slot by slot with setItem or setItemWithGuid; the array must be allocated and large
     * enough before either is called.
     */
    public SearchItem[] referencedItems;

    /**
     * Hook called with the chosen row's id and GUID, both from the default list and from
     * SearchItemListener. It does nothing here, so subclasses override it to act on the choice.
     */
    public void onItemSelected2(int number,String text){

    }

    public final void setItem(int index,String text){
        // Stores the text with an empty GUID.
        setItemWithGuid(index, text, "");
    }

    public final void setItemWithGuid(int index, String text, String guid) {
        referencedItems[index] = new SearchItem();
        referencedItems[index].text = text;
        referencedItems[index].guid = guid;
    }

    /**
     * Builds the custom adapter used when useCustomAdapter is true and routes its row choice
     * through SearchItemListener to onItemSelected2; loadResults reads its count field as the row
     * total.
     */
    public DbRowAdapter createAdapter(Dialog dialog, String query) {

        DbRowAdapter adapter = new DbRowAdapter();
        adapter.loadRows(null, dialog, AppHelper.getDb(), query,
                SettingsStore.isShowCode,
                AppPaths.getGoldenAccountDir(),
                nameColumn,
                -1,
                SettingsStore.isShowImageCard);
        adapter.itemChosenListener = new SearchItemListener(this);

        return adapter;
    }

    /**
     * Builds the full search SQL. With name column Name, code column Code and text ab, rows match
     * when their name or code contains ab, when their code-and-name expression equals ab, or when
     * any set alternate column equals ab exactly. The extra condition and getExtraOrder are then
     * added with and, and rows are ordered by the text column. Returns an empty string if any step
     * throws.
     */
    public String buildQuery(String query) {

        try {
            // escape quotes so the search text stays inside the SQL literals
            if (query != null) {
                // For example, O'Neil becomes O''Neil.
                query = query.replace("'", "''");
            }
            String textField = nameColumn;
            // The same setting picks the Latin column in buildSelectColumns, but there only when
            // latinNameColumn is non-empty.
            if (SettingsStore.isUseLatinName) {
                textField = latinNameColumn;
            }
            // An empty text gives LIKE '%%', which matches every non-null value, so the first load
            // lists all such rows.
            String condition = " (" + textField + " LIKE '%" + query + "%') ";
            if (!codeColumn.equals("")) {
                condition += " or (" + codeColumn + " LIKE '%" + query + "%') ";
                // The operand comes from the database's sumFieldString over the code column, a '-'
                // literal and the text column; it is matched by equality, not LIKE.
                String stringNUm = AppHelper.getDb().sumFieldString(codeColumn, "'-'", textField);
                condition += " or (" + stringNUm + " = '" + query + "') ";
            }
            if(!altColumnOne.equals("")){
                condition += " or (" + altColumnOne + " = '" + query + "')";
            }
            if (!altColumnTwo.equals("")) {
                condition += " or (" + altColumnTwo + " = '" + query + "')";
            }

            if (!altColumnThree.equals("")) {
                condition += " or (" + altColumnThree + " = '" + query + "')";
            }

            if (!altColumnFour.equals("")) {
                condition += " or (" + altColumnFour + " = '" + query + "')";
            }

            if (!altColumnFive.equals("")) {
                condition += " or (" + altColumnFive + " = '" + query + "')";
            }
            // The or terms are wrapped in parentheses so the and terms added below apply to the
            // whole set.
            condition = " where ( " + condition + " ) ";

            if(!extraCondition.equals("")){
                condition += " and " + extraCondition;
            }

            condition = " select " + buildSelectColumns() + " from " + tableName + " " + condition;

            // getExtraOrder is joined with and after the where clause, so an override must return
            // a condition, not an order-by list.
            String extraOrder = getExtraOrder();
            if(!extraOrder.equals("")){
                condition += " and " + extraOrder;
            }

            condition += " order by " + textField;

            return condition;

        } catch (Exception e) {
            ArbGlobal.addError("DB175", e);
        }
        return "";
    }

    public String getExtraSelect() {
        return "";
    }

    public String getExtraOrder() {
        return "";
    }

    /**
     * Builds the select list so every row carries the aliases Number, Code, Name, GUID and Hold in
     * that order, using an empty literal for any unset column. getExtraSelect is appended with no
     * separator, so an override must begin with its own comma.
     */
    public final String buildSelectColumns(){

        String select = "";
        try {

            if (!numberColumn.equals("")) select += numberColumn + " as Number";
            else select += "'' as Number";

            if (!codeColumn.equals("")) {
                if (!select.equals("")) select += " , ";
                select += codeColumn + " as Code";
            }
            else {
                if (!select.equals("")) select += " , ";
                select += "'' as Code";
            }

            if (SettingsStore.isUseLatinName && !latinNameColumn.equals("")) {
                if (!select.equals("")) select += " , ";
                select += latinNameColumn + " as Name ";
            }
            else if (!nameColumn.equals("")) {
                if (!select.equals("")) select += " , ";
                select += nameColumn + " as Name ";
            }
            else {
                if (!select.equals("")) select += " , ";
                select += "'' as Name";
            }

            if (!guidColumn.equals("")) {
                if (!select.equals("")) select += " , ";
                select += guidColumn + " as GUID ";
            }
            else {
                if (!select.equals("")) select += " , ";
                select += "'' as GUID";
            }

            if (!holdColumn.equals("")) {
                if (!select.equals("")) select += " , ";
                select += holdColumn + " as Hold ";
            }
            else {
                if (!select.equals("")) select += " , ";
                select += "'' as Hold";
            }

            select += getExtraSelect();

        } catch (Exception e) {
            ArbGlobal.addError("DB023", e);
        }

        return select;
    }

    /**
     * Runs the search for the given text and returns the row count, or 0 after showing a toast and
     * logging DB025 if anything throws. The default path binds a SearchListAdapter2 whose item
     * click passes the row's id and GUID to onItemSelected2 and closes the dialog; null entries
     * are ignored.
     */
    public final int loadResults(String query) {
        try {
            String sql = buildQuery(query);

            if(!useCustomAdapter) {
                SearchListAdapter2 adapter = new SearchListAdapter2(dialog,AppHelper.getDb(), sql);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        if (adapter.items[position] != null) {
                            onItemSelected2(adapter.items[position].id, adapter.items[position].guid);
                            dialog.dismiss();
                        }
                    }
                });
                return adapter.rowCount;
            }
            else{
                // The adapter from createAdapter handles the choice itself through
                // SearchItemListener, so no item click listener is set here.
                SearchTableAdapter adapterDb = createAdapter(dialog, sql);
                listView.setAdapter(adapterDb);
                return adapterDb.count;
            }

        } catch (Exception e) {
            Toast.makeText(this, Strings.newBuilder(" Error: ").append(e.getMessage()).toString(), Toast.LENGTH_LONG).show();
            ArbGlobal.addError("DB025", e);
        }

        return 0;
    }

    public final class BarcodeClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                AppHelper.startBarcodeScan(SearchTableActivity.this, 6);
            } catch (Exception e) {
                ArbGlobal.addError("DB200", e);
            }
        }
    }

    /**
     * Opens the search dialog and returns true, including when no rows were found and the dialog
     * was discarded. Returns false if a dialog is already showing or setup throws.
     */
    public final boolean showSearchDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                return false;
            }
            // The setting chooses the big or small layout; both must contain the search box, list
            // and barcode views used below.
            if (SettingsStore.isBigScreenSearch) {
                dialog = new ArabicAlignDialog(this, R.layout.arb_db_search_table_big, 0);
            } else {
                dialog = new ArabicAlignDialog(this, R.layout.arb_db_search_table_small, 0);
            }

            if(useCustomAdapter) {
                try {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                } catch (Exception ignored) {}
                dialog.findViewById(R.id.layoutArbSearchBox).setVisibility(View.GONE);
            }

            if(showBarcode || (showBarcodeIfConfigured && SettingsStore.barcodeMode >0)){
                // Visibility is set on the icon's parent container, not on the icon itself.
                ImageView imageBarcode = (ImageView) dialog.findViewById(R.id.imageBarcode);
                ((View) imageBarcode.getParent()).setVisibility(View.VISIBLE);
                imageBarcode.setOnClickListener(new BarcodeClickListener());
            }

            final ArbDBEditText editText = (ArbDBEditText) dialog.findViewById(R.id.editArbSearch);
            editText.setText("");

            listView = (ListView) dialog.findViewById(R.id.listArbSearch);

            // The watcher is attached after the box is cleared, so clearing it does not trigger a
            // search.
            editText.addTextChangedListener(new SearchTextWatcher2(this, editText));

            dialog.setCanceledOnTouchOutside(true);
            // The initial load with empty text decides whether the dialog is shown at all.
            int count = loadResults("");
            if(count>0) {
                dialog.show();
                hideKeyboard();
            }
            else{
                AppHelper.showMessage(R.string.meg_no_details);
                dialog.dismiss();
                dialog = null;
            }
            return true;

        } catch (Exception e) {
            ArbGlobal.addError("DB490", e);
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 6) {
            try {
                if (resultCode == Activity.RESULT_OK) {

                    if(dialog==null) return;

                    ArbDBEditText editText = (ArbDBEditText) dialog.findViewById(R.id.editArbSearch);
                    String key = intent.getStringExtra("SCAN_RESULT").trim();
                    // The scanned text is parsed, and only the parsed key goes into the search
                    // box, where the text watcher added in showSearchDialog receives the change;
                    // label, number and GUID are only logged.
                    Ident ident = AppHelper.parseBarcode(key);

                    editText.setText(ident.getKey());

                    ArbGlobal.addMes("barcode: " + ident.label);
                    ArbGlobal.addMes("num: " + ident.number);
                    ArbGlobal.addMes("guid: " + ident.guid);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    AppHelper.showMessage(R.string.cancel_barcode);
                }

            } catch (Exception e) {
                ArbGlobal.addError("DB154", e);
            }
        }

    }

}
