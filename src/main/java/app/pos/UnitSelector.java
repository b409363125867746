/*
 * Shows a dialog with up to five unit buttons for one material. A tap either adds the material to
 * the sales bill in that unit or switches an existing bill line to it. showUnitDialog tags each
 * button with a StockLine holding the material GUID, the unit level, the unit label and the target
 * line index, and the listener chosen from that index reads the tag back. Both listeners query the
 * Materials row for factors, barcodes and the five prices of the screen's price column, then pick
 * the values for the tapped level. The dialog and salesScreen fields are shared with the
 * listeners, so showUnitDialog must run before any tap.
 */
package app.pos;

import acc.app.accapp.PosBillActivity;
import acc.app.accapp.PosMenu;

import android.view.View;
import android.widget.Button;

import app.core.ArabicAlignDialog;
import app.core.AppHelper;
import app.core.BillSettings;
import app.core.MaterialPrices;
import app.core.SettingsStore;
import app.core.StockLine;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class UnitSelector {
    /**
     * Kept between calls so a second call can see whether the earlier dialog is still showing; the
     * listeners also dismiss it once their work succeeds.
     */
    public ArabicAlignDialog dialog;
    public PosBillActivity salesScreen;
    /**
     * Quantity passed for every line the add listener creates; nothing in this class changes it,
     * so each added line gets 1 unless a caller sets it.
     */
    public double quantity = 1;

    // A lineIndex of -1 adds a new line; any other value changes the unit of that bill line.
    public final void showUnitDialog(final PosBillActivity salesScreen, final PosMenu menu, final String materialGuid, final String materialUnit, final String unit0, final String unit1, final String unit2, final String unit3, final String unit4, final int activeUnit, final int lineIndex) {
        try {
            // Set before the showing check, so even a call that builds no dialog points the open
            // dialog's listeners at this screen.
            this.salesScreen = salesScreen;

            // While a dialog is still showing, the call does nothing more, which keeps a second
            // tap from stacking dialogs. A dismissed or never-built dialog is rebuilt from
            // scratch.
            if (dialog == null || !dialog.isShowing()) {
                // With a menu, the dialog is built on the menu instead of the sales screen.
                if (menu != null) {
                    dialog = new ArabicAlignDialog(menu, R.layout.option_unity, 0);
                } else {
                    dialog = new ArabicAlignDialog(salesScreen, R.layout.option_unity, 0);
                }
                dialog.setTitle(materialUnit);

                // A null label throws here. The error is logged and the dialog, already stored in
                // the field, is never shown, so the next call rebuilds it.
                if (!unit0.equals("")) {
                    StockLine stockLine = new StockLine();
                    stockLine.materialGuid = materialGuid;
                    stockLine.level = 0;
                    stockLine.warehouseName = unit0;
                    // The tag carries everything the listener needs. The unit label is stored in
                    // warehouseName, and the line index is stored so the edit listener knows which
                    // bill line to change.
                    stockLine.lineNumber = lineIndex;

                    Button btnUnit0 = dialog.findViewById(R.id.butUnit1);
                    btnUnit0.setText(unit0);
                    btnUnit0.setTag(stockLine);
                    // The listener type is picked per button from lineIndex, so all buttons in one
                    // dialog either add or edit.
                    btnUnit0.setOnClickListener(lineIndex == -1 ? new AddUnitClickListener() : new EditUnitClickListener());
                    // Only the button whose level equals activeUnit gets the highlight colour. An
                    // activeUnit outside 0–4 leaves every button plain.
                    if (activeUnit == 0) {
                        btnUnit0.setBackgroundColor(0xFF009FE3);
                    }
                } else {
                    // An empty label hides the whole row for that unit rather than leaving a blank
                    // button. Unit 0 maps to the views numbered 1, unit 1 to those numbered 2, and
                    // so on.
                    dialog.findViewById(R.id.layoutUnit1).setVisibility(View.GONE);
                }

                if (!unit1.equals("")) {
                    StockLine stockLine = new StockLine();
                    stockLine.materialGuid = materialGuid;
                    stockLine.level = 1;
                    stockLine.warehouseName = unit1;
                    stockLine.lineNumber = lineIndex;

                    Button btnUnit1 = dialog.findViewById(R.id.butUnit2);
                    btnUnit1.setText(unit1);
                    btnUnit1.setTag(stockLine);
                    btnUnit1.setOnClickListener(lineIndex == -1 ? new AddUnitClickListener() : new EditUnitClickListener());
                    if (activeUnit == 1) {
                        btnUnit1.setBackgroundColor(0xFF009FE3);
                    }
                } else {
                    dialog.findViewById(R.id.layoutUnit2).setVisibility(View.GONE);
                }

                if (!unit2.equals("")) {
                    StockLine stockLine = new StockLine();
                    stockLine.materialGuid = materialGuid;
                    stockLine.level = 2;
                    stockLine.warehouseName = unit2;
                    stockLine.lineNumber = lineIndex;

                    Button btnUnit2 = dialog.findViewById(R.id.butUnit3);
                    btnUnit2.setText(unit2);
                    btnUnit2.setTag(stockLine);
                    btnUnit2.setOnClickListener(lineIndex == -1 ? new AddUnitClickListener() : new EditUnitClickListener());
                    if (activeUnit == 2) {
                        btnUnit2.setBackgroundColor(0xFF009FE3);
                    }
                } else {
                    dialog.findViewById(R.id.layoutUnit3).setVisibility(View.GONE);
                }

                if (!unit3.equals("")) {
                    StockLine stockLine = new StockLine();
                    stockLine.materialGuid = materialGuid;
                    stockLine.level = 3;
                    stockLine.warehouseName = unit3;
                    stockLine.lineNumber = lineIndex;

                    Button btnUnit3 = dialog.findViewById(R.id.butUnit4);
                    btnUnit3.setText(unit3);
                    btnUnit3.setTag(stockLine);
                    btnUnit3.setOnClickListener(lineIndex == -1 ? new AddUnitClickListener() : new EditUnitClickListener());
                    if (activeUnit == 3) {
                        btnUnit3.setBackgroundColor(0xFF009FE3);
                    }
                } else {
                    dialog.findViewById(R.id.layoutUnit4).setVisibility(View.GONE);
                }

                if (!unit4.equals("")) {
                    StockLine stockLine = new StockLine();
                    stockLine.materialGuid = materialGuid;
                    stockLine.level = 4;
                    stockLine.warehouseName = unit4;
                    stockLine.lineNumber = lineIndex;

                    Button btnUnit4 = dialog.findViewById(R.id.butUnit5);
                    btnUnit4.setText(unit4);
                    btnUnit4.setTag(stockLine);
                    btnUnit4.setOnClickListener(lineIndex == -1 ? new AddUnitClickListener() : new EditUnitClickListener());
                    if (activeUnit == 4) {
                        btnUnit4.setBackgroundColor(0xFF009FE3);
                    }
                } else {
                    dialog.findViewById(R.id.layoutUnit5).setVisibility(View.GONE);
                }
                // Touching outside closes the dialog without a listener running, so the bill stays
                // as it was.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        } catch (Exception err) {
            ArbGlobal.addError("Acc728", err);
        }
    }

    public final class AddUnitClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                // The tag set in showUnitDialog; a view without a StockLine tag throws here and
                // the error is logged.
                StockLine stockLine = (StockLine) v.getTag();
                String materialGuid = stockLine.materialGuid;
                int unitIndex = stockLine.level;
                String warehouseName = stockLine.warehouseName;
                String locationName = stockLine.locationName;
                // Price columns are built from the screen's base price column name plus the suffix
                // 2 to 5, aliased to Price1–Price5 so the reads below do not depend on which
                // column is active.
                String qry = " select Unit2Fact, Unit3Fact, Unit4Fact, Unit5Fact, Barcode, Barcode2, Barcode3, Barcode4, Barcode5, " + salesScreen.getPriceColumn() + " as Price1, " + salesScreen.getPriceColumn() + "2 as Price2, " + salesScreen.getPriceColumn() + "3 as Price3, " + salesScreen.getPriceColumn() + "4 as Price4, " + salesScreen.getPriceColumn() + "5 as Price5 ";

                qry += " from Materials  where GUID = '" + materialGuid + "' ";

                ArbDbCursor cursor = null;
                String barcode = "";
                String barcode2 = "";
                String barcode3 = "";
                String barcode4 = "";
                String barcode5 = "";
                double unit2Fact = 0;
                double unit3Fact = 0;
                double unit4Fact = 0;
                double unit5Fact = 0;
                double price1 = 0;
                double price2 = 0;
                double price3 = 0;
                double price4 = 0;
                double price5 = 0;
                double price = 0;
                try {
                    try {
                        cursor = AppHelper.getDatabase().rawQuery(qry);
                        cursor.moveToFirst();
                        // When no row matches the GUID, every factor and price stays 0 and every
                        // barcode stays empty, and the line is still added with those values.
                        if (!cursor.isAfterLast()) {
                            unit2Fact = cursor.getDouble("Unit2Fact");
                            unit3Fact = cursor.getDouble("Unit3Fact");
                            unit4Fact = cursor.getDouble("Unit4Fact");
                            unit5Fact = cursor.getDouble("Unit5Fact");
                            price1 = cursor.getDouble("Price1");
                            price2 = cursor.getDouble("Price2");
                            price3 = cursor.getDouble("Price3");
                            price4 = cursor.getDouble("Price4");
                            price5 = cursor.getDouble("Price5");
                            barcode = cursor.getStr("Barcode");
                            barcode2 = cursor.getStr("Barcode2");
                            barcode3 = cursor.getStr("Barcode3");
                            barcode4 = cursor.getStr("Barcode4");
                            barcode5 = cursor.getStr("Barcode5");
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } catch (Exception err) {
                    // A failed query is only logged; the method goes on with the zero defaults, so
                    // a line is added even then.
                    ArbGlobal.addError("Acc024", err);
                }

                // Reuses unit2Fact as the factor for the chosen level. Level 1 keeps the value
                // read from Unit2Fact, level 0 is fixed at 1, and levels 2–4 copy their own factor
                // in. Example: level 2 with Unit3Fact 12 and Price3 30 gives price 30, Barcode3
                // and factor 12.
                int unitLevel = stockLine.level;
                if (unitLevel == 0) {
                    price = price1;
                    // Level 0 keeps the Barcode column already in barcode, so only the factor and
                    // price are set.
                    unit2Fact = 1;
                } else if (unitLevel == 1) {
                    price = price2;
                    barcode = barcode2;
                } else if (unitLevel == 2) {
                    price = price3;
                    barcode = barcode3;
                    unit2Fact = unit3Fact;
                } else if (unitLevel == 3) {
                    price = price4;
                    barcode = barcode4;
                    unit2Fact = unit4Fact;
                } else if (unitLevel == 4) {
                    price = price5;
                    barcode = barcode5;
                    unit2Fact = unit5Fact;
                } else {
                    // Any level outside 0–4 uses the tag's locationName as barcode with price 1
                    // and factor 1.
                    barcode = locationName;
                    price = 1;
                    unit2Fact = 1;
                }

                // Branch pricing applies only when the setting is on and the current user's
                // company GUID is not the all-zero value. It is given the screen's price index,
                // the unit level and the price chosen above.
                if (SettingsStore.useBranchPrices && !PosAppHelper.currentUser.companyGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    price = MaterialPrices.getBranchPrice(materialGuid, salesScreen.getPriceIndex(), stockLine.level, price);
                }

                // unitIndex and warehouseName come straight from the tag, so the new line records
                // the tapped level and its unit label.
                salesScreen.addMaterialToBillSimple(materialGuid, quantity, price, unitIndex, warehouseName, barcode, unit2Fact, "", "", false);

                // Dismissed only after the add succeeds; an exception above leaves the dialog open
                // for another try.
                dialog.dismiss();
            } catch (Exception err) {
                ArbGlobal.addError("Acc1163", err);
            }
        }
    }

    /**
     * Changes an existing bill line to the tapped unit instead of adding one. The query also reads
     * the unit names, because the line stores the name and barcode read from the database, not the
     * tag's label.
     */
    public final class EditUnitClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                StockLine stockLine = (StockLine) v.getTag();
                String materialGuid = stockLine.materialGuid;
                String warehouseName = stockLine.warehouseName;
                String locationName = stockLine.locationName;
                String qry = " select Unity, Unit2, Unit3, Unit4, Unit5, Unit2Fact, Unit3Fact, Unit4Fact, Unit5Fact, Barcode, Barcode2, Barcode3, Barcode4, Barcode5, " + salesScreen.getPriceColumn() + " as Price1, " + salesScreen.getPriceColumn() + "2 as Price2, " + salesScreen.getPriceColumn() + "3 as Price3, " + salesScreen.getPriceColumn() + "4 as Price4, " + salesScreen.getPriceColumn() + "5 as Price5 ";

                qry += " from Materials  where GUID = '" + materialGuid + "' ";

                ArbDbCursor cursor = null;
                String unity = "";
                String barcode = "";
                String barcode2 = "";
                String barcode3 = "";
                String barcode4 = "";
                String barcode5 = "";
                String unit2 = "";
                String unit3 = "";
                String unit4 = "";
                String unit5 = "";
                double unit2Fact = 0;
                double unit3Fact = 0;
                double unit4Fact = 0;
                double unit5Fact = 0;
                double price1 = 0;
                double price2 = 0;
                double price3 = 0;
                double price4 = 0;
                double price5 = 0;
                double price = 0;
                try {
                    try {
                        cursor = AppHelper.getDatabase().rawQuery(qry);
                        cursor.moveToFirst();
                        // With no matching row, the line is rewritten with empty names and
                        // barcodes and a zero price.
                        if (!cursor.isAfterLast()) {
                            unit2Fact = cursor.getDouble("Unit2Fact");
                            unit3Fact = cursor.getDouble("Unit3Fact");
                            unit4Fact = cursor.getDouble("Unit4Fact");
                            unit5Fact = cursor.getDouble("Unit5Fact");
                            price1 = cursor.getDouble("Price1");
                            price2 = cursor.getDouble("Price2");
                            price3 = cursor.getDouble("Price3");
                            price4 = cursor.getDouble("Price4");
                            price5 = cursor.getDouble("Price5");
                            barcode = cursor.getStr("Barcode");
                            barcode2 = cursor.getStr("Barcode2");
                            barcode3 = cursor.getStr("Barcode3");
                            barcode4 = cursor.getStr("Barcode4");
                            barcode5 = cursor.getStr("Barcode5");
                            unity = cursor.getStr("Unity");
                            unit2 = cursor.getStr("Unit2");
                            unit3 = cursor.getStr("Unit3");
                            unit4 = cursor.getStr("Unit4");
                            unit5 = cursor.getStr("Unit5");
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } catch (Exception err) {
                    ArbGlobal.addError("Acc024", err);
                }

                // Same level-to-factor mapping as the add listener. Here the chosen barcode goes
                // to locationName and the unit name to warehouseName. Example: level 1 with Unit2
                // "box", Barcode2 "B2" and Price2 15 gives those two strings, price 15 and factor
                // Unit2Fact.
                int unitLevel = stockLine.level;
                if (unitLevel == 0) {
                    price = price1;
                    locationName = barcode;
                    warehouseName = unity;
                    unit2Fact = 1;
                } else if (unitLevel == 1) {
                    price = price2;
                    locationName = barcode2;
                    warehouseName = unit2;
                } else if (unitLevel == 2) {
                    price = price3;
                    locationName = barcode3;
                    warehouseName = unit3;
                    unit2Fact = unit3Fact;
                } else if (unitLevel == 3) {
                    price = price4;
                    locationName = barcode4;
                    warehouseName = unit4;
                    unit2Fact = unit4Fact;
                } else if (unitLevel == 4) {
                    price = price5;
                    locationName = barcode5;
                    warehouseName = unit5;
                    unit2Fact = unit5Fact;
                } else {
                    // A level outside 0–4 keeps the tag's own warehouseName and locationName, with
                    // price 1 and factor 1.
                    price = 1;
                    unit2Fact = 1;
                }

                if (SettingsStore.useBranchPrices && !PosAppHelper.currentUser.companyGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    price = MaterialPrices.getBranchPrice(materialGuid, salesScreen.getPriceIndex(), stockLine.level, price);
                }

                // The line number must index into itemsAdapter.items. An out-of-range index throws,
                // the error is logged, and the dialog stays open.
                int lineIndex = stockLine.lineNumber;
                // Only level, conversion rate, unit name, barcode and the price-derived value are
                // rewritten on the line; its other fields stay as they were.
                salesScreen.itemsAdapter.items[lineIndex].level = stockLine.level;
                salesScreen.itemsAdapter.items[lineIndex].conversionRate = unit2Fact;
                salesScreen.itemsAdapter.items[lineIndex].warehouseName = warehouseName;
                salesScreen.itemsAdapter.items[lineIndex].locationName = locationName;
                // The price is divided by the screen's default factor. A zero factor gives
                // infinity or NaN in double arithmetic instead of an exception.
                salesScreen.itemsAdapter.items[lineIndex].minQuantity = price / salesScreen.getDefaultFactor();

                StockLine item = salesScreen.itemsAdapter.items[lineIndex];
                BillSettings settings = salesScreen.settings;
                // Called after the unit fields are written, so it runs on the updated line, using
                // the bill's VAT settings.
                item.applyDefaultAmount(settings.isCalVat, settings.isReadOnlyVat);
                // Totals are refreshed after the line changes, so the bill sums include the new
                // unit's values.
                salesScreen.itemsAdapter.refreshTotals();

                // Reached only when every step above succeeded; otherwise the error is logged and
                // the dialog stays open.
                dialog.dismiss();
            } catch (Exception err) {
                ArbGlobal.addError("Acc1162", err);
            }
        }
    }
}
