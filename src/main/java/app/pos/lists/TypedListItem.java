/*
 * Generic list adapter whose int type chooses how rows are loaded, which database backs them, the
 * column count and how rows are coloured. Most types run only the DbRowAdapter load and set a
 * default image. Type 14 instead rebuilds the items as a grid of non-zero Price0 to Price14 values
 * taken from every result row, using loadPriceColumn, and pads the last page with nulls.
 * getDatabase and usesSubAdapter switch on the same type. onBeforeLoad sets the column count that
 * type 14's layout depends on, and onRowBound colours rows of types 10 and 16 from bill state.
 */
package app.pos.lists;

import app.pos.ItemsListLoader;
import app.pos.PosAppHelper;

import acc.app.accapp.SettingsActivity;
import acc.db.arbdatabase.BaseActivity;

import android.app.Dialog;

import app.core.AppHelper;
import app.core.DbRowAdapter;
import app.core.GuidItem;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbstandard.ArbGlobal;

import java.util.Arrays;

import com.Q_Link.smartpos.R;

public final class TypedListItem extends DbRowAdapter {
    /**
     * Fixed at construction, and every override switches on it. Values not listed get the default
     * branch of loadRows and getDatabase and no special handling elsewhere.
     */
    public final int type;

    public TypedListItem(int type) {
        this.type = type;
    }

    @Override
    public void loadRows(BaseActivity context, Dialog d, ArbDbSQL database, String sql,
                         boolean showFirstItem, String firstItemText, String orderByField, int imageId,
                         boolean getImages) {
        // Every case calls the base loadRows with imageId -1. Apart from case 14, the cases differ
        // only in the default image. Cases 10 and 16 force ordering by Name and set no image.
        switch (type) {
            case 0:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.accounts;
                break;

            case 1:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.stores;
                break;

            case 2:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.customers;
                break;

            case 3:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.employees;
                break;

            case 4:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.group;
                break;

            case 5:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.material;
                break;

            case 6:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.part;
                break;

            case 7:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.patients;
                break;

            case 8:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.bills;
                break;

            case 9:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.bills;
                break;

            case 10:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, "Name", -1, getImages);
                break;

            case 11:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.material;
                break;

            case 12:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.bills;
                break;

            case 13:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.pospatterns;
                break;

            case 14:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.bills;
                // Case 14 runs the same sql again itself and replaces the items array built by the
                // base load.
                try {
                    int rowIdx = -1;
                    // The selection is cleared together with the rebuilt cells.
                    selectedIndex = -1;
                    ArbDbCursor dataTable = null;
                    try {
                        dataTable = database.rawQuery(sql);

                        // count is borrowed here as the array length and recomputed below. The
                        // array is grown as needed, so cells from every result row share it.
                        items = new GuidItem[count = 12 + columnCount];
                        for (dataTable.moveToFirst(); !dataTable.isAfterLast(); dataTable.moveToNext()) {
                            // Each result row is read for columns Price0 to Price14. A zero price
                            // undoes the rowIdx increment, so the next non-zero price fills the
                            // same cell and the cells stay packed across rows.
                            for (int i = 0; i < 15; i++) {
                                rowIdx++;
                                // The array grows whenever fewer than columnCount slots remain
                                // past rowIdx. This keeps room for the null padding written after
                                // the loop, which reaches at most columnCount - 1 cells past the
                                // last value.
                                if (rowIdx + columnCount >= items.length) {
                                    items = Arrays.copyOf(items, items.length + 15 + columnCount);
                                }
                                if (!loadPriceColumn(dataTable, rowIdx, i)) {
                                    rowIdx--;
                                }
                                // lastPosition counts only the filled cells and is not raised by
                                // the padding below.
                                this.lastPosition = rowIdx + 1;
                            }
                        }
                    } finally {
                        if (dataTable != null) {
                            dataTable.close();
                        }
                    }

                    // Round the page count up and clear the unused cells of the last page
                    try {
                        // This turns rowIdx into the cell count, then count = ceil(count /
                        // columnCount). Example: 7 cells in 3 columns gives 7/3 = 2, and 6 < 7
                        // makes it 3 pages, so cells 7 and 8 are cleared. A columnCount of 0
                        // throws here and is logged as Acc666.
                        rowIdx++;
                        count = rowIdx / columnCount;
                        if (count * columnCount < rowIdx) {
                            count++;
                        }
                        while (count * columnCount > rowIdx) {
                            items[rowIdx] = null;
                            rowIdx++;
                        }
                    } catch (Exception ignore) {
                        ArbGlobal.addError("Acc666", ignore);
                        count = 0;
                    }

                    // Any count below 1 ends as 0. This includes an empty result, where rowIdx
                    // ends at -1, becomes 0, and gives 0 pages.
                    if (count < 1) {
                        count = 0;
                    }
                } catch (Exception ex) {
                    // Errors outside the rounding step, such as a failing query, are logged as
                    // Acc664 and also leave count at 0.
                    ArbGlobal.addError("Acc664", ex);
                    count = 0;
                }
                break;

            case 15:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.arb_db_none;
                break;

            case 16:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, "Name", -1, getImages);
                break;

