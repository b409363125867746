/*
 * Shows a modal material picker. The constructor builds the dialog, wires the four mode buttons,
 * the search box and the group picker, then restores the last used search mode from settings.
 * Every change of text, group or mode calls runSearch. runSearch builds one SQL query from the
 * fixed filters (store, default groups, user, stock, picked group) plus the typed text, and hands
 * it to a fresh ProductSearchAdapter, which loads the rows. Tapping a row passes that material's
 * GUID to the listener and closes the dialog. The chosen mode is written back to settings, so the
 * next dialog opens in the same mode.
 */
package acc.app.accapp;

import app.pos.AppContext;
import app.pos.PosAppHelper;

import acc.app.acclib.GroupsEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseActivity;

import java.math.BigDecimal;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;
import app.core.ArabicAlignDialog;
import app.core.SettingsStore;

public final class MaterialSearchDialog {
    public BaseActivity database;
    public boolean includeZeroStock;
    public GroupsEdit groupEdit;
    public ArabicAlignDialog dialog;
    public Button priceButton;
    public Button nameButton;
    public Button codeButton;
    public Button barcodeButton;
    public ListView resultList;
    public ArbDBEditText searchEdit;
    /**
     * Set by the caller after construction. When it is null, tapping a row only closes the dialog.
     */
    public OnMaterialSelectedListener listener;
    /**
     * Materials column shown as the row price and, in price mode, compared with the typed value,
     * unless the usePriceNull setting replaces it.
     */
    public String priceColumn;
    public String groupGuid;
    public String storeGuid;
    /**
     * Active search mode, which is also the tag of its button: 2 code, 3 name, 4 barcode, 5 price.
     * Tags 0 and 1 belong to OK and Cancel.
     */
    public int searchMode = 3;

