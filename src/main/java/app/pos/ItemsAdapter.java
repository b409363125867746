/*
 * Holds the rows of a sale as an array of StockLine and does their arithmetic. It computes row and
 * grand totals, spreads a discount or extra over the rows, checks stock, zero prices and minimum
 * prices, and compares rows against an original invoice. It also runs two dialogs: one edits the
 * selected row and one picks a price for it. Rows 0 to itemCount−1 of items are in use, and the
 * totals, counts and checks skip any row whose materialGuid is listed in guids. selectedIndex
 * decides which row both dialogs read and write. Subclasses supply the abstract hooks that redraw
 * the list and refresh the totals after a change.
 */
package app.pos;

import acc.app.acclib.CostEdit;
import acc.app.acclib.MaterialsEdit;
import acc.app.acclib.StoresEdit;
import acc.app.accapp.SettingsActivity;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseActivity;
import acc.db.arbdatabase.SearchEditText;

import app.core.AppActivity2;
import app.core.AppHelper;
import app.core.ArabicAlignDialog;
import app.core.GuidItem;
import app.core.ItemMetrics;
import app.core.MaterialPrices;
import app.core.SettingsFlags;
import app.core.SettingsStore;
import app.core.StockLine;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

public abstract class ItemsAdapter extends BaseAdapter {

    /**
     * Copied into the material picker of the edit dialog when the dialog is built.
     */
    public boolean materialFlag = false;

    public boolean autoDiscount = false;

    /**
     * Index into items of the row that the edit dialog and the price buttons act on. It must be a
     * valid row before either is used; otherwise the array access throws, and the error is logged
     * by the surrounding catch.
     */
    public int selectedIndex = -1;

    /**
     * When false, confirming the edit dialog with a negative quantity is refused and the dialog
     * stays open.
     */
    public boolean hasCancelAuthority = true;

    /**
     * When false, loadUnits returns at once, the unit row of the edit dialog is hidden, and no
     * unit listener is installed.
     */
    public boolean unityEnabled = true;
    /**
     * When true, both VAT rows of the edit dialog are hidden whatever vatVisible and
     * vatCelsiusVisible say. The value is also passed to applyDefaultAmount when a row is
     * confirmed.
     */
    public boolean vatCelsiusMode = false;
    /**
     * Each ...Visible flag hides its matching layout row in the edit dialog when false. Hidden
     * fields still hold the row's values loaded at open, so confirming writes those values back
     * unchanged.
     */
    public boolean priceVisible = true;
    public boolean notesVisible = true;
    public boolean vatVisible = false;
    public boolean vatCelsiusVisible = false;
    public boolean discVisible = false;
    public boolean discCelsiusVisible = false;
    public boolean extraVisible = false;
    public boolean extraCelsiusVisible = false;
    public boolean bonusVisible = false;
    /**
     * Passed with vatCelsiusMode to applyDefaultAmount on the confirmed row.
     */
    public boolean amountRounding = false;
    public boolean costVisible = false;
    public boolean storeVisible = false;

    /**
     * When false the price field is read-only. The total field is then made read-only only if
     * totalEditable is true as well.
     */
    public boolean priceEditable = true;
    /**
     * Besides the dialog, a true value turns off every check in validateStock.
     */
    public boolean totalEditable = false;
    public boolean skipStockCheck = false;
    /**
     * Chooses what an edited total changes in the dialog. When true, the price is recomputed as
     * total ÷ qty. When false, the qty is recomputed as total ÷ price.
     */
    public boolean calcFromTotal = false;
    public boolean adjustMaterial = false;
    public boolean autoHideMaterial = false;
    public boolean salesMode = false;
    /**
     * Set while the caller keeps the lines it holds: loading then reads nothing from the database.
     */
    public boolean locked = false;

    /**
     * Activity used to build dialogs, show messages and questions, look up texts, and hide the
     * keyboard after confirming.
     */
    public BaseActivity host;
    public StockLine[] items;
    public ArabicAlignDialog priceDialog;
    public MaterialsEdit materialsEdit;
    public CostEdit costEdit;
    public StoresEdit storesEdit;
    /**
     * Handed to the material picker through its getStoreGuid callback.
     */
    public String storeGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * Materials column read for a price. An empty value makes the confirm query select 0 as Price,
     * and "0" skips the price lookup when a new material is picked. It is also passed to the unit
     * list.
     */
    public String priceColumn = "";
    /**
     * Filled by showEditDialog from the selected row and read back by ConfirmClickListener. The
     * two Celsius discount and extra fields edit the percent values that computeTotals turns into
     * amounts.
     */
    public ArbDBEditText qtyEdit, priceEdit, totalEdit, vatEdit, extraEdit, discEdit, vatCelsiusEdit, discCelsiusEdit, extraCelsiusEdit;
    public ArbDBEditText bonusQtyEdit;
    /**
     * Number of slots of items in use. Every loop in this class stops here, not at items.length.
     */
    public int itemCount = 0;
    public int rowCount = 0;// rows read from the database; appended rows come after them
    public int lastCostIndex = -1;
    public int storeIndex = -1;
    public int selectedRowColor = -1;
    public int textColor = Color.BLACK;

    /**
     * Highest index of guids that is filled. At -1, indexOfGuid scans nothing and every row is
     * counted.
     */
    public int lastItemIndex = -1;
    /**
     * Fixed 1000 slots. indexOfGuid reads only indices 0 to lastItemIndex, so a null slot in that
     * range throws inside the scan; the error is logged and the lookup returns -1.
     */
    public String[] guids = new String[1000];
    public ListView listView;

    public Spinner unitySpinner;
    /**
     * Passed to each new UnitsAdapter along with the material and price column.
     */
    public String defaultUnitGuid = "00000000-0000-0000-0000-000000000000";
    public boolean keepUnity = true;
    public UnitsAdapter unityAdapter;

    /**
     * Spinner position chosen for the row, or -1. At -1, confirming leaves the row's unit fields
     * as they were. The unit listener compares against it so that a repeated position is ignored.
     */
    public int selectedUnity = -1;
    public ArabicAlignDialog dialog;

    /**
     * Re-entry guard shared by the three text watchers. While one of them writes into another
     * field, the watcher of that field returns at once, so qty, price and total do not keep
     * rewriting each other.
     */
    public boolean updatingFields = false;

    /**
     * True while showEditDialog builds the dialog. All listeners return early while it is set, so
     * filling fields from the row does not trigger price lookups or recalculation.
     */
    public boolean initializing = true;

    /**
     * Last material seen by the picker callback. Reporting the same material again is ignored, so
     * its price and quantity are not reset.
     */
    public String lastMaterialGuid = "00000000-0000-0000-0000-000000000000";

    // Implemented by subclasses.
    public abstract void notifyChanged();

    /**
     * Called after applyDiscount and applyExtra, after a confirmed edit, and after a price is
     * picked.
     */
    public abstract void refreshTotals();

    /**
     * Hook run after a confirmed edit has been written into the row, between notifyChanged and
     * refreshTotals. It does nothing by default.
     */
    public void onAfterEdit() {
    }

    /**
     * Called after a picked price is stored and refreshTotals has run.
     */
    public abstract void onRowUpdated();

    /**
     * Passed to AppHelper.roundValue when a unit price is rounded in the edit dialog.
     */
    public abstract String getTitle();

    /**
     * Divisor applied to every price looked up for the edit dialog, both the material price and
     * the unit price.
     */
    public abstract double getUnitFactor();