            case 17:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.group;
                break;

            case 18:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.printers;
                break;

            case 19:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.showrooms;
                break;

            case 20:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.stores;
                break;

            case 21:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.tax;
                break;

            case 22:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.user;
                break;

            default:
                super.loadRows(context, d, database, sql, showFirstItem, firstItemText, orderByField, -1, getImages);
                this.defaultImageRes = R.drawable.waiter;
                break;
        }
    }

    @Override
    public ArbDbSQL getDatabase() {
        // Types 11, 12 and 14 read AppHelper's data database, type 9 the POS database and type 15
        // the one from getAuxDb. Every other type uses the inherited database field.
        switch (type) {
            case 9:
                return AppHelper.getPosDb();

            case 11:
                return AppHelper.getDataDb();

            case 12:
                return AppHelper.getDataDb();

            case 14:
                return AppHelper.getDataDb();

            case 15:
                return AppHelper.getAuxDb();

            default:
                return database;
        }
    }

    @Override
    public boolean usesSubAdapter() {
        // Types 4, 9, 11, 12 and 15 report a sub-adapter. Every other type falls through to the
        // ItemsListLoader check.
        switch (type) {
            case 4:
                return true;

            case 9:
                return true;

            case 11:
                return true;

            case 12:
                return true;

            case 15:
                return true;
        }

        if ((Object) this instanceof ItemsListLoader) {
            return true;
        }

        return false;
    }

    @Override
    public void onBeforeLoad() {
        // Type 14 takes its column count from the price setting, which sizes its cell grid. Type
        // 19 counts the showrooms with IsView = 1 and keeps the previous columnCount if that count
        // throws. Other types change nothing here.
        switch (type) {
            case 14:
                columnCount = SettingsActivity.priceCount;
                break;

            case 19:
                highlightSelected = true;
                try {
                    columnCount = AppHelper.getDataDb().getCount("Showrooms", "IsView = 1");
                } catch (Exception ignored) {
                }
                break;
        }
    }

    @Override
    public void onRowBound(ArbDbCursor cursor, int rowIndex) {
        // Only types 10 and 16 colour a row, and items[rowIndex] must already exist when this runs.
        switch (type) {
            case 10:
                try {
                    int itemInt;
                    itemInt = cursor.getInt("StateBill");
                    // StateBill 2 gets one value, and every other state gets -1.
                    if (itemInt == 2) {
                        items[rowIndex].color = -5453599;
                    } else {
                        items[rowIndex].color = -1;
                    }
                } catch (Exception e) {
                    ArbGlobal.addError("Acc508", e);
                }
                break;

            case 16:
                try {
                    int state;
                    int kind;
                    int printer;
                    state = cursor.getInt("StateBill");
                    kind = cursor.getInt("TypeBill");
                    printer = cursor.getInt("Printer");

                    // These are the same state 0 and state 1 values as TablesView.refreshStates,
                    // except that a plain state 0 row gets -1 here. State 2, which that query
                    // excludes, gets the value type 10 uses for state 2.
                    if (state == 0) {
                        if (kind == 3) {
                            items[rowIndex].color = -3430795;
                        } else if (printer > 0) {
                            items[rowIndex].color = -814592;
                        } else {
                            items[rowIndex].color = -1;
                        }
                    } else if (state == 1) {
                        items[rowIndex].color = -4730521;
                    } else if (state == 2) {
                        items[rowIndex].color = -5453599;
                    } else {
                        items[rowIndex].color = -1;
                    }
                } catch (Exception ignore) {
                    // Any failure, including a null item, is logged as Acc356 before a color is
                    // written, so the row keeps its previous color.
                    ArbGlobal.addError("Acc356", ignore);
                }
                break;
        }
    }

    // Adds a row for a non-zero "Price<n>" column; returns false when the column is empty
    public final boolean loadPriceColumn(ArbDbCursor cursor, int rowIdx, int columnIdx) {
        boolean exists = false;
        double price;

        // A columnIdx of 3 reads column Price3. A zero price counts as no value.
        price = cursor.getDouble("Price" + Integer.toString(columnIdx));
        // When the price is zero, items[rowIdx] is left untouched.
        if (price != 0) {
            exists = true;
            items[rowIdx] = new GuidItem();
            // The column index is passed to setValues both as a number and as text, together with
            // the price formatted by PosAppHelper.formatAmountWithSettings.
            items[rowIdx].setValues(columnIdx, "", PosAppHelper.formatAmountWithSettings(price, false), Integer.toString(columnIdx));
            items[rowIdx].color = -1;
        }

        return exists;
    }
}