    public MaterialSearchDialog(BaseActivity database, String priceColumn, String storeGuid, String groupGuid, boolean showZeroStock) {
        try {
            this.storeGuid = storeGuid;
            this.includeZeroStock = showZeroStock;
            this.database = database;
            this.priceColumn = priceColumn;
            this.groupGuid = groupGuid;
            if (this.dialog != null && this.dialog.isShowing()) {
                return;
            }
            this.dialog = new ArabicAlignDialog(database, R.layout.search_materials, 0);
            this.resultList = (ListView) this.dialog.findViewById(R.id.listMaterial);
            this.codeButton = (Button) this.dialog.findViewById(R.id.butCode);
            // The tag holds the mode number that ModeButtonListener reads back with an Integer
            // cast.
            this.codeButton.setTag(2);
            this.codeButton.setOnClickListener(new ModeButtonListener());
            this.nameButton = (Button) this.dialog.findViewById(R.id.butName);
            this.nameButton.setTag(3);
            this.nameButton.setOnClickListener(new ModeButtonListener());
            this.barcodeButton = (Button) this.dialog.findViewById(R.id.butBarcode);
            this.barcodeButton.setTag(4);
            this.barcodeButton.setOnClickListener(new ModeButtonListener());
            this.priceButton = (Button) this.dialog.findViewById(R.id.butPrice);
            this.priceButton.setTag(5);
            this.priceButton.setOnClickListener(new ModeButtonListener());
            Button okButton = (Button) this.dialog.findViewById(R.id.buttonOK);
            okButton.setTag(0);
            okButton.setOnClickListener(new ModeButtonListener());
            Button cancelButton = (Button) this.dialog.findViewById(R.id.buttonCancel);
            cancelButton.setTag(1);
            cancelButton.setOnClickListener(new ModeButtonListener());
            this.searchEdit = (ArbDBEditText) this.dialog.findViewById(R.id.editSearch);
            this.searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit reruns the whole query with the current text, so each keystroke
                    // rebuilds the list.
                    MaterialSearchDialog.this.runSearch(MaterialSearchDialog.this.searchEdit.getStr());
                }
            });
            this.groupEdit = (GroupsEdit) this.dialog.findViewById(R.id.editGroups);
            this.groupEdit.setup(this.database, true);
            // A change of group runs the same search as a text change, so the two filters always
            // apply together.
            this.groupEdit.addTextChangedListener(new GroupTextWatcher());
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
            // Maps the stored setting back to a mode: 0 gives code (2), 2 gives barcode (4), 3
            // gives price (5), and 1 or any other value gives name (3). setSearchMode also runs
            // the first search, so the list is filled right after show.
            if (SettingsActivity.defSearchMaterialPOS != 0) {
                if (SettingsActivity.defSearchMaterialPOS != 2) {
                    if (SettingsActivity.defSearchMaterialPOS != 3) {
                        setSearchMode(3);
                    } else {
                        setSearchMode(5);
                    }
                } else {
                    setSearchMode(4);
                }
            } else {
                setSearchMode(2);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc298", e);
        }
    }

    public interface OnMaterialSelectedListener {
        /**
         * Receives the GUID of the material in the tapped row.
         */
        void onSelected(String guid);
    }

    /** A change of the group filter reruns the search with the typed text. */
    public final class GroupTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            MaterialSearchDialog.this.runSearch(MaterialSearchDialog.this.searchEdit.getStr());
        }
    }

    public final class ModeButtonListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                // Mode buttons switch the search mode. OK, Cancel and any unexpected tag only
                // dismiss the dialog, so a material is chosen only by tapping a row.
                int mode = (Integer) v.getTag();
                if (mode == 2) {
                    setSearchMode(mode);
                } else if (mode == 3) {
                    setSearchMode(mode);
                } else if (mode == 4) {
                    setSearchMode(mode);
                } else if (mode == 5) {
                    setSearchMode(mode);
                } else if (mode == 0) {
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                ArbGlobal.addError("Acc300", e);
            }
        }
    }

    /**
     * Disables the button of the chosen mode, so it shows as active and cannot be pressed again.
     * It then reruns the search with the current text and stores the mode as the setting number.
     */
    public final void setSearchMode(int mode) {
        try {
            this.codeButton.setEnabled(mode != 2);
            this.nameButton.setEnabled(mode != 3);
            this.barcodeButton.setEnabled(mode != 4);
            this.priceButton.setEnabled(mode != 5);
            this.searchMode = mode;
            runSearch(this.searchEdit.getStr());
            // Stored setting: 0 = code, 1 = name, 2 = barcode, 3 = price.
            int searchType = 0;
            // Converts the mode to the stored number: mode 2 gives 0, mode 4 gives 2, mode 5 gives
            // 3, and mode 3 or any other value gives 1.
            if (mode != 2) {
                if (mode != 4) {
                    if (mode != 5) {
                        searchType = 1;
                    } else {
                        searchType = 3;
                    }
                } else {
                    searchType = 2;
                }
            }
            // Writes only when the value changed, so reopening in the stored mode causes no
            // settings write.
            if (SettingsActivity.defSearchMaterialPOS != searchType) {
                SettingsActivity.defSearchMaterialPOS = searchType;
                SettingsStore.setInt("defSearchMaterialPOS", searchType);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc299", e);
        }
    }

    public final void runSearch(String searchText) {
        try {
            String priceColumnToUse = this.priceColumn;
            // With usePriceNull on, the PriceNull column replaces the caller's column for both the
            // displayed price and price matching.
            if (SettingsStore.usePriceNull) {
                priceColumnToUse = "PriceNull";
            }
            // Qty adds the store's inventory and POS quantities. A material missing from either
            // left join counts 0 there, so a material in neither table still lists with Qty 0.
            String query = "select Materials.GUID, Materials.Code, Materials." + AppHelper.getNameField() + " as Name, Materials." + priceColumnToUse + " as Price, Coalesce(StoresInventory.Qty, 0) + Coalesce(StoresPos.Qty, 0) as Qty ";
            String query2 = (query + " from Materials ") + " left join StoresInventory on StoresInventory.MaterialGUID = Materials.GUID and (StoresInventory.StoreGUID = '" + this.storeGuid + "') ";
            String query3 = query2 + " left join StoresPos on StoresPos.MaterialGUID = Materials.GUID and (StoresPos.StoreGUID = '" + this.storeGuid + "') ";
            String query4 = query3 + " where (Materials.IsView = 1) and (Materials.IsViewPos = 1) ";
            // No group clause is added when both the default POS groups and groupGuid are the
            // all-zero GUID. Otherwise a non-zero groupGuid takes precedence. Failing that, the
            // default groups are excluded when isNotShowGroups is set and required when it is not.
            if (!(SettingsActivity.groupsPosDef.equals("00000000-0000-0000-0000-000000000000") && this.groupGuid.equals("00000000-0000-0000-0000-000000000000"))) {
                if (!this.groupGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    query4 = query4 + " and (GroupGUID in (" + AppContext.quoteGuids(this.groupGuid) + "))";
                } else if (SettingsActivity.isNotShowGroups) {
                    query4 = query4 + " and (GroupGUID not in (" + AppContext.quoteGuids(SettingsActivity.groupsPosDef) + "))";
                } else {
                    query4 = query4 + " and (GroupGUID in (" + AppContext.quoteGuids(SettingsActivity.groupsPosDef) + "))";
                }
            }
            // Non-admin users in debugMode are limited to the groups in their syncGuid, unless
            // that is the all-zero GUID.
            if (PosAppHelper.currentUser.debugMode && !PosAppHelper.isAdmin && !PosAppHelper.currentUser.syncGuid.equals("00000000-0000-0000-0000-000000000000")) {
                query4 = query4 + " and (GroupGUID in (" + AppContext.quoteGuids(PosAppHelper.currentUser.syncGuid) + "))";
            }
            // Items with zero or negative stock are hidden only when the warehouse setting hides
            // them and the caller did not ask to include zero stock.
            if (SettingsActivity.isWarehouseHidden() && !this.includeZeroStock) {
                query4 = query4 + " and (Coalesce(StoresInventory.Qty, 0) + Coalesce(StoresPos.Qty, 0) > 0) ";
            }
            // The group picker adds its own equality clause on top of the rules above, so a row
            // must pass both.
            String groupFilterGuid = this.groupEdit.getGUID();
            if (!groupFilterGuid.equals("00000000-0000-0000-0000-000000000000")) {
                query4 = query4 + " and (GroupGUID = '" + groupFilterGuid + "') ";
            }
            // Empty text adds no text clause, so every material that passes the filters is listed.
            if (!searchText.equals("")) {
                // Doubling single quotes keeps the typed text inside the SQL string literal. For
                // example, O'Neil becomes O''Neil.
                String safeText = searchText.replace("'", "''");
                if (this.searchMode == 2) {
                    // Code and name match as substrings anywhere in the value. Barcode mode
                    // instead needs an exact match on any of the five barcode columns.
                    query4 = query4 + " and (Code like '%" + safeText + "%') ";
                }
                if (this.searchMode == 3) {
                    query4 = query4 + " and (" + AppHelper.getNameField() + " like '%" + safeText + "%') ";
                }
                if (this.searchMode == 4) {
                    query4 = query4 + " and (Barcode = '" + safeText + "' or Barcode2 = '" + safeText + "' or Barcode3 = '" + safeText + "' or Barcode4 = '" + safeText + "' or Barcode5 = '" + safeText + "') ";
                }
                if (this.searchMode == 5) {
                    // If the text does not parse as a number, the clause 1 = 0 is added, so the
                    // list is empty rather than unfiltered.
                    String priceText = parsePrice(searchText);
                    if (priceText != null) {
                        query4 = query4 + " and (" + priceColumnToUse + " = " + priceText + ") ";
                    } else {
                        query4 = query4 + " and (1 = 0) ";
                    }
                }
            }
            // The adapter runs the query in its constructor, so the list contents are replaced
            // before this method returns.
            final ProductSearchAdapter adapter2 = new ProductSearchAdapter(this.database, this.dialog, query4);
            this.resultList.setAdapter(adapter2);
            this.resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Rows left null by a failed load are ignored.
                    if (adapter2.items[position] != null) {
                        String guid = adapter2.items[position].guid;
                        try {
                            if (MaterialSearchDialog.this.listener != null) {
                                MaterialSearchDialog.this.listener.onSelected(guid);
                            }
                        } catch (Exception e) {
                            ArbGlobal.addError("Acc300", e);
                        }
                        MaterialSearchDialog.this.dialog.dismiss();
                    }
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Acc103", e);
        }
    }

    /**
     * Normalizes the typed price through BigDecimal: " 12.50 " gives "12.50" and "1E2" gives
     * "100". Any text BigDecimal rejects returns null.
     */
    private static String parsePrice(String text) {
        try {
            return new BigDecimal(text.trim()).toPlainString();
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