    /**
     * Consulted by computeTotals after the percent discount and extra are applied. When an
     * override returns true, extra is read again from receivedQuantity, so the override may change
     * that field. The base version always returns false.
     */
    public boolean isAdjustable(int index, double qty, double total, double discValue) {
        return false;
    }

    /**
     * Builds a new unit list for the material and binds it to unitySpinner, so unitySpinner must
     * already be set. The adapter's selectedPosition is applied only when it is non-zero, because
     * the spinner already starts at 0. Any exception is logged and the previous adapter state is
     * kept.
     */
    public final void loadUnits(String materialGuid) {
        if (!unityEnabled) {
            return;
        }
        try {
            unityAdapter = new UnitsAdapter(host, materialGuid, priceColumn, defaultUnitGuid);
            unitySpinner.setAdapter(unityAdapter);
            if (unityAdapter.selectedPosition != 0) {
                unitySpinner.setSelection(unityAdapter.selectedPosition);
            }
        } catch (Exception exception) {
            ArbGlobal.addError("Acc510", exception);
        }
    }

    // ----------------------- Totals & validations -----------------------

    public final boolean validateStock() {
        // Runs only when totalEditable and skipStockCheck are both false, the
        // prevent-negative-stock setting is on, and selling without material is not allowed. It
        // then loops over every used row, including those listed in guids. A message is shown for
        // each row that is not quantity-available and has isDeleted set. The loop continues after
        // a failure, so all such rows are reported before false is returned.
        boolean ok = true;
        if (!totalEditable) {
            if (!skipStockCheck) {
                if (SettingsStore.isPreventNegativeStock()) {
                    if (!MaterialPrices.isSaleNoneMaterialAllowed()) {
                        try {
                            for (int i = 0; i < itemCount; ++i) {
                                if (!items[i].isQuantityAvailable() && items[i].isDeleted) {
                                    AppHelper.showMessage(AppHelper.getString(R.string.mes_amount_material_warehouses_negative) + " \"" + items[i].unitName + "\"");
                                    ok = false;
                                }
                            }
                        } catch (Exception exception) {
                            ArbGlobal.addError("Acc681", exception);
                        }
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Returns true at the first counted row whose minQuantity, the field computeTotals uses as
     * unit price, is 0. Rows with quantity 0 are checked as well. Only that first row is named in
     * the message. An exception is logged and the result is false.
     */
    public final boolean hasZeroPriceRow() {
        try {
            for (int i = 0; i < itemCount; ++i) {
                if (indexOfGuid(items[i].materialGuid) == -1) {
                    if (items[i].minQuantity == 0) {
                        AppHelper.showMessage(AppHelper.getString(R.string.mes_material_cannot_saved_zero_price) + " " + items[i].unitName);
                        return true;
                    }
                }
            }
        } catch (Exception exception) {
            ArbGlobal.addError("Acc681", exception);
        }
        return false;
    }

    /**
     * Builds three name lists over counted rows with non-zero quantity. costPrice ÷ quantity gives
     * the row total per unit. The alert check runs only when showAlert is set and the current user
     * has lastSelectedId or lastVersion set. A missing price is listed when the price is 0 and the
     * worthless-material warning is on. A prohibited row makes the method return false after a
     * dialog. Alerted and missing-price rows only show messages, and the method still returns
     * true.
     */
    public final boolean checkPrices(boolean showAlert) {
        String prohibitedItems = "";
        String alertedItems = "";
        String missingPriceItems = "";

        for (int i = 0; i < itemCount; ++i) {
            if (indexOfGuid(items[i].materialGuid) == -1) {
                if (items[i].quantity == 0) {
                    continue;
                }
                double fact;
                // conversionRate scales the per-base-unit cost from computeCost up to the row's
                // unit, so it can be compared with the per-unit row total.
                fact = items[i].conversionRate;
                double qty = items[i].quantity;
                double price = items[i].minQuantity;
                // costPrice holds the row total that computeTotals stored, so this depends on
                // totals having been computed first. Example: row total 90 for quantity 2 gives
                // 45.
                double costPrice = items[i].costPrice / qty;

                if (showAlert && qty != 0) {
                    if (PosAppHelper.currentUser.lastSelectedId != -1 || PosAppHelper.currentUser.lastVersion != -1) {
                        if (price == 0 && SettingsActivity.isMatWorthlessWarning) {
                            missingPriceItems += "\n" + items[i].unitName;
                        }

                        double alertPrice = 0;
                        ArbGlobal.addMes("fact: " + fact);

                        // Example: computeCost returns 20 and fact is 3, so alertPrice is 60. A
                        // per-unit row total of 45 is below 60, so the row is listed as alerted. A
                        // zero alertPrice skips the comparison.
                        if (PosAppHelper.currentUser.lastSelectedId != -1) {
                            alertPrice = MaterialPrices.computeCost(items[i].barcode, PosAppHelper.currentUser.lastSelectedId, false, true, "", "");
                            alertPrice = alertPrice * fact;
                            if (alertPrice != 0) {
                                ArbGlobal.addMes("AlertPrice: " + alertPrice);
                                if (costPrice < alertPrice) {
                                    alertedItems += "\n" + items[i].unitName;
                                }
                            }
                        }

                        // Same comparison against the cost for lastVersion. A row below that cost
                        // is listed as prohibited and blocks the sale.
                        if (PosAppHelper.currentUser.lastVersion != -1) {
                            alertPrice = MaterialPrices.computeCost(items[i].barcode, PosAppHelper.currentUser.lastVersion, false, true, "", "");
                            alertPrice = alertPrice * fact;

                            if (alertPrice != 0) {
                                ArbGlobal.addMes("BanPrice: " + alertPrice);

                                if (costPrice < alertPrice) {
                                    prohibitedItems += "\n" + items[i].unitName;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Prohibited rows take precedence. When any exist, the alert and missing-price messages
        // are not shown at all.
        if (!prohibitedItems.equals("")) {
            host.showMesDialog(host.getLang(R.string.mes_you_have_power_sell_less_than_cost_price) + prohibitedItems);
            return false;
        }
        if (!alertedItems.equals("")) {
            host.showMes(host.getLang(R.string.mes_please_aware_price_less_allowable_price) + alertedItems);
        }
        if (!missingPriceItems.equals("")) {
            host.showMes(host.getLang(R.string.mes_there_material_without_amount) + missingPriceItems);
        }
        return true;
    }

    /**
     * Counts counted rows with non-zero quantity. An exception is logged and the count so far is
     * returned.
     */
    public int getItemsCount() {
        int validRows = 0;
        try {
            for (int i = 0; i < itemCount; ++i) {
                if (indexOfGuid(items[i].materialGuid) == -1) {
                    if (items[i].quantity != 0) {
                        ++validRows;
                    }
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc681", ex);
        }
        return validRows;
    }

    /**
     * Sums quantity × conversionRate × computeCost over counted rows with non-zero quantity. The
     * cost is taken for a date range from "2000-01-01" to toDate. An exception is logged and the
     * partial sum is returned.
     */
    public final double computePeriodTotal(String toDate) {
        double total = 0;
        try {
            for (int i = 0; i < itemCount; ++i) {
                if (indexOfGuid(items[i].materialGuid) == -1) {
                    if (items[i].quantity != 0) {
                        total += items[i].quantity * items[i].conversionRate * MaterialPrices.computeCost(items[i].barcode, 5, false, false, "2000-01-01", toDate);
                    }
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc680", ex);
        }
        return total;
    }

    /**
     * Checks the sale against the original invoice. It fails on a zero parentGuid, and on a
     * customer name that differs ignoring case. For each counted row with non-zero quantity, it
     * sums the quantity of all rows for the same material and reads that material's sums from
     * salesOrderTable. It then compares the per-base-unit prices. The method stops at the first
     * failure or price difference and returns false, so later rows are not examined in that call.
     * It returns true only when every row passes.
     */
    public final boolean checkOriginal(String salesOrderTable, String parentGuid, String billCustomer, String papersCustomer, boolean checkStockAmount) throws SQLException {
        if (parentGuid.equals("00000000-0000-0000-0000-000000000000")) {
            host.showMesDialog(R.string.meg_there_error_original_invoice);
            return false;
        }
        if (!billCustomer.toUpperCase().equals(papersCustomer.toUpperCase())) {
            host.showMesDialog(R.string.meg_customer_name_does_match_original_invoice);
            return false;
        }
        String guid, sql;
        double qty, originalQty;
        double totalAmount, extraAmount, discAmount;
        for (int index = 0; index < itemCount; ++index) {
            if (indexOfGuid(items[index].materialGuid) == -1) {
                if (items[index].quantity != 0) {
                    // barcode holds the material GUID. ConfirmClickListener stores Materials.GUID
                    // into it.
                    guid = items[index].barcode;
                    qty = 0;
                    // Adds up the row quantities in base units over every counted row of the same
                    // material, compared ignoring case. Duplicate lines are checked together
                    // against the original total. Example: lines of 2 × factor 6 and 3 × factor 1
                    // give 15.
                    for (int j = 0; j < itemCount; ++j) {
                        if (indexOfGuid(items[j].materialGuid) == -1) {
                            if (items[j].quantity != 0) {
                                if (guid.toUpperCase().equals(items[j].barcode.toUpperCase())) {
                                    qty += items[j].quantity * items[j].conversionRate;
                                }
                            }
                        }
                    }
                    double currentPrice, currentQtyAmount;
                    double itemTotal;
                    // Row total with any positive VAT removed, divided by the row quantity in base
                    // units. Example: costPrice 115, amountIn 15, quantity 2, factor 5 gives 100 ÷
                    // 10 = 10.
                    itemTotal = items[index].costPrice;
                    if (items[index].amountIn > 0) {
                        itemTotal -= items[index].amountIn;
                    }
                    currentPrice = itemTotal / (items[index].quantity * items[index].conversionRate);
                    // Sums over all original lines of this material under parentGuid. When nothing
                    // matches, the sums come back with a zero TotalQty, and the else branch treats
                    // that as not found.
                    sql = " select sum(Qty) as TotalQty, sum(VAT) as VAT, sum(Disc) as Disc, sum(Extra) as Extra, sum(TotalFinal) as TotalFinal from " + salesOrderTable +
                            " where ParentGUID = " + PosAppHelper.quoteGuid(parentGuid) + " and MaterialGUID = " + PosAppHelper.quoteGuid(items[index].barcode);
                    ArbDbCursor cursor = AppHelper.getReadDb().rawQuery(sql);
                    try {
                        cursor.moveToFirst();
                        if (!cursor.isAfterLast()) {
                            if (cursor.getDouble("TotalQty") != 0) {
                                // Takes the original final total less positive VAT, then divides
                                // it and the disc and extra sums by TotalQty to get per-base-unit
                                // values. Example: TotalFinal 115, VAT 15, TotalQty 10 gives 10
                                // per unit.
                                itemTotal = cursor.getDouble("TotalFinal");
                                if (cursor.getDouble("VAT") > 0)
                                    itemTotal -= cursor.getDouble("VAT");
                                discAmount = cursor.getDouble("Disc") / cursor.getDouble("TotalQty");
                                extraAmount = cursor.getDouble("Extra") / cursor.getDouble("TotalQty");
                                currentQtyAmount = itemTotal / cursor.getDouble("TotalQty");
                                originalQty = cursor.getDouble("TotalQty");
                            } else {
                                currentQtyAmount = 0;
                                originalQty = 0;
                                discAmount = 0;
                                extraAmount = 0;
                            }
                        } else {
                            currentQtyAmount = 0;
                            originalQty = 0;
                            discAmount = 0;
                            extraAmount = 0;
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    if (originalQty == 0) {
                        host.showMesDialog(items[index].unitName, host.getLang(R.string.mes_was_not_found) + " " + items[index].unitName);
                        return false;
                    }
                    // Only when asked, the summed base quantity may not exceed what the original
                    // invoice holds. Example: 15 against 10 fails.
                    if (checkStockAmount) {
                        if (qty > originalQty) {
                            host.showMesDialog(items[index].unitName, host.getLang(R.string.mes_qty_return_correspond_original_invoice));
                            return false;
                        }
                    }
                    // Multiplying the difference by 1000 makes the tolerance 1000 times tighter
                    // than isNearZero's own. Rows that match within it need nothing more.
                    if (AppHelper.isNearZero((currentQtyAmount - currentPrice) * 1000)) {
                        continue;
                    }

                    // Scales the original per-base-unit values back to the row's unit. The price
                    // offered is the net amount plus discount minus extra, which is the price
                    // before those adjustments.
                    totalAmount = currentQtyAmount * items[index].conversionRate;
                    discAmount = discAmount * items[index].conversionRate;
                    extraAmount = extraAmount * items[index].conversionRate;
                    itemTotal = totalAmount + discAmount - extraAmount;

                    // The message text is built in the sql variable. The price, disc and extra
                    // lines are added only when they differ from the original price or are
                    // non-zero.
                    sql = host.getLang(R.string.mes_material_price_values_differ_from_original_price);
                    if (itemTotal != totalAmount)
                        sql += "\n" + host.getLang(R.string.price) + ": " + Double.toString(itemTotal);
                    if (discAmount != 0) sql += "\n" + host.getLang(R.string.disc) + ": " + Double.toString(discAmount);
                    if (extraAmount != 0)
                        sql += "\n" + host.getLang(R.string.extra) + ": " + Double.toString(extraAmount);
                    sql += "\n" + host.getLang(R.string.original_price) + ": " + Double.toString(totalAmount);
                    sql += "\n\n" + host.getLang(R.string.mes_you_want_adjust_price_automatically);

                    // Asks whether to adjust the row and registers a listener that carries the row
                    // index, price, discount, summed quantity and extra. It then returns false, so
                    // the caller does not continue while the question is open.
                    host.showQuestion(items[index].unitName + "\n" + sql, index);
                    host.setOnSetDBQuestion(new ItemUpdateListener(this, index, itemTotal, discAmount, qty, extraAmount));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Recomputes every counted row and writes the results back into the row: the percent discount
     * into maxQuantity, the percent extra into receivedQuantity, the VAT into amountIn and the row
     * total into costPrice. Percent discount and extra are taken from the gross qty × price first,
     * and VAT is then applied to total + extra − disc, so changing this order changes the VAT
     * base. Example: qty 2, price 50, 10% discount gives total 100, disc 10, and VAT is applied to
     * 90. metrics.totalMats collects gross totals, metrics.total the row totals, metrics.qtyItems
     * quantity plus bonus, and metrics.count the counted rows.
     */
    public final ItemMetrics computeTotals() {
        ItemMetrics metrics = new ItemMetrics();
        int index;
        double qty, bonusQty, disc, extra, total, price, netVat;
        double vatAmount, vatRate, discRate, extraRate;
        for (index = 0; index < itemCount; ++index) {
            if (items[index] != null) {
                if (indexOfGuid(items[index].materialGuid) == -1) {
                    qty = items[index].quantity;
                    bonusQty = items[index].orderedQuantity;
                    price = items[index].minQuantity;
                    total = qty * price;
                    metrics.totalMats += total;
                    netVat = 0.0;
                    // For a row that is not active with a non-zero adjustedQuantity, the discount
                    // amount is rebuilt per base unit. Example: 0.5 × quantity 4 × factor 3 = 6. A
                    // non-zero discount percent below still replaces it.
                    if (!items[index].isActive) {
                        if (items[index].adjustedQuantity != 0) {
                            items[index].maxQuantity = items[index].adjustedQuantity * items[index].quantity * items[index].conversionRate;
                        }
                    }
                    vatAmount = items[index].amountIn;
                    vatRate = items[index].amountOut;
                    disc = items[index].maxQuantity;
                    discRate = items[index].openingQuantity;
                    extra = items[index].receivedQuantity;
                    extraRate = items[index].issuedQuantity;
                    // A non-zero percent always overrides the stored amount and is written back,
                    // so the amount follows the row's gross total. Example: 10 × 200 ÷ 100 = 20.
                    if (discRate != 0) {
                        disc = discRate * total / 100;
                        items[index].maxQuantity = disc;
                    }
                    if (extraRate != 0) {
                        extra = extraRate * total / 100;
                        items[index].receivedQuantity = extra;
                    }
                    if (isAdjustable(index, qty, total, disc)) {
                        extra = items[index].receivedQuantity;
                    }
                    if (vatRate != 0) {
                        vatAmount = AppHelper.applyRate(total + extra - disc, vatRate);
                        items[index].amountIn = vatAmount;
                    }
                    // Together the four tests add vatAmount whenever it, qty and price are all
                    // non-zero, whatever their signs.
                    if (vatAmount < 0 && qty > 0 && price != 0) {
                        metrics.vat += vatAmount;
                    }
                    if (vatAmount > 0 && qty < 0 && price != 0) {
                        metrics.vat += vatAmount;
                    }
                    if (vatAmount > 0 && qty > 0 && price != 0) {
                        metrics.vat += vatAmount;
                    }
                    if (vatAmount < 0 && qty < 0 && price != 0) {
                        metrics.vat += vatAmount;
                    }
                    // VAT with the opposite sign of the row total goes to the gross total instead of the row
                    if ((vatAmount < 0 && total > 0) || (vatAmount > 0 && total < 0)) {
                        metrics.totalMats += vatAmount;
                    } else {
                        netVat = vatAmount;
                    }
                    // netVat stays 0 when the VAT sign is opposite to the total, so that VAT is
                    // only in metrics.totalMats and is left out of the stored row total.
                    double rowTotal = total + extra - disc + netVat;
                    items[index].costPrice = rowTotal;
                    metrics.total += rowTotal;
                    // Bonus quantity from orderedQuantity is added to the item count but not to
                    // any money total.
                    metrics.qtyItems += qty + bonusQty;
                    metrics.hasItems = true;
                    ++metrics.count;
                }
            }
        }
        return metrics;

    }

    /**
     * If any counted row has a positive discount percent, the last such percent is returned with
     * isRate true. Otherwise the discount amounts are summed with isRate false. found stays false
     * when neither is positive.
     */
    public final SettingsFlags getDiscTableFlags() {
        SettingsFlags flags = new SettingsFlags();
        double manualDiscount = 0;
        double totalDiscount = 0;
        for (int i = 0; i < itemCount; ++i) {
            if (items[i] != null) {
                if (indexOfGuid(items[i].materialGuid) == -1) {
                    // Later rows overwrite earlier ones, so only the last positive percent is
                    // kept, not the largest.
                    if (items[i].openingQuantity > 0) {
                        manualDiscount = items[i].openingQuantity;
                    }
                }
            }
        }
        if (manualDiscount > 0) {
            flags.value = manualDiscount;
            flags.isRate = true;
        } else {
            for (int i = 0; i < itemCount; ++i) {
                if (items[i] != null) {
                    if (indexOfGuid(items[i].materialGuid) == -1) {
                        // Amounts are summed with their signs, so negative discounts reduce the
                        // sum. A sum of zero or less reports nothing found.
                        totalDiscount += items[i].maxQuantity;
                    }
                }
            }
            if (totalDiscount > 0) {
                flags.value = totalDiscount;
                flags.isRate = false;
            } else {
                return flags;
            }
        }
        flags.found = true;
        return flags;
    }

    /**
     * Same rule as getDiscTableFlags, applied to the extra percent and extra amount.
     */
    public final SettingsFlags getExtraTableFlags() {
        SettingsFlags flags = new SettingsFlags();
        double manualExtra = 0;
        double totalExtra = 0;
        for (int i = 0; i < itemCount; ++i) {
            if (items[i] != null) {
                if (indexOfGuid(items[i].materialGuid) == -1) {
                    if (items[i].issuedQuantity > 0) {
                        manualExtra = items[i].issuedQuantity;
                    }
                }
            }
        }
        if (manualExtra > 0) {
            flags.value = manualExtra;
            flags.isRate = true;
        } else {
            for (int i = 0; i < itemCount; ++i) {
                if (items[i] != null) {
                    if (indexOfGuid(items[i].materialGuid) == -1) {
                        totalExtra += items[i].receivedQuantity;
                    }
                }
            }
            if (totalExtra > 0) {
                flags.value = totalExtra;
                flags.isRate = false;
            } else {
                return flags;
            }
        }
        flags.found = true;
        return flags;
    }

    /**
     * With perRow, totalAmount is taken as a percent and written to openingQuantity of every
     * non-null used row, including rows listed in guids. Otherwise totalAmount is spread over
     * counted rows in proportion to price × quantity. Example: 30 over rows of 100 and 200 gives
     * proportion 0.1, so discounts of 10 and 20. When the gross sum is 0, the method returns
     * without calling refreshTotals.
     */
    public final void applyDiscount(double totalAmount, boolean perRow) {
        int index;
        double totalRowsAmount = 0;
        if (perRow) {
            for (index = 0; index < itemCount; ++index) {
                if (items[index] != null) {
                    items[index].openingQuantity = totalAmount;
                }
            }
        } else {
            for (index = 0; index < itemCount; ++index) {
                if (items[index] != null) {
                    if (indexOfGuid(items[index].materialGuid) == -1) {
                        totalRowsAmount += (items[index].minQuantity * items[index].quantity);
                    }
                }
            }
            if (totalRowsAmount == 0) {
                return;
            }
            double discProportion = totalAmount / totalRowsAmount;
            for (index = 0; index < itemCount; ++index) {
                if (items[index] != null) {
                    if (indexOfGuid(items[index].materialGuid) == -1) {
                        // The percent is cleared first. computeTotals would otherwise replace the
                        // spread amount with percent × total.
                        items[index].openingQuantity = 0;
                        items[index].maxQuantity = items[index].minQuantity * items[index].quantity * discProportion;
                    }
                }
            }
        }
        refreshTotals();
    }

    /**
     * Same rule as applyDiscount for the extra. perRow writes the percent to issuedQuantity;
     * otherwise the amount is split into receivedQuantity by share of price × quantity.
     */
    public final void applyExtra(double amount, boolean perRow) {
        int index;
        double totalRowsAmount = 0;
        if (perRow) {
            for (index = 0; index < itemCount; ++index) {
                if (items[index] != null) {
                    items[index].issuedQuantity = amount;
                }
            }
        } else {
            for (index = 0; index < itemCount; ++index) {
                if (items[index] != null) {
                    if (indexOfGuid(items[index].materialGuid) == -1) {
                        totalRowsAmount += (items[index].minQuantity * items[index].quantity);
                    }
                }
            }
            if (totalRowsAmount == 0) {
                return;
            }
            double rate = amount / totalRowsAmount;
            for (index = 0; index < itemCount; ++index) {
                if (items[index] != null) {
                    if (indexOfGuid(items[index].materialGuid) == -1) {
                        // The extra percent is cleared so that computeTotals keeps the spread
                        // amount.
                        items[index].issuedQuantity = 0;
                        items[index].receivedQuantity = items[index].minQuantity * items[index].quantity * rate;
                    }
                }
            }
        }
        refreshTotals();
    }

    /**
     * Linear scan of guids from 0 to lastItemIndex with exact, case-sensitive equals. It returns
     * the first match. An exception is logged and yields -1, which callers read as not listed, so
     * the row is counted.
     */
    public final int indexOfGuid(String guid) {
        try {
            for (int i = 0; i <= lastItemIndex; ++i) {
                if (guids[i].equals(guid)) {
                    return i;
                }
            }
        } catch (Exception exception) {
            ArbGlobal.addError("Acc220", exception);
        }
        return -1;
    }

    /**
     * Same lookup as indexOfGuid, under another name.
     */
    public final int findDeleted(String guid) {
        return indexOfGuid(guid);
    }

    // ----------------------- Dialog: Edit material -----------------------

    public final void showEditDialog() {
        try {
            // A second call while the dialog is showing returns at once, so the open dialog and
            // its fields are not replaced.
            if (dialog != null) {
                if (dialog.isShowing()) {
                    return;
                }
            }
            // Must be set before any field is filled, and it is cleared only after show. If an
            // exception escapes setup, it stays true, and the listeners of that dialog stay inert.
            initializing = true;
            dialog = new ArabicAlignDialog(host, R.layout.edit_details_material, R.string.details);
            dialog.autoAlign();
            materialsEdit = (MaterialsEdit) dialog.findViewById(R.id.editMaterials);
            materialsEdit.labelView = (TextView) dialog.findViewById(R.id.textMaterial);
            materialsEdit.priceField = priceColumn;
            materialsEdit.materialFlag = materialFlag;
            ArbGlobal.addMes("********isAutoHideMat:" + autoHideMaterial);
            materialsEdit.isAutoHideMat = autoHideMaterial;
            materialsEdit.salesMode = salesMode;

            materialsEdit.setActivity(host);
            // The material picker gets the row's material GUID from barcode. The cost and store
            // pickers get parentGuid and ownerGuid, which confirm writes back from those pickers.
            materialsEdit.setGUID(items[selectedIndex].barcode);
            costEdit = (CostEdit) dialog.findViewById(R.id.editCost);
            costEdit.setActivity(host);
            costEdit.setGUID(items[selectedIndex].parentGuid);
            storesEdit = (StoresEdit) dialog.findViewById(R.id.editStore);
            storesEdit.setActivity(host);
            storesEdit.setGUID(items[selectedIndex].ownerGuid);

            qtyEdit = (ArbDBEditText) dialog.findViewById(R.id.editQty);
            qtyEdit.setText(PosAppHelper.formatDecimalTrimmed(items[selectedIndex].quantity));
            // The qty tag starts as Integer 1. The unit listener replaces it with the chosen unit
            // factor as a Double.
            qtyEdit.setTag(Integer.valueOf(1));
            priceEdit = (ArbDBEditText) dialog.findViewById(R.id.editPrice);
            priceEdit.setText(PosAppHelper.formatNumberSimple(items[selectedIndex].minQuantity, true));
            totalEdit = (ArbDBEditText) dialog.findViewById(R.id.editTotal);
            // The total shown is the gross qty × price, before discount, extra and VAT.
            totalEdit.setText(PosAppHelper.formatNumberSimple(items[selectedIndex].quantity * items[selectedIndex].minQuantity, true));

            vatEdit = (ArbDBEditText) dialog.findViewById(R.id.editVAT);
            vatEdit.setText(PosAppHelper.formatNumberSimple(items[selectedIndex].amountIn, true));
            vatCelsiusEdit = (ArbDBEditText) dialog.findViewById(R.id.editVATCelsius);
            vatCelsiusEdit.setText(PosAppHelper.formatNumberSimple(items[selectedIndex].amountOut, true));
            discEdit = (ArbDBEditText) dialog.findViewById(R.id.editDisc);
            discEdit.setText(PosAppHelper.formatNumberSimple(items[selectedIndex].maxQuantity, true));
            discCelsiusEdit = (ArbDBEditText) dialog.findViewById(R.id.editDiscCelsius);
            discCelsiusEdit.setText(PosAppHelper.formatNumberSimple(items[selectedIndex].openingQuantity, true));
            extraEdit = (ArbDBEditText) dialog.findViewById(R.id.editExtra);
            extraEdit.setText(PosAppHelper.formatNumberSimple(items[selectedIndex].receivedQuantity, true));
            extraCelsiusEdit = (ArbDBEditText) dialog.findViewById(R.id.editExtraCelsius);
            extraCelsiusEdit.setText(PosAppHelper.formatNumberSimple(items[selectedIndex].issuedQuantity, true));
            bonusQtyEdit = (ArbDBEditText) dialog.findViewById(R.id.editBonusQty);
            bonusQtyEdit.setText(PosAppHelper.formatNumberSimple(items[selectedIndex].orderedQuantity, true));

            if (!priceEditable) {
                priceEdit.setReadOnly();
                if (totalEditable) {
                    totalEdit.setReadOnly();
                }
            }

            if (!priceVisible) {
                dialog.findViewById(R.id.layoutPrice).setVisibility(View.GONE);
                dialog.findViewById(R.id.layoutTotal).setVisibility(View.GONE);
            }

            if (!notesVisible) {
                dialog.findViewById(R.id.layoutNotes).setVisibility(View.GONE);
            }

            // vatCelsiusMode hides both VAT rows whatever the visibility flags say.
            if (!vatVisible || vatCelsiusMode) {
                dialog.findViewById(R.id.layoutVAT).setVisibility(View.GONE);
            }

            if (!vatCelsiusVisible || vatCelsiusMode) {
                dialog.findViewById(R.id.layoutVATCelsius).setVisibility(View.GONE);
            }

            if (!discVisible) {
                dialog.findViewById(R.id.layoutDisc).setVisibility(View.GONE);
            }

            if (!discCelsiusVisible) {
                dialog.findViewById(R.id.layoutDiscCelsius).setVisibility(View.GONE);
            }

            if (!extraVisible) {
                dialog.findViewById(R.id.layoutExtra).setVisibility(View.GONE);
            }

            if (!extraCelsiusVisible) {
                dialog.findViewById(R.id.layoutExtraCelsius).setVisibility(View.GONE);
            }

            if (!bonusVisible) {
                dialog.findViewById(R.id.layoutBonusQty).setVisibility(View.GONE);
            }

            if (!costVisible) {
                dialog.findViewById(R.id.layoutCost).setVisibility(View.GONE);
            }

            if (!storeVisible) {
                dialog.findViewById(R.id.layoutStore).setVisibility(View.GONE);
            }

            // Without the permission, both the discount amount and percent fields are read-only,
            // and the same applies to extra below.
            if (!PosAppHelper.canView("allow_modife_disc")) {
                discEdit.setReadOnly();
                discCelsiusEdit.setReadOnly();
            }
            if (!PosAppHelper.canView("allow_modife_extra")) {
                extraEdit.setReadOnly();
                extraCelsiusEdit.setReadOnly();
            }

            if (unityEnabled) {
                unitySpinner = (Spinner) dialog.findViewById(R.id.spinnerUnity);
                loadUnits(items[selectedIndex].barcode);
            } else {
                dialog.findViewById(R.id.layoutUnity).setVisibility(View.GONE);
            }

            materialsEdit.setOnSetGuid(new SearchEditText.OnGuidSetListener() {
                @Override
                public void onGuidSet(GuidItem guidItem, String guidItem2) {
                    String productGuid;
                    if (initializing) {
                        return;
                    }
                    productGuid = guidItem.guid;
                    if (lastMaterialGuid.equals(productGuid)) {
                        return;
                    }
                    lastMaterialGuid = productGuid;
                    // The old unit position belongs to the previous material, so it is dropped,
                    // and confirm will not copy a stale unit.
                    selectedUnity = -1;

                    double price = 0;
                    try {
                        if (!priceColumn.equals("0")) {
                            price = AppHelper.getDb().getValueDouble("Materials", priceColumn, "GUID = '" + productGuid + "'", 0);
                        }
                    } catch (Exception exception) {
                        ArbGlobal.addError("Acc491", exception);
                    }

                    try {
                        priceEdit.setText(PosAppHelper.formatNumberSimple(price / getUnitFactor(), true));
                        qtyEdit.setText(PosAppHelper.formatDecimalTrimmed(1));
                        qtyEdit.setTag(Integer.valueOf(1));
                        loadUnits(productGuid);
                        if (unityEnabled) {
                            if (unityAdapter != null) {
                                for (int idx = 0; idx < unityAdapter.count; ++idx) {
                                    if (unityAdapter.units[idx].label.equals(guidItem2)) {
                                        unitySpinner.setSelection(idx);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception exception) {
                        ArbGlobal.addError("Acc491", exception);
                    }

                }
            });

            materialsEdit.setOnGetStoreGUID(new MaterialsEdit.GetStoreGUID() {
                @Override
                public String getStoreGuid() {
                    return storeGuid;
                }
            });

            if (unityEnabled) {
                unitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // On a new position, the unit factor is stored in the qty tag. When both
                    // factor and unit price are non-zero, the price field gets the unit price.
                    // That price is converted from the unit's currency when part currencies are
                    // on, divided by getUnitFactor, and rounded. A zero factor or price leaves the
                    // price field as it was.
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (initializing) {
                            return;
                        }
                        if (selectedUnity != position) {
                            if (unityAdapter != null) {
                                selectedUnity = position;
                                double price, factor;
                                price = unityAdapter.units[position].offset;
                                factor = unityAdapter.units[position].factor;
                                qtyEdit.setTag(Double.valueOf(factor));
                                if (factor != 0) {
                                    if (price != 0) {
                                        if (SettingsStore.isPartCurrency) {
                                            price = AppHelper.convertCurrency(price, unityAdapter.currencyGuid, unityAdapter.currencyValue);
                                        }
                                        price = AppHelper.roundValue(price / getUnitFactor(), getTitle());
                                        priceEdit.setText(PosAppHelper.formatAmountWithSettings(price, false));
                                    }
                                }
                            }
                        }

                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // Preselects the row's current unit, matched against locationName. There is no
                // break, so the last match wins. selectedUnity is set to the same position first,
                // so when the spinner reports the selection the listener sees no change and keeps
                // the row's price.
                for (int i = 0; i < unityAdapter.count; ++i) {
                    if (unityAdapter.units[i].unit.equals(items[selectedIndex].locationName)) {
                        selectedUnity = i;
                        unitySpinner.setSelection(i);
                    }
                }
            }

            ArbDBEditText lotNumEdit = (ArbDBEditText) dialog.findViewById(R.id.editNotes);
            lotNumEdit.setText(items[selectedIndex].lotNumber);

            // Editing qty recomputes total = price × qty. updatingFields stops the total watcher
            // from then rewriting qty or price.
            qtyEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {

                    if (initializing) {
                        return;
                    }

                    if (updatingFields) {
                        return;
                    }

                    updatingFields = true;
                    double qty = qtyEdit.getDouble();
                    double total = priceEdit.getDouble() * qty;
                    totalEdit.setText(PosAppHelper.formatNumberSimple(total, true));
                    updatingFields = false;
                }

                public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {

                }

                public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {

                }
            });

            // Editing price recomputes the total the same way as the qty watcher.
            priceEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {

                    if (initializing) {
                        return;
                    }

                    if (updatingFields) {
                        return;
                    }

                    updatingFields = true;
                    double qty = qtyEdit.getDouble();
                    double total = priceEdit.getDouble() * qty;
                    totalEdit.setText(PosAppHelper.formatNumberSimple(total, true));
                    updatingFields = false;
                }

                public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {

                }

                public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {

                }
            });
            totalEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if (initializing) {
                        return;
                    }
                    if (updatingFields) {
                        return;
                    }
                    updatingFields = true;
                    double qty, total;
                    // With calcFromTotal, price = total ÷ qty. Otherwise the local names are
                    // swapped: total holds the price and qty holds the total, so qty = total ÷
                    // price. Example: total 150 at price 50 gives qty 3. A zero divisor leaves the
                    // other field as it was.
                    if (calcFromTotal) {
                        qty = qtyEdit.getDouble();
                        total = totalEdit.getDouble();
                        if (qty != 0) {
                            priceEdit.setText(PosAppHelper.formatNumberSimple(total / qty, true));
                        }
                    } else {
                        total = priceEdit.getDouble();
                        qty = totalEdit.getDouble();
                        if (total != 0) {
                            qtyEdit.setText(PosAppHelper.formatNumberSimple(qty / total, true));
                        }
                    }
                    updatingFields = false;
                }

                public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {

                }

                public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {

                }
            });

            // OK is tagged 1 and Cancel 0, and both share one listener. Only tag 1 saves the row.
            Button okBtn = (Button) dialog.findViewById(R.id.buttonOK);
            okBtn.setTag(Integer.valueOf(1));
            okBtn.setOnClickListener(new ConfirmClickListener());
            Button cancelBtn = (Button) dialog.findViewById(R.id.buttonCancel);
            cancelBtn.setTag(Integer.valueOf(0));
            cancelBtn.setOnClickListener(new ConfirmClickListener());
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // Cleared only after show, so values set during setup did not pass through any
            // listener.
            initializing = false;
        } catch (Exception exception) {
            ArbGlobal.addError("Acc701", exception);
        }
    }

    /**
     * With tag 1, it validates, reloads the material's name, barcode and tax from the database,
     * and copies every dialog field into the selected row. It then calls notifyChanged,
     * onAfterEdit and refreshTotals in that order. Any tag other than 1 just dismisses. A refused
     * negative quantity or a missing material returns before dismiss, so the user can correct the
     * input.
     */
    public final class ConfirmClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                if (((Integer) v.getTag()).intValue() == 1) {
                    double qty = qtyEdit.getDouble();
                    if (!hasCancelAuthority && qty < 0) {
                        AppHelper.showMessageId(R.string.mes_you_not_have_authority_cancel_order);
                        return;
                    }
                    String guid = materialsEdit.getGUID();
                    if (guid.equals("00000000-0000-0000-0000-000000000000")) {
                        AppHelper.showMessageId(R.string.meg_check_material);
                        return;
                    }
                    // Materials is left-joined to Taxes, so a material without a tax still gives a
                    // row, with an empty tax name and 0 for price and type.
                    String sql = " select Materials.GUID, Materials." + AppHelper.getNameColumn() + " as Name, Materials.Barcode, ";
                    if (priceColumn.equals("")) {
                        sql += " 0 as Price ";
                    } else {
                        sql += priceColumn + " as Price ";
                    }
                    sql += " , Coalesce(Taxes." + AppHelper.getNameColumn() + ", '') as TaxName  , Coalesce(Taxes.Price, 0) as TaxPrice  , Coalesce(Taxes.Type, 0) as TaxType ";
                    sql += " from Materials ";
                    sql += " left join Taxes on Taxes.GUID = Materials.TaxGUID ";
                    sql += " where Materials.GUID = '" + guid + "' ";

                    ArbDbCursor cursor = null;
                    try {
                        cursor = AppHelper.getDb().rawQuery(sql);
                        cursor.moveToFirst();
                        // When no material row is found, the name, barcode and tax fields keep
                        // their old values, while the dialog values below are still saved.
                        if (!cursor.isAfterLast()) {
                            items[selectedIndex].barcode = cursor.getGuid("GUID");
                            items[selectedIndex].unitName = cursor.getStr("Name");
                            // warehouseName first gets the material barcode. A chosen unit below
                            // replaces it with the unit's label.
                            items[selectedIndex].warehouseName = cursor.getStr("Barcode");

                            cursor.getStr("TaxName");
                            items[selectedIndex].unitCost = cursor.getDouble("TaxPrice");
                            items[selectedIndex].sign = cursor.getInt("TaxType");

                            items[selectedIndex].applyDefaultAmount(vatCelsiusMode, amountRounding);
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    items[selectedIndex].quantity = qty;
                    items[selectedIndex].minQuantity = priceEdit.getDouble();
                    // Unit decimals, factor, unit and label are copied only when a unit was chosen
                    // in this dialog. Otherwise the row keeps its earlier unit.
                    if (selectedUnity != -1) {
                        items[selectedIndex].level = unityAdapter.units[selectedUnity].decimals;
                        items[selectedIndex].conversionRate = unityAdapter.units[selectedUnity].factor;
                        items[selectedIndex].locationName = unityAdapter.units[selectedUnity].unit;
                        items[selectedIndex].warehouseName = unityAdapter.units[selectedUnity].label;
                    }
                    // Every amount and percent field is written even when its row is hidden.
                    // Hidden fields still carry the values loaded at open. The discount and extra
                    // percents go to the fields that computeTotals reads as rates.
                    items[selectedIndex].maxQuantity = discEdit.getDouble();
                    items[selectedIndex].openingQuantity = discCelsiusEdit.getDouble();
                    items[selectedIndex].receivedQuantity = extraEdit.getDouble();
                    items[selectedIndex].issuedQuantity = extraCelsiusEdit.getDouble();
                    items[selectedIndex].amountIn = vatEdit.getDouble();
                    items[selectedIndex].amountOut = vatCelsiusEdit.getDouble();
                    items[selectedIndex].orderedQuantity = bonusQtyEdit.getDouble();

                    ArbDBEditText lotNoEdit = (ArbDBEditText) dialog.findViewById(R.id.editNotes);
                    // The remark and note take the display text of the cost and store pickers,
                    // while their GUIDs go to parentGuid and ownerGuid.
                    items[selectedIndex].remark = costEdit.getStr();
                    items[selectedIndex].note = storesEdit.getStr();

                    items[selectedIndex].parentGuid = costEdit.getGUID();
                    items[selectedIndex].ownerGuid = storesEdit.getGUID();

                    items[selectedIndex].lotNumber = lotNoEdit.getStr();
                    notifyChanged();
                    onAfterEdit();
                    refreshTotals();
                }
                dialog.dismiss();
                AppActivity2 theApp = host;
                if (theApp != null) {
                    theApp.hideKeyboard();
                }
            } catch (Exception exception) {
                ArbGlobal.addError("Acc765", exception);
            }
        }
    }

    // ----------------------- Dialog: Update pricing -----------------------

    public final class PriceButtonListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {

            try {
                double newPrice = ((Double) v.getTag()).doubleValue();
                if (newPrice != -1) {
                    items[selectedIndex].minQuantity = newPrice;
                    refreshTotals();
                    onRowUpdated();
                }
                priceDialog.dismiss();
            } catch (Exception ex) {
                ArbGlobal.addError("Acc488", ex);
            }
        }
    }

    /**
     * Runs only when appType is 1 or 12 and an owner activity is given, and not while the dialog
     * is already showing. It reads the price columns of the row's level and the permitted cost
     * figures, then shows one button per non-zero value. A value the user may not see stays 0, so
     * its button is hidden.
     */
    public final void showPriceDialog(BaseActivity ownerActivity, StockLine item) {
        if (PosAppHelper.appType != 1 && PosAppHelper.appType != 12) {
            return;
        }
        if (ownerActivity == null) {
            return;
        }
        try {
            if (priceDialog != null) {
                if (priceDialog.isShowing()) {
                    return;
                }
            }
            priceDialog = new ArabicAlignDialog(ownerActivity, R.layout.dialog_edit_price, 0);
            priceDialog.setTitle(item.unitName);
            int rowLevel = item.level;
            String levelSuffix;
            // Level 0 uses the plain column names, and a higher level adds level + 1. Example:
            // level 1 selects Wholesale2 as Wholesale.
            if (rowLevel > 0) {
                levelSuffix = Integer.toString(rowLevel + 1);
            } else {
                levelSuffix = "";
            }
            String[] priceSuffixes = new String[] {"Wholesale", "WholesaleHalf", "Distributor", "Export", "Mafraq", "Consumer", "Last", "Offer"};
            String sql = "";
            sql += " select ";
            for (int i = 0; i < priceSuffixes.length; ++i) {
                if (i > 0) {
                    sql += ", ";
                }
                sql += priceSuffixes[i] + levelSuffix + " as " + priceSuffixes[i];
            }
            // When no Materials row matches, every price stays 0, and only the consumer and cancel
            // buttons are shown.
            sql += " from Materials where GUID = '" + item.barcode + "' ";
            ArbDbCursor cursor = null;
            double wholesale = 0, wholesaleHalf = 0, distributor = 0, export = 0, mafraq = 0, consumer = 0, offer = 0, last = 0, avg = 0, mid = 0, midSpecial = 0, maximum = 0;
            try {
                cursor = AppHelper.getDb().rawQuery(sql);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    wholesale = PosAppHelper.canView("priceWholesale") ? cursor.getDouble("Wholesale") : 0;
                    wholesaleHalf = PosAppHelper.canView("priceWholesaleHalf") ? cursor.getDouble("WholesaleHalf") : 0;
                    distributor = PosAppHelper.canView("priceDistributor") ? cursor.getDouble("Distributor") : 0;
                    export = PosAppHelper.canView("priceExport") ? cursor.getDouble("Export") : 0;
                    mafraq = PosAppHelper.canView("priceMafraq") ? cursor.getDouble("Mafraq") : 0;
                    consumer = PosAppHelper.canView("priceConsumer") ? cursor.getDouble("Consumer") : 0;
                    offer = PosAppHelper.canView("priceOffer") ? cursor.getDouble("Offer") : 0;
                    if (PosAppHelper.canView("priceCostLastPurchase")) {
                        // Purchase-based costs are per base unit, so each is multiplied by the
                        // row's conversionRate. Example: 4 × factor 6 = 24.
                        last = MaterialPrices.lastPurchasePrice(item.barcode, false, true, "");
                        last = item.conversionRate * last;
                    }
                    if (PosAppHelper.canView("priceCostAveragePurchase")) {
                        avg = MaterialPrices.averageCostFromBills(item.barcode, false, true, "", "");
                        avg = item.conversionRate * avg;
                    }
                    if (PosAppHelper.canView("priceCostMiddle")) {
                        mid = MaterialPrices.averagePurchasePrice(item.barcode, false, true, "", "");
                        mid = item.conversionRate * mid;
                    }
                    if (PosAppHelper.canView("priceCostMaximum")) {
                        maximum = MaterialPrices.highestPurchasePrice(item.barcode, false, true, "", "");
                        maximum = item.conversionRate * maximum;
                    }
                    if (PosAppHelper.canView("priceCostLastDeductionsAdditions")) {
                        midSpecial = MaterialPrices.lastPurchaseValue(item.barcode, false, true, "");
                        midSpecial = item.conversionRate * midSpecial;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            Button btn = (Button) priceDialog.findViewById(R.id.buttonWholesale);
            btn.setTag(Double.valueOf(wholesale));
            btn.setText(AppHelper.getString(R.string.wholesale) + ": " + PosAppHelper.formatAmountWithSettings(wholesale, false));
            btn.setOnClickListener(new PriceButtonListener());
            if (wholesale == 0) {
                btn.setVisibility(View.GONE);
            }
            btn = (Button) priceDialog.findViewById(R.id.buttonWholesaleHalf);
            btn.setTag(Double.valueOf(wholesaleHalf));
            btn.setText(AppHelper.getString(R.string.wholesale_half) + ": " + PosAppHelper.formatAmountWithSettings(wholesaleHalf, false));
            btn.setOnClickListener(new PriceButtonListener());
            if (wholesaleHalf == 0) {
                btn.setVisibility(View.GONE);
            }
            btn = (Button) priceDialog.findViewById(R.id.buttonDistributor);
            btn.setTag(Double.valueOf(distributor));
            btn.setText(AppHelper.getString(R.string.distributor) + ": " + PosAppHelper.formatAmountWithSettings(distributor, false));
            btn.setOnClickListener(new PriceButtonListener());
            if (distributor == 0) {
                btn.setVisibility(View.GONE);
            }
            btn = (Button) priceDialog.findViewById(R.id.buttonExport);
            btn.setTag(Double.valueOf(export));
            btn.setText(AppHelper.getString(R.string.export) + ": " + PosAppHelper.formatAmountWithSettings(export, false));
            btn.setOnClickListener(new PriceButtonListener());
            if (export == 0) {
                btn.setVisibility(View.GONE);
            }
            btn = (Button) priceDialog.findViewById(R.id.buttonMafraq);
            btn.setTag(Double.valueOf(mafraq));
            btn.setText(AppHelper.getString(R.string.mafraq) + ": " + PosAppHelper.formatAmountWithSettings(mafraq, false));
            btn.setOnClickListener(new PriceButtonListener());
            if (mafraq == 0) {
                btn.setVisibility(View.GONE);
            }
            btn = (Button) priceDialog.findViewById(R.id.buttonOffer);
            btn.setTag(Double.valueOf(offer));
            btn.setText(AppHelper.getString(R.string.offer) + ": " + PosAppHelper.formatAmountWithSettings(offer, false));
            btn.setOnClickListener(new PriceButtonListener());
            if (offer == 0) {
                btn.setVisibility(View.GONE);
            }
            // Unlike the others, the consumer button has no zero check and is always shown. Its
            // amount is formatted with true instead of false.
            btn = (Button) priceDialog.findViewById(R.id.buttonConsumer);
            btn.setTag(Double.valueOf(consumer));
            btn.setText(AppHelper.getString(R.string.consumer) + ": " + PosAppHelper.formatAmountWithSettings(consumer, true));
            btn.setOnClickListener(new PriceButtonListener());
            btn = (Button) priceDialog.findViewById(R.id.buttonLast);
            btn.setTag(Double.valueOf(last));
            btn.setText(AppHelper.getString(R.string.the_last) + ": " + PosAppHelper.formatAmountWithSettings(last, false));
            btn.setOnClickListener(new PriceButtonListener());
            if (last == 0) {
                btn.setVisibility(View.GONE);
            }
            btn = (Button) priceDialog.findViewById(R.id.buttonAvg);
            btn.setTag(Double.valueOf(avg));
            btn.setText(AppHelper.getString(R.string.average_purchase) + ": " + PosAppHelper.formatAmountWithSettings(avg, false));
            btn.setOnClickListener(new PriceButtonListener());
            if (avg == 0) {
                btn.setVisibility(View.GONE);
            }
            btn = (Button) priceDialog.findViewById(R.id.buttonMiddle);
            btn.setTag(Double.valueOf(mid));
            btn.setText(AppHelper.getString(R.string.middle) + ": " + PosAppHelper.formatAmountWithSettings(mid, false));
            btn.setOnClickListener(new PriceButtonListener());
            if (mid == 0) {
                btn.setVisibility(View.GONE);
            }
            btn = (Button) priceDialog.findViewById(R.id.buttonLastDE);
            btn.setTag(Double.valueOf(midSpecial));
            btn.setText(AppHelper.getString(R.string.last_deductions_additions) + ": " + PosAppHelper.formatAmountWithSettings(midSpecial, false));
            btn.setOnClickListener(new PriceButtonListener());
            // Also hidden when it equals the last-purchase value, so the same figure is not
            // offered twice.
            if (midSpecial == 0 || midSpecial == last) {
                btn.setVisibility(View.GONE);
            }
            btn = (Button) priceDialog.findViewById(R.id.buttonMax);
            btn.setTag(Double.valueOf(maximum));
            btn.setText(AppHelper.getString(R.string.maximum) + ": " + PosAppHelper.formatAmountWithSettings(maximum, false));
            btn.setOnClickListener(new PriceButtonListener());
            if (maximum == 0) {
                btn.setVisibility(View.GONE);
            }
            btn = (Button) priceDialog.findViewById(R.id.buttonCancel);
            // -1 tells PriceButtonListener to close without changing the row.
            btn.setTag(Double.valueOf(-1));
            btn.setOnClickListener(new PriceButtonListener());
            priceDialog.setCanceledOnTouchOutside(true);
            priceDialog.show();
        } catch (Exception exception) {
            ArbGlobal.addError("Acc483", exception);
        }
    }
}
