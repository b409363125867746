/*
 * Keeps the rows of one point-of-sale order in the inherited items array and shows them in a
 * ListView. It loads the rows from the PosItems table, joined with Materials, two store tables and
 * Taxes. It draws each row in getView and writes the rows back through saveItems or
 * insertNewItems. configure must run first: it copies the bill settings into the visibility and
 * behaviour flags and then calls loadItems. Edits act on selectedIndex, are gated by canEdit, and
 * end in refreshTotals, which redraws on the UI thread. Removed rows stay in the array; their row
 * GUIDs sit in the inherited guids list, and the save, total and validate loops skip them through
 * indexOfGuid.
 */
package app.pos;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Q_Link.smartpos.R;

import acc.app.accapp.SettingsActivity;
import app.core.AppHelper;
import app.core.BillSettings;
import app.core.SettingsStore;
import app.core.StockLine;
import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import java.sql.SQLException;

/**
 * The items, itemCount, rowCount, selectedIndex, guids, lastItemIndex and the *Visible flags read
 * here are not declared in this class, so they come from ItemsAdapter. In this adapter minQuantity
 * holds the unit price, barcode the material GUID, materialGuid the row GUID, status the row
 * number and unitRatio the NumberOrder. Money values are divided by posMenu.getDefaultFactor()
 * when read from the database and multiplied by it when written back.
 */
public final class PosItemsAdapter extends ItemsAdapter {
    /**
     * Every SELECT, INSERT and DELETE built in this class reads this field for its table name, so
     * changing it moves loading, saving and deleting to another table together.
     */
    public String tableName = "PosItems";
    /**
     * Passed straight to LayoutInflater.inflate in getView, so it must be a layout resource id
     * that contains all the row view ids looked up there; configure overwrites it.
     */
    public int rowLayoutId = 0; // layout index
    /**
     * When false, getView attaches a click listener to every cell layout (name, quantity, price,
     * and so on). When true, only the remove area and the extended plus and minus images get
     * listeners.
     */
    public boolean editable = false;
    /**
     * Decides whether the action images of editable rows are shown or removed from the layout. For
     * printed rows it decides between INVISIBLE and GONE. configure forces it to false when
     * PosAppHelper.appType is 9.
     */
    public boolean showDetails = true;
    /**
     * When false, getView sets the total cell of every bound row to GONE; configure clears it
     * together with showDetails for appType 9.
     */
    public boolean showTotal = true;
    /**
     * Set by configure. It decides whether the plus and minus images are looked up, whether the
     * extended detail layouts are shown per value, and which texts the holder colours.
     */
    public boolean extendedView = false;
    /**
     * Read only in getView: together with extendedView, it hides the plus, minus and remove images
     * of every bound row.
     */
    public boolean hideButtons = false;
    /**
     * Lets decrementSelected bring a quantity down to exactly zero; configure copies it from
     * settings.isAllowCancel.
     */
    public boolean allowZeroQty = true;
    public boolean showBarcode = false;
    public boolean showSize = false;
    public boolean showColor = false;
    /**
     * Copied from settings.type in configure. Besides flipping negative loaded quantities, a value
     * of 1 makes saveItems pass a positive stock change to AppHelper.updateStock; any other value
     * passes a negative one.
     */
    public int sign = 0;// if sign == 1, quantities are kept positive and added to stock
    /**
     * The hosting screen: it supplies the money factor, the default store GUID used in the stock
     * joins, the UI thread for refreshTotals and the callbacks fired by the click listeners.
     * Several listeners return early when it is null.
     */
    public PosMenuBase posMenu;
    /**
     * loadItems sets it to one more than the highest NumberOrder read, for example orders 1 and 2
     * give 3. Rows appended after loading get this value, which makes canEdit accept them and
     * getView colour them as the current order.
     */
    public int maxNumber = 1;// highest number order, its rows stay editable

    // views
    public final class ItemViewHolder {
        /**
         * The area around the remove image; it gets its own RemoveClickListener, so a tap anywhere
         * in it toggles removal. setRowBackground paints it too.
         */
        public LinearLayout linearRemoveLayout;

        /**
         * Cell containers that getView uses as click targets when editable is false, and whose
         * visibility it switches from the settings flags and, in extended view, from the row
         * values.
         */
        public LinearLayout nameLayout;
        public LinearLayout qtyLayout;
        public LinearLayout priceLayout;
        public LinearLayout totalLayout;
        public LinearLayout unityLayout;
        public LinearLayout barcodeLayout;
        public LinearLayout sizeLayout;
        public LinearLayout colorLayout;
        public LinearLayout notesLayout;
        public LinearLayout vatLayout;
        public LinearLayout vatCelsiusLayout;
        public LinearLayout discLayout;
        public LinearLayout discCelsiusLayout;
        public LinearLayout extraLayout;
        public LinearLayout extraCelsiusLayout;
        public LinearLayout bonusQtyLayout;

        /**
         * Text views filled from the row on every bind; checkView is called on each one when the
         * row is first inflated.
         */
        public TextView numberText;
        public TextView nameText;
        public TextView qtyText;
        public TextView priceText;
        public TextView totalText;
        public TextView unityText;
        public TextView barcodeText;
        public TextView sizeText;
        public TextView colorText;
        public TextView notesText;
        public TextView vatText;
        public TextView vatCelsiusText;
        public TextView discText;
        public TextView discCelsiusText;
        public TextView extraText;
        public TextView extraCelsiusText;
        public TextView bonusQtyText;

        /**
         * decreasedImage and plusImage are looked up only when extendedView is true, so in the
         * other layouts they stay null; every use of them is guarded by extendedView.
         */
        public ImageView decreasedImage;
        public ImageView plusImage;
        public ImageView removeImage;

        /**
         * Paints one colour behind the whole row: red for removed rows, selectedRowColor for the
         * selected row, otherwise one of two alternating colours. The quantity, price and total
         * texts are skipped in extended view, and the images are never painted.
         */
        public final void setRowBackground(int color) {
            this.linearRemoveLayout.setBackgroundColor(color);
            this.numberText.setBackgroundColor(color);
            this.nameText.setBackgroundColor(color);
            if (!extendedView) {
                this.qtyText.setBackgroundColor(color);
                this.priceText.setBackgroundColor(color);
                this.totalText.setBackgroundColor(color);
            }
            this.unityText.setBackgroundColor(color);
            this.barcodeText.setBackgroundColor(color);
            this.sizeText.setBackgroundColor(color);
            this.colorText.setBackgroundColor(color);
            this.notesText.setBackgroundColor(color);
            this.vatText.setBackgroundColor(color);
            this.vatCelsiusText.setBackgroundColor(color);
            this.discText.setBackgroundColor(color);
            this.discCelsiusText.setBackgroundColor(color);
            this.extraText.setBackgroundColor(color);
            this.extraCelsiusText.setBackgroundColor(color);
            this.bonusQtyText.setBackgroundColor(color);
        }

        /**
         * The plus and minus images are touched only in extended view because only then are they
         * looked up. The remove image follows the given visibility in every layout.
         */
        public final void setActionsVisibility(int visibility) {
            if (extendedView) {
                this.decreasedImage.setVisibility(visibility);
                this.plusImage.setVisibility(visibility);
            }
            this.removeImage.setVisibility(visibility);
        }

        /**
         * Mirrors setRowBackground for text colour, with the same extended-view exception for the
         * quantity, price and total texts; getView calls it to mark new, printed, other and posted
         * rows.
         */
        public final void setTextColor(int color) {
            this.numberText.setTextColor(color);
            this.nameText.setTextColor(color);
            if (!extendedView) {
                this.qtyText.setTextColor(color);
                this.priceText.setTextColor(color);
                this.totalText.setTextColor(color);
            }
            this.unityText.setTextColor(color);
            this.barcodeText.setTextColor(color);
            this.sizeText.setTextColor(color);
            this.colorText.setTextColor(color);
            this.notesText.setTextColor(color);
            this.vatText.setTextColor(color);
            this.vatCelsiusText.setTextColor(color);
            this.discText.setTextColor(color);
            this.discCelsiusText.setTextColor(color);
            this.extraText.setTextColor(color);
            this.extraCelsiusText.setTextColor(color);
            this.bonusQtyText.setTextColor(color);
        }
    }

    // ctor.
    public PosItemsAdapter(PosMenuBase posMenu, ListView listView) {
        // Binds the adapter to the list and host screen; the rows themselves stay empty until
        // configure or loadItems runs.
        this.listView = listView;
        this.posMenu = posMenu;
        host = posMenu;
        // Colour for rows of the current order whose quantity fails the stock check in getView;
        // read once from the main activity's resources.
        textColor = AppHolder.mainActivity.getResources().getColor(R.color.arb_db_mat_negative);
        try {
            // Item clicks on the list go to ItemSelectListener; a failure here is only logged
            // under its code, and the adapter is still usable through the per-cell listeners.
            this.listView.setOnItemClickListener(new ItemSelectListener(this));
        } catch (Exception e) {
            ArbGlobal.addError("Acc817", e);
        }
    }

    // configure
    public final void configure(StockLine[] items, String parentGuid, int rowLayoutId, String priceColumn, boolean editable, BillSettings settings, boolean extendedView, boolean skipStockCheck) throws SQLException {
        // Reset before loading so that, when loadItems reads no rows from the database, new rows
        // still get order 1 and stay editable.
        maxNumber = 1;
        this.extendedView = extendedView;
        this.editable = editable;
        this.skipStockCheck = skipStockCheck;

        // Price edits need both the bill setting and the allow_price_change permission;
        // PriceClickListener returns early when this is false.
        this.priceEditable = settings.isChangePrice && PosAppHelper.canView("allow_price_change");
        // Only appType 9 changes these two flags here; for other types they keep whatever value
        // they had before configure.
        if (PosAppHelper.appType == 9) {
            this.showDetails = false;
            this.showTotal = false;
        }
        // Clears any old selection. It also restarts the removal list: RemoveClickListener
        // pre-increments lastItemIndex, so the first removed GUID lands in slot 0.
        selectedIndex = -1;
        this.lastItemIndex = -1;
        this.rowLayoutId = rowLayoutId;
        // The visibility flags below are read by getView only when it inflates a new row view and,
        // in extended view, on every bind.
        this.unityEnabled = settings.isUnity;
        this.showBarcode = settings.isBarcode;
        this.showSize = settings.isFieldSize;
        this.showColor = settings.isFieldColor;
        this.notesVisible = settings.isNotes;
        this.vatVisible = settings.isVat;
        this.vatCelsiusVisible = settings.isVatRate;
        this.bonusVisible = settings.isFieldBonusQty;
        this.discVisible = settings.isDiscValue;
        this.discCelsiusVisible = settings.isDiscRate;
        this.extraVisible = settings.isExtraValue;
        this.extraCelsiusVisible = settings.isExtraRate;
        // vatCelsiusMode controls whether loadItems reads the tax columns, and is passed with
        // amountRounding to every applyDefaultAmount call after an edit.
        this.vatCelsiusMode = settings.isCalVat;
        this.amountRounding = settings.isReadOnlyVat;
        // Both flags take settings.isAllowCancel: one lets quantities reach zero, the other is
        // kept for the base adapter.
        this.allowZeroQty = settings.isAllowCancel;
        this.hasCancelAuthority = settings.isAllowCancel;
        this.sign = settings.type;

        this.priceColumn = priceColumn;
        // color
        lastCostIndex = AppHelper.getPrimaryColor();
        // The loadItems call that follows passes 0 as the extra-row count, so the items argument
        // adds no rows. Only the rows stored under parentGuid are read, because createGuid is
        // true.
        selectedRowColor = AppHelper.getSecondaryColor();

        // load items
        loadItems(items, 0, parentGuid, priceColumn, true);
    }

    // load items
    public final void loadItems(StockLine[] newItems, int itemCount2, String parentGuid, String priceColumn, boolean createGuid) throws SQLException {

        // store price column
        this.priceColumn = priceColumn;
        // One index, pre-incremented, runs through the database rows and then the appended
        // newItems, so appended rows always follow loaded or copied ones.
        int itemIndex = -1;
        // When parentGuid equals the all-zero GUID literal, or locked is set, no query runs. The
        // array then holds only the itemCount2 incoming rows, and rowCount and maxNumber keep
        // their previous values.
        if (parentGuid.equals("00000000-0000-0000-0000-000000000000") || locked) {
            // no data
            this.itemCount = itemCount2;
            // A fresh array of the incoming size; the slots are filled by the newItems loop at the
            // end, and are null when newItems is null.
            this.items = new StockLine[itemCount2];
        } else {
            // all data
            int i;
            // With createGuid false, the rowCount rows already held are kept and the incoming rows
            // are added after them. Only the listed fields are carried over, so a field added to
            // StockLine must be added to both copy loops to survive a reload.
            if (!createGuid) {
                // copy old items
                StockLine[] srcItems = new StockLine[this.rowCount];
                for (i = 0; i < this.rowCount; i++) {
                    srcItems[i] = new StockLine();
                    srcItems[i].status = this.items[i].status;
                    srcItems[i].unitRatio = this.items[i].unitRatio;
                    srcItems[i].materialGuid = this.items[i].materialGuid;
                    srcItems[i].barcode = this.items[i].barcode;
                    srcItems[i].unitName = this.items[i].unitName;
                    srcItems[i].quantity = this.items[i].quantity;
                    srcItems[i].conversionRate = this.items[i].conversionRate;
                    srcItems[i].minQuantity = this.items[i].minQuantity;
                    srcItems[i].lotNumber = this.items[i].lotNumber;
                    srcItems[i].groupIndex = this.items[i].groupIndex;
                    srcItems[i].level = this.items[i].level;
                    srcItems[i].warehouseName = this.items[i].warehouseName;
                    srcItems[i].locationName = this.items[i].locationName;
                    srcItems[i].projectName = this.items[i].projectName;
                    srcItems[i].batchNo = this.items[i].batchNo;
                    srcItems[i].reservedQuantity = this.items[i].reservedQuantity;
                    srcItems[i].warehouseGuid = this.items[i].warehouseGuid;
                    srcItems[i].stockMode = this.items[i].stockMode;
                    srcItems[i].unitCost = this.items[i].unitCost;
                    srcItems[i].sign = this.items[i].sign;
                    srcItems[i].amountIn = this.items[i].amountIn;
                    srcItems[i].amountOut = this.items[i].amountOut;
                    srcItems[i].minimumLimit = this.items[i].minimumLimit;
                    srcItems[i].rowIndex = this.items[i].rowIndex;
                    srcItems[i].maxQuantity = this.items[i].maxQuantity;
                    srcItems[i].openingQuantity = this.items[i].openingQuantity;
                    srcItems[i].receivedQuantity = this.items[i].receivedQuantity;
                    srcItems[i].issuedQuantity = this.items[i].issuedQuantity;
                    srcItems[i].orderedQuantity = this.items[i].orderedQuantity;
                    srcItems[i].isPosted = this.items[i].isPosted;
                    srcItems[i].costPrice = this.items[i].costPrice;
                }
                // fill items
                this.itemCount = this.rowCount + itemCount2;
                this.items = new StockLine[this.itemCount];
                // maxNumber is not changed on this path, so appended rows join the order number
                // computed at the last database load.
                for (i = 0; i < this.rowCount; i++) {
                    itemIndex++;
                    this.items[itemIndex] = new StockLine();
                    this.items[itemIndex].status = srcItems[i].status;
                    this.items[itemIndex].unitRatio = srcItems[i].unitRatio;
                    this.items[itemIndex].materialGuid = srcItems[i].materialGuid;
                    this.items[itemIndex].barcode = srcItems[i].barcode;
                    this.items[itemIndex].unitName = srcItems[i].unitName;
                    this.items[itemIndex].quantity = srcItems[i].quantity;
                    this.items[itemIndex].conversionRate = srcItems[i].conversionRate;
                    this.items[itemIndex].minQuantity = srcItems[i].minQuantity;
                    this.items[itemIndex].lotNumber = srcItems[i].lotNumber;
                    this.items[itemIndex].groupIndex = srcItems[i].groupIndex;
                    this.items[itemIndex].level = srcItems[i].level;
                    this.items[itemIndex].warehouseName = srcItems[i].warehouseName;
                    this.items[itemIndex].locationName = srcItems[i].locationName;
                    this.items[itemIndex].projectName = srcItems[i].projectName;
                    this.items[itemIndex].batchNo = srcItems[i].batchNo;
                    this.items[itemIndex].reservedQuantity = srcItems[i].reservedQuantity;
                    this.items[itemIndex].stockMode = srcItems[i].stockMode;
                    this.items[itemIndex].warehouseGuid = srcItems[i].warehouseGuid;
                    this.items[itemIndex].unitCost = srcItems[i].unitCost;
                    this.items[itemIndex].sign = srcItems[i].sign;
                    this.items[itemIndex].amountIn = srcItems[i].amountIn;
                    this.items[itemIndex].amountOut = srcItems[i].amountOut;
                    this.items[itemIndex].rowIndex = srcItems[i].rowIndex;
                    this.items[itemIndex].minimumLimit = srcItems[i].minimumLimit;
                    this.items[itemIndex].maxQuantity = srcItems[i].maxQuantity;
                    this.items[itemIndex].openingQuantity = srcItems[i].openingQuantity;
                    this.items[itemIndex].receivedQuantity = srcItems[i].receivedQuantity;
                    this.items[itemIndex].issuedQuantity = srcItems[i].issuedQuantity;
                    this.items[itemIndex].orderedQuantity = srcItems[i].orderedQuantity;
                    this.items[itemIndex].isPosted = srcItems[i].isPosted;
                    this.items[itemIndex].costPrice = srcItems[i].costPrice;
                } // for
            } else {
                // get new items
                maxNumber = 0;
                // Rows come back ordered by Number then NumberOrder, and that order decides the
                // row numbers assigned in the loop.
                String sortField = "it.Number, it.NumberOrder ";
                // Warehouse adds the quantities of the two store tables for the host's default
                // store, and each defaults to 0 through Coalesce. The three CASE blocks pick the
                // unit name, factor and barcode for Unity 1 to 4, and fall back to the base unit,
                // factor 1 and the base barcode. Taxes values default through Coalesce when no tax
                // row joins.
                String sql = Strings.newBuilder(" select it.Number as Number, it.NumberOrder as NumberOrder, Materials.IncQty ").
                        append(" , Coalesce(StoresInventory.Qty, 0) + Coalesce(StoresPos.Qty, 0) as Warehouse ").
                        append(" , it.Printer, it.VAT, it.VATCelsius, it.IndexOffer, it.GUID as GUID, it.MaterialGUID as MaterialGUID, Materials.").
                        append(AppHelper.getLocalNameColumn()).append(" as MaterialName, it.Price as Price, it.Qty as Qty, it.Notes as Notes ").
                        append(" , it.Unity as UnityID ").
                        append(" ,case it.Unity ").
                        append("   When 1 then Materials.Unit2 ").
                        append("   When 2 then Materials.Unit3 ").
                        append("   When 3 then Materials.Unit4 ").
                        append("   When 4 then Materials.Unit5 ").
                        append("   else Materials.Unity ").
                        append(" end as UnityName ").
                        append(" ,case it.Unity ").
                        append("   When 1 then Materials.Unit2Fact ").
                        append("   When 2 then Materials.Unit3Fact ").
                        append("   When 3 then Materials.Unit4Fact ").
                        append("   When 4 then Materials.Unit5Fact ").
                        append("   else 1 ").
                        append(" end as Fact ").
                        append(" ,case it.Unity ").
                        append("   When 1 then Materials.Barcode2 ").
                        append("   When 2 then Materials.Barcode3 ").
                        append("   When 3 then Materials.Barcode4 ").
                        append("   When 4 then Materials.Barcode5 ").
                        append("   else Materials.Barcode ").
                        append(" end as Barcode ").
                        append(" , Coalesce(Taxes.GUID, '").append("00000000-0000-0000-0000-000000000000").append("') as TaxGUID ").
                        append(" , Coalesce(Taxes.").append(AppHelper.getLocalNameColumn()).append(", '') as TaxName ").
                        append(" , Coalesce(Taxes.Price, 0) as TaxPrice ").
                        append(" , Coalesce(Taxes.Type, 0) as TaxType ").
                        append(" , it.Disc, it.DiscCelsius, it.Extra, it.ExtraCelsius, it.BonusQty ").
                        append(" , it.VatGUID, Materials.Type as MatType, it.Size as SizeItems, it.Color as ColorItems ").
                        append(" from ").append(tableName).append(" as it ").
                        append(" inner join Materials on Materials.GUID = it.MaterialGUID ").
                        append(" left join StoresInventory on StoresInventory.MaterialGUID = Materials.GUID and (StoresInventory.StoreGUID = '").append(posMenu.getDefaultGuid()).append("') ").
                        append(" left join StoresPos on StoresPos.MaterialGUID = Materials.GUID and (StoresPos.StoreGUID = '").append(posMenu.getDefaultGuid()).append("') ").
                        append(" left join Taxes on Taxes.GUID = TaxGUID ").
                        append(" where it.ParentGUID = '").append(parentGuid).append("' ").
                        append(" order by ").
                        append(sortField).toString();

                // get items from database
                ArbDbCursor cursor = null;
                try {
                    // The cursor is opened inside try so the finally block closes it even when a
                    // read throws; SQLException then propagates to the caller.
                    cursor = AppHelper.getDb().rawQuery(sql);
                    // init array
                    rowCount = cursor.getCountRow();
                    itemCount = rowCount + itemCount2;
                    items = new StockLine[itemCount];
                    // fill items
                    cursor.moveToFirst();
                    // Each pass maps one query row onto a StockLine: NumberOrder to unitRatio, row
                    // GUID to materialGuid, MaterialGUID to barcode, the name to unitName, Notes
                    // to lotNumber, Printer to groupIndex, UnityID to level, the unit name to
                    // warehouseName and the barcode to locationName.
                    while (!cursor.isAfterLast()) {
                        // The stored Number is not used: status becomes the position plus one, so
                        // three rows are renumbered 1, 2 and 3 whatever the stored numbers are.
                        itemIndex++;
                        // load data
                        items[itemIndex] = new StockLine();
                        // number
                        items[itemIndex].status = itemIndex + 1;
                        // number order
                        items[itemIndex].unitRatio = cursor.getInt("NumberOrder");
                        // guid
                        items[itemIndex].materialGuid = cursor.getGuid("GUID");
                        // material id
                        items[itemIndex].barcode = cursor.getGuid("MaterialGUID");
                        // material name
                        items[itemIndex].unitName = cursor.getStr("MaterialName");
                        // conversion
                        double conversion = cursor.getDouble("Fact");
                        // A zero factor is treated as 1 so the divisions below stay finite. For
                        // example, a stored Qty of 12 with factor 6 shows as 2 in the row's unit,
                        // and the factor is kept in conversionRate for the way back.
                        if (conversion == 0) {
                            conversion = 1;
                        }
                        // quantity
                        items[itemIndex].quantity = cursor.getDouble("Qty") / conversion;
                        // conversion
                        items[itemIndex].conversionRate = conversion;
                        // price
                        items[itemIndex].minQuantity = (cursor.getDouble("Price")) / posMenu.getDefaultFactor();
                        // notes
                        items[itemIndex].lotNumber = cursor.getStr("Notes");
                        // printer
                        items[itemIndex].groupIndex = cursor.getInt("Printer");
                        // level
                        items[itemIndex].level = cursor.getInt("UnityID");
                        // unit
                        items[itemIndex].warehouseName = cursor.getStr("UnityName");
                        // barcode
                        items[itemIndex].locationName = cursor.getStr("Barcode");
                        // size items
                        items[itemIndex].projectName = cursor.getStr("SizeItems");
                        // color items
                        items[itemIndex].batchNo = cursor.getStr("ColorItems");
                        // increment quantity
                        items[itemIndex].reservedQuantity = cursor.getDouble("IncQty");
                        // With sign 1 the quantities are held as positive values, so -4 is loaded
                        // as 4.
                        if (sign == 1) {
                            // negative quantity is made positive
                            if (items[itemIndex].quantity < 0) {
                                items[itemIndex].quantity = items[itemIndex].quantity * -1;
                            }
                        }// sign
                        // material type
                        items[itemIndex].stockMode = cursor.getInt("MatType");
                        // vat
                        items[itemIndex].amountIn = cursor.getDouble("VAT") / posMenu.getDefaultFactor();
                        // vat celsius
                        items[itemIndex].amountOut = cursor.getDouble("VATCelsius");
                        // offer
                        items[itemIndex].rowIndex = cursor.getInt("IndexOffer");
                        // qty warehouse
                        items[itemIndex].minimumLimit = cursor.getDouble("Warehouse");
                        // disc
                        items[itemIndex].maxQuantity = cursor.getDouble("Disc") / posMenu.getDefaultFactor();
                        // disc celsius
                        items[itemIndex].openingQuantity = cursor.getDouble("DiscCelsius");
                        // extra
                        items[itemIndex].receivedQuantity = cursor.getDouble("Extra") / posMenu.getDefaultFactor();
                        // extra celsius
                        items[itemIndex].issuedQuantity = cursor.getDouble("ExtraCelsius");
                        // bonus
                        items[itemIndex].orderedQuantity = cursor.getDouble("BonusQty") / conversion;
                        // # row
                        if (items[itemIndex].unitRatio > maxNumber) {
                            // Tracks the highest NumberOrder seen; for orders 1, 2, 2 it ends at 2
                            // before the increment after the loop.
                            maxNumber = items[itemIndex].unitRatio;
                        }// number order
                        // lock
                        if (SettingsActivity.isAllowModifyAfterPrinting) {
                            // With this setting on, every loaded row is flagged locked, which
                            // makes getView colour it like the current order; canEdit already
                            // accepts every row under the same setting.
                            items[itemIndex].isLocked = true;
                        }
                        // In this mode unitCost takes the tax rate and sign the tax type, and the
                        // VAT GUID and VAT percent may be filled in from the Taxes join.
                        if (vatCelsiusMode) {
                            // tax price
                            items[itemIndex].unitCost = cursor.getDouble("TaxPrice");
                            // tax type
                            items[itemIndex].sign = cursor.getInt("TaxType");
                            // Local copies of the rate and type used by the percent reconstruction
                            // below.
                            double taxPrice = cursor.getDouble("TaxPrice");
                            int taxSign = cursor.getInt("TaxType");
                            items[itemIndex].warehouseGuid = cursor.getGuid("VatGUID");
                            // tax name is read but not used
                            cursor.getStr("TaxName");
                            // When the row's own VatGUID equals the all-zero GUID literal, the tax
                            // GUID from the Taxes join is used instead.
                            if (items[itemIndex].warehouseGuid.equals("00000000-0000-0000-0000-000000000000")) {
                                items[itemIndex].warehouseGuid = cursor.getGuid("TaxGUID");
                            }// empty guid
                            // tax
                            if (items[itemIndex].amountOut == 0 && taxPrice != 0 && items[itemIndex].amountIn != 0) {
                                items[itemIndex].amountOut = taxPrice;
                                // Tax type 0 makes the percent negative, the same rule applyVat
                                // and clearVat use.
                                if (taxSign == 0) {
                                    items[itemIndex].amountOut = items[itemIndex].amountOut * -1;
                                }// sign
                                // keep the percent only if it gives the stored vat
                                double computedTax = AppHelper.computeTax(items[itemIndex].minQuantity * items[itemIndex].quantity + items[itemIndex].receivedQuantity - items[itemIndex].maxQuantity, items[itemIndex].amountOut);
                                if (!AppHelper.isNearZero((computedTax * 100) - (items[itemIndex].amountIn * 100))) {
                                    items[itemIndex].amountOut = 0;
                                }// zero
                            }// tax
                        }// row with tax
                        // move next
                        cursor.moveToNext();
                    } // while
                    // One past the highest order read, so loaded rows fall below it and rows added
                    // from now on share it.
                    maxNumber++;
                } finally {
                    // Runs on both normal and failing paths, so the cursor never stays open.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }// has items
        // copy items
        if (newItems != null) {
            // The caller's StockLine objects are stored by reference, so setting status, unitRatio
            // and isDeleted here also changes them in the caller's array. newItems needs at least
            // itemCount2 entries.
            for (int i = 0; i < itemCount2; i++) {
                itemIndex++;
                items[itemIndex] = newItems[i];
                items[itemIndex].status = itemIndex + 1;
                items[itemIndex].unitRatio = maxNumber;
                // isDeleted marks a row added since loading: quick-save mode in saveItems inserts
                // only these rows, and getView runs the stock check only on them.
                items[itemIndex].isDeleted = true;
            } // for
        }// has other items
    }// function

    // serialize
    public final String serializeItems() {
        // Each kept row becomes "number,material,quantity,price,unit,notes,;". For example, row 1
        // with quantity 2 and price 5.5 in unit Box and no notes gives
        // "1,<material>,2.0,5.5,Box,,;". parseItems reads this exact layout back.
        String serializedItems = "";
        try {
            for (int i = 0; i < itemCount; i++) {
                // Null slots and rows in the removal list are left out, so the text holds only
                // visible, active rows.
                if (items[i] != null && indexOfGuid(items[i].materialGuid) == -1) {
                    serializedItems += Integer.toString(items[i].status) + ",";
                    serializedItems += items[i].barcode + ",";
                    serializedItems += Double.toString(items[i].quantity) + ",";
                    serializedItems += Double.toString(items[i].minQuantity) + ",";
                    serializedItems += items[i].warehouseName + ",";
                    serializedItems += items[i].lotNumber + ",";
                    serializedItems += ";";
                } // deleted
            } // for
            return serializedItems;
        } catch (Exception ex) {
            ArbGlobal.addError("Acc267", ex);
            return "";
        }
    }

    // save items
    public final void saveItems(String parentGuid) throws SQLException {
        // only new rows are saved for quick orders
        String precondition;
        // "T" selects quick-save mode. It needs appType 2, 3 or 5, modify-after-printing off and
        // save-orders-quickly on; every other combination gives "F".
        if ((PosAppHelper.appType == 2 || PosAppHelper.appType == 3 || PosAppHelper.appType == 5) && !SettingsActivity.isAllowModifyAfterPrinting && SettingsActivity.isSaveOrdersQuickly) {
            precondition = "T";
        } else {
            precondition = "F";
        }

        // In "F" mode all stored rows of the parent, and their tree, are deleted first so the full
        // set is written again. In "T" mode nothing is deleted and only rows added since loading
        // are inserted.
        if (precondition.equals("F")) {
            deleteItems(parentGuid);
        } // parent
        // create command insert
        String sql = Strings.appendBoth(Strings.newBuilder(" insert into "), tableName,
                "  (Number, NumberOrder, GUID, MaterialGUID, Price, Qty, VAT, VATInclusive, VATExclusive, VatCelsius, VatGUID, IndexOffer, Notes, Size, Color, Printer, Unity, Disc, DiscCelsius, Extra, ExtraCelsius, BonusQty, TotalFinal, ParentGUID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

        // commit
        ArbDbStatement statement = AppHelper.getDb().compileStatement(sql);
        // One compiled statement is rebound and executed for each row; the finally block closes it
        // even when an insert or stock update throws.
        try {
        // insert loop
        for (int i = 0; i < itemCount; i++) {
            if (indexOfGuid(items[i].materialGuid) == -1) {
                // Rows with zero quantity are never written. In quick-save mode, rows without the
                // isDeleted mark are skipped as well.
                if (items[i].quantity != 0 && !(precondition.equals("T") && !items[i].isDeleted)) {
                    // amount
                    double vatIn = 0;// inclusive
                    double vatOut = 0;// exclusive
                    // receive
                    if (items[i].quantity > 0) {
                        if (items[i].amountIn > 0) {
                            vatIn = items[i].amountIn;
                        }
                        if (items[i].amountIn < 0) {
                            vatOut = items[i].amountIn * -1;
                        }
                    }
                    // disburse
                    else if (items[i].quantity < 0) {
                        // For example, quantity -1 with amount 4 gives vatIn 0 and vatOut -4.
                        if (items[i].amountIn < 0) {
                            vatIn = items[i].amountIn;
                        }
                        if (items[i].amountIn > 0) {
                            vatOut = items[i].amountIn * -1;
                        }
                    }// transaction type
                    // status
                    statement.bindInt(1, items[i].status);
                    // number order
                    statement.bindInt(2, items[i].unitRatio);
                    // guid
                    statement.bindGuid(3, items[i].materialGuid);
                    // material
                    statement.bindGuid(4, items[i].barcode);
                    // price
                    statement.bindDouble(5, items[i].minQuantity * posMenu.getDefaultFactor());
                    // quantity
                    statement.bindDouble(6, items[i].quantity * items[i].conversionRate);
                    // vat
                    statement.bindDouble(7, posMenu.getDefaultFactor() * items[i].amountIn);
                    // vat vatOut
                    statement.bindDouble(8, posMenu.getDefaultFactor() * vatOut);
                    // vat vatIn
                    statement.bindDouble(9, posMenu.getDefaultFactor() * vatIn);
                    // vat celsius
                    statement.bindDouble(10, items[i].amountOut);
                    // vat guid
                    statement.bindGuid(11, items[i].warehouseGuid);
                    // offer
                    statement.bindInt(12, items[i].rowIndex);
                    // notes
                    statement.bindStr(13, items[i].lotNumber);
                    // size
                    statement.bindStr(14, items[i].projectName);
                    // color
                    statement.bindStr(15, items[i].batchNo);
                    // printer
                    statement.bindInt(16, items[i].groupIndex);
                    // unity
                    statement.bindInt(17, items[i].level);
                    // disc
                    statement.bindDouble(18, posMenu.getDefaultFactor() * items[i].maxQuantity);
                    // disc celsius
                    statement.bindDouble(19, items[i].openingQuantity);
                    // extra
                    statement.bindDouble(20, posMenu.getDefaultFactor() * items[i].receivedQuantity);
                    // extra celsius
                    statement.bindDouble(21, items[i].issuedQuantity);
                    // bonus
                    statement.bindDouble(22, items[i].orderedQuantity * items[i].conversionRate);
                    // total final
                    statement.bindDouble(23, posMenu.getDefaultFactor() * items[i].costPrice);
                    // parent
                    statement.bindGuid(24, parentGuid);
                    // execute
                    statement.executeInsert();
                    // update material
                    int sign = -1;
                    // Stock moves in base units: 2 boxes of factor 6 change stock by -12, or by
                    // +12 when the adapter sign is 1.
                    if (this.sign == 1) {
                        sign = 1; // add
                    }
                    // The bonus change is always the negated base-unit bonus, whatever the adapter
                    // sign is. Stock is updated right after each row's insert, so a failure later
                    // in the loop leaves the earlier rows and their stock changes in place.
                    AppHelper.updateStock(items[i].barcode, posMenu.getDefaultGuid(), items[i].quantity * items[i].conversionRate * sign, items[i].orderedQuantity * items[i].conversionRate * -1);
                }
            }
        }// for
        } finally {
            // Closes the shared statement after all rows, or after the first failure.
            statement.close();
        }
    }// save items

    // delete items
    public final void deleteItems(String parentGuid) throws SQLException {
        // delete tree
        AppHelper.deleteRecordTree(tableName, parentGuid, posMenu.getDefaultGuid(), false, true);
        // create command delete
        String sql = Strings.appendFour(new StringBuilder().append("delete from "), tableName, " where ParentGUID = '", parentGuid, "'");
        // execute delete
        AppHelper.getDb().execSQL(sql);
    }// delete

    // insert new items
    public final void insertNewItems(String parentGuid) throws SQLException {
        // parent
        int lastOrder = 0;
        // New rows continue after the stored maximums: with a stored Number of 5 and NumberOrder
        // of 2, the inserted rows get numbers 6, 7 and so on, all with order 3.
        int lastNumber = 0;
        // An aggregate over the parent's rows; the order number is then raised by one so the whole
        // batch forms a new order.
        String sql = Strings.newBuilder(" select Max(Number) as Number, Max(NumberOrder) as NumberOrder from ").append(tableName).
                append(" where ParentGUID = '").append(parentGuid).append("' ").toString();
        ArbDbCursor cursor = null;
        try {
            // The cursor is closed in finally, before any insert starts.
            cursor = AppHelper.getDb().rawQuery(sql);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                lastNumber = cursor.getInt("Number");
                lastOrder = cursor.getInt("NumberOrder");
                lastOrder++;
            } else {
                // Without a result row, numbering starts at 1 and the order at 1.
                lastNumber = 0;
                lastOrder = 1;
            }// rows
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // create command insert
        sql = Strings.appendBoth(new StringBuilder().append(" insert into "), tableName,
                "  (Number, NumberOrder, GUID, MaterialGUID, Price, Qty, VAT, VatInclusive, VatExclusive, VATCelsius, VatGUID, Notes, Printer, Unity, Disc, DiscCelsius, Extra, ExtraCelsius, BonusQty, ParentGUID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

        // orderTotal adds up the net of every row inserted below and is used only by the non-MSSQL
        // update; orderCurrency holds each row's inclusive VAT, split the same way as in
        // saveItems.
        double orderTotal = 0;
        double orderCurrency = 0;
        for (int i = 0; i < itemCount; i++) {
            // check
            if (indexOfGuid(items[i].materialGuid) == -1) {
                // Only rows with a quantity that are not yet posted are sent. Removed rows are
                // skipped by the outer check.
                if (items[i].quantity != 0 && items[i].isPosted == false) {
                    // amount
                    orderCurrency = 0;// inclusive
                    double vatOut = 0;// exclusive
                    // receive
                    if (items[i].quantity > 0) {
                        if (items[i].amountIn > 0) {
                            orderCurrency = items[i].amountIn;
                        }
                        if (items[i].amountIn < 0) {
                            vatOut = items[i].amountIn * -1;
                        }
                    }
                    // disburse
                    else if (items[i].quantity < 0) {
                        if (items[i].amountIn < 0) {
                            orderCurrency = items[i].amountIn;
                        }
                        if (items[i].amountIn > 0) {
                            vatOut = items[i].amountIn * -1;
                        }
                    }// transaction type
                    // clean
                    AppHelper.getDb().execSQL(Strings.newBuilder("delete from ").append(tableName).append(" where GUID = '").append(items[i].materialGuid).append("'").toString());
                    // commit
                    ArbDbStatement statement = AppHelper.getDb().compileStatement(sql);
                    // A delete by row GUID runs just before this, so re-sending a row replaces its
                    // stored copy instead of duplicating it. Each row compiles its own statement
                    // and closes it after the insert.
                    lastNumber++;
                    // number
                    statement.bindInt(1, lastNumber);
                    // number order
                    statement.bindInt(2, lastOrder);
                    // guid
                    statement.bindGuid(3, items[i].materialGuid);
                    // material
                    statement.bindGuid(4, items[i].barcode);
                    // price
                    statement.bindDouble(5, items[i].minQuantity * posMenu.getDefaultFactor());
                    // quantity
                    statement.bindDouble(6, items[i].quantity * items[i].conversionRate);
                    // vat
                    statement.bindDouble(7, posMenu.getDefaultFactor() * items[i].amountIn);
                    // vat out
                    statement.bindDouble(8, posMenu.getDefaultFactor() * vatOut);
                    // vat in
                    statement.bindDouble(9, posMenu.getDefaultFactor() * orderCurrency);
                    // vat celsius
                    statement.bindDouble(10, items[i].amountOut);
                    // vat guid
                    statement.bindGuid(11, items[i].warehouseGuid);
                    // notes
                    statement.bindStr(12, items[i].lotNumber);
                    // printer
                    statement.bindInt(13, items[i].groupIndex);
                    // unity
                    statement.bindInt(14, items[i].level);
                    // disc
                    statement.bindDouble(15, posMenu.getDefaultFactor() * items[i].maxQuantity);
                    // disc celsius
                    statement.bindDouble(16, items[i].openingQuantity);
                    // extra
                    statement.bindDouble(17, posMenu.getDefaultFactor() * items[i].receivedQuantity);
                    // extra celsius
                    statement.bindDouble(18, items[i].issuedQuantity);
                    // bonus
                    statement.bindDouble(19, items[i].orderedQuantity * items[i].conversionRate);
                    // parent
                    statement.bindGuid(20, parentGuid);
                    // execute
                    statement.executeInsert();
                    // Closed right after the insert, because the next row compiles a new
                    // statement.
                    statement.close();
                    // calculate
                    orderTotal = items[i].quantity * items[i].minQuantity + items[i].receivedQuantity - items[i].maxQuantity + orderTotal;
                    // vat
                    if (items[i].amountIn > 0) {
                        // Only a positive VAT amount is added. For example, quantity 2, price 5,
                        // extra 1 and discount 0.5 give 10.5, and a VAT amount of 1.5 raises it to
                        // 12.
                        orderTotal = orderTotal + items[i].amountIn;
                    }
                }
            }
        }// for
        // update order
        StringBuilder builder;
        // MSSQL runs the stored procedure for this parent. Other databases add orderTotal to
        // Total, TotalFinal and TotalNet directly, and also write the device id and time, but only
        // while Payment, Disc, Extra, Tax and IsExport are 0 and StateBill is below 2.
        String condition;
        if (AppHelper.getDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            // execute for one order
            builder = Strings.newBuilderWith(" execute proPosRecalculateTotal '", parentGuid);
            condition = "' , ";
        } else {
            builder = Strings.newBuilder(" update Pos set Total = Total + ").
                    append(Double.toString(orderTotal)).
                    append(" , TotalFinal = TotalFinal + ").append(Double.toString(orderTotal)).
                    append(" , TotalNet = TotalNet + ").append(Double.toString(orderTotal)).
                    append(", DeviceSave = ").append(Integer.toString(AppHelper.getDeviceId())).
                    append(", ModifiedDate = '").append(AppHelper.getDateTimeNow()).append("' ").
                    append(" where GUID = '").append(parentGuid);
            condition = "' and Payment = 0 and Disc = 0 and Extra = 0 and Tax = 0 and IsExport = 0 and StateBill < ";
        }
        // Both paths end with the literal 2: as the procedure's second argument on MSSQL, and as
        // the StateBill bound otherwise.
        sql = builder.append(condition).append(Integer.toString(2)).toString();
        // execute command
        AppHelper.getDb().execSQL(sql);
    }// insert new items

    // select
    public final void selectItem(int position) {
        // Sets the selection and scrolls the list to it without redrawing the rows; a failure is
        // only logged.
        try {
            selectedIndex = position;
            listView.setSelection(position);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc258", ex);
        }
    }

    /**
     * Finds the first row whose row GUID matches, selects it, scrolls to it and pushes the rows to
     * the customer display. Nothing happens when no row matches.
     */
    public final void selectByGuidRow(String guid) {
        try {
            for (int i = 0; i < itemCount; i++) {
                if (items[i].materialGuid.equals(guid)) {
                    selectedIndex = i;
                    listView.setSelection(i);
                    onAfterEdit();
                    break;
                }// row
            }// for
        } catch (Exception ex) {
            ArbGlobal.addError("Acc258", ex);
        }
    }

    // qty
    public final void incrementSelected() {
        // With no selection, none of the edit methods below do anything.
        if (selectedIndex == -1) {
            return;
        }
        // The step comes from getUnitFactor2. For example, with no IncQty and a numberAddQty
        // setting of 0.5, a quantity of 1.0 becomes 1.5. The amounts are then recalculated, the
        // customer display is updated, the list is redrawn and the order is marked changed.
        try {
            // can edit
            if (canEdit(selectedIndex)) {
                // increment
                items[selectedIndex].quantity = items[selectedIndex].quantity + getUnitFactor2();
                // amount
                items[selectedIndex].applyDefaultAmount(vatCelsiusMode, amountRounding);
                // The host gets onRefreshRequested only for rows whose offer index is 0.
                onAfterEdit();
                // refresh
                refreshTotals();
                // update
                onRowUpdated();
                // display
                if (items[selectedIndex].rowIndex == 0) {
                    // refresh
                    posMenu.onRefreshRequested();
                }// index
            }// can edit
        } catch (Exception ex) {
            // Errors, including a selectedIndex outside the array, are only logged.
            ArbGlobal.addError("Acc732", ex);
        }
    }

    public final void decrementSelected() {
        if (selectedIndex == -1) {
            return;
        }
        try {
            // can edit
            if (canEdit(selectedIndex)) {
                // negative
                if (items[selectedIndex].quantity == 1 && !SettingsActivity.isAllowNegativeStocks) {
                    return;
                }// negative

                // target
                double target = items[selectedIndex].quantity - getUnitFactor2();
                // decrement
                if (allowZeroQty && target == 0) {
                    // A target of 0 is taken only when allowZeroQty is true, and any positive
                    // target is taken. A negative target, for example 0.5 minus 1, leaves the
                    // quantity unchanged, but the amounts and the display are refreshed anyway.
                    items[selectedIndex].quantity = target;
                } else if (target > 0) {
                    items[selectedIndex].quantity = target;
                }// positive

                // amount
                items[selectedIndex].applyDefaultAmount(vatCelsiusMode, amountRounding);
                // Unlike incrementSelected, this path does not call onRowUpdated.
                onAfterEdit();
                // refresh
                refreshTotals();
                // display
                if (items[selectedIndex].rowIndex == 0) {
                    // refresh
                    posMenu.onRefreshRequested();
                }// index
                // refill
                if (items[selectedIndex].quantity < 0 && items[selectedIndex].lotNumber.equals("")) {
                    // A negative quantity on a row without notes makes the host refill its
                    // selection for that material.
                    posMenu.onSelectionChanged(items[selectedIndex].barcode);
                }// filter
            }// can edit
        } catch (Exception ex) {
            ArbGlobal.addError("Acc731", ex);
        }
    }

    public final void setTotal(double total) {
        if (selectedIndex == -1) {
            return;
        }
        try {
            // can edit
            if (canEdit(selectedIndex)) {
                // The quantity is derived from the wanted total: a total of 15 at price 2.5 gives
                // quantity 6. With a zero price the quantity stays as it is, and only the redraw
                // runs.
                if (items[selectedIndex].minQuantity != 0) {
                    items[selectedIndex].quantity = total / items[selectedIndex].minQuantity;
                    // amount
                    items[selectedIndex].applyDefaultAmount(vatCelsiusMode, amountRounding);
                }
                // refresh
                refreshTotals();
            }// can edit
        } catch (Exception ex) {
            ArbGlobal.addError("Acc1099", ex);
        }
    }

    // price
    public final void setPrice(double price) {
        if (selectedIndex == -1) {
            return;
        }
        try {
            // can edit
            if (canEdit(selectedIndex)) {
                // The price is replaced as given, then the amounts are recalculated; neither the
                // customer display nor the changed flag is touched here.
                items[selectedIndex].minQuantity = price;
                // amount
                items[selectedIndex].applyDefaultAmount(vatCelsiusMode, amountRounding);
                // refresh
                refreshTotals();
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc729", ex);
        }
    }

    public final void addPrice(double addPrice) {
        if (selectedIndex == -1) {
            return;
        }
        // Adding zero changes nothing, so it returns before the edit check.
        if (addPrice == 0) {
            return;
        }
        try {
            if (canEdit(selectedIndex)) {
                // A relative change: price 10 with addPrice -1.5 becomes 8.5, and the customer
                // display is updated.
                items[selectedIndex].minQuantity = items[selectedIndex].minQuantity + addPrice;
                // amount
                items[selectedIndex].applyDefaultAmount(vatCelsiusMode, amountRounding);
                onAfterEdit();
                refreshTotals();
            }// can edit
        } catch (Exception ex) {
            ArbGlobal.addError("Acc726", ex);
        }
    }

    // color
    public final void setColorItems(String mColor) {
        if (selectedIndex == -1) {
            return;
        }
        try {
            if (canEdit(selectedIndex)) {
                // The colour text is stored in batchNo, where getView shows it in the colour cell;
                // the amounts are not recalculated.
                items[selectedIndex].batchNo = mColor;
                refreshTotals();
            }// can edit
        } catch (Exception ex) {
            ArbGlobal.addError("Acc729", ex);
        }
    }

    public final void setSizeItems(String mSize) {
        if (selectedIndex == -1) {
            return;
        }
        try {
            if (canEdit(selectedIndex)) {
                // The size text is stored in projectName, which getView shows in the size cell.
                items[selectedIndex].projectName = mSize;
                refreshTotals();
            }// canEdit
        } catch (Exception ex) {
            ArbGlobal.addError("Acc729", ex);
        }
    }

    // note: appends the name (of an offer item) to the selected line's notes
    public final void setOfferName(String noteAdd) {
        if (selectedIndex == -1) {
            return;
        }
        try {
            // An empty note is ignored before the selected row is even checked.
            if (noteAdd.equals("")) {
                return;
            }
            // add note
            if (canEdit(selectedIndex)) {
                // Notes are joined with " / ": "No ice" plus "Offer A" becomes "No ice / Offer A".
                if (items[selectedIndex].lotNumber.equals("")) {
                    items[selectedIndex].lotNumber = noteAdd;
                } else {
                    items[selectedIndex].lotNumber = items[selectedIndex].lotNumber + " / " + noteAdd;
                }
                onAfterEdit();
                refreshTotals();
            }// can edit
        } catch (Exception ex) {
            ArbGlobal.addError("Acc724", ex);
        }
    }

    // load the items from a serialized list, returns the material of the selected row
    public final String parseItems(int oldIndex, String itemsList) {
        // Returns the material of the row at oldIndex, or the all-zero GUID literal when no row
        // matches or parsing fails.
        String result;
        try {
            // The selection is restored first, so it points into the rebuilt rows even if parsing
            // stops early.
            selectedIndex = oldIndex;

            result = "00000000-0000-0000-0000-000000000000";
            int itemsIndex = -1;
            String orderItem;
            String targetGuid;
            int numberOrder;
            double quantity;
            double price;
            String subText;
            // zero
            itemCount = 0;
            // copy list
            String copyList = itemsList;
            // count
            while (copyList.indexOf(";") > 0) {
                // next
                int position = copyList.indexOf(";");
                // get item
                copyList = copyList.substring(position + 1, copyList.length());
                // count
                itemCount++;
            }
            // copy list
            copyList = itemsList;
            // init
            items = new StockLine[itemCount];
            // The first pass counted one row per ';'. This pass cuts each segment at commas into
            // number, material, quantity, price, unit and notes. The notes field needs a trailing
            // comma before the ';', as serializeItems writes. Both passes stop when no ';' is left
            // or one sits at position 0.
            while (copyList.indexOf(";") > 0) {
                // next
                int position = copyList.indexOf(";");
                // get order
                orderItem = copyList.substring(0, position).trim();
                // get item
                copyList = copyList.substring(position + 1, copyList.length());
                // parse order
                position = orderItem.indexOf(",");
                // The leading number fills both status and unitRatio of the rebuilt row.
                subText = orderItem.substring(0, position);
                numberOrder = ArbConvert.StrToInt(subText.trim());
                // material
                orderItem = orderItem.substring(position + 1, orderItem.length());
                position = orderItem.indexOf(",");
                targetGuid = orderItem.substring(0, position).trim();
                // quantity
                orderItem = orderItem.substring(position + 1, orderItem.length());
                position = orderItem.indexOf(",");
                subText = orderItem.substring(0, position);
                quantity = ArbConvert.StrToDouble(subText.trim());
                // price
                orderItem = orderItem.substring(position + 1, orderItem.length());
                position = orderItem.indexOf(",");
                subText = orderItem.substring(0, position);
                price = ArbConvert.StrToDouble(subText.trim());
                // unit
                orderItem = orderItem.substring(position + 1, orderItem.length());
                position = orderItem.indexOf(",");
                subText = orderItem.substring(0, position).trim();
                // notes
                orderItem = orderItem.substring(position + 1, orderItem.length());
                position = orderItem.indexOf(",");
                String splitNote = orderItem.substring(0, position).trim();
                // load data
                itemsIndex++;
                // Each parsed row gets a new row GUID, so it is not tied to any stored row, and
                // the removal list cannot match it.
                items[itemsIndex] = new StockLine();
                // guid
                items[itemsIndex].materialGuid = ArbSQLGlobal.newGuid();
                // order number
                items[itemsIndex].status = numberOrder;
                // The display name is looked up in Materials for each row, using the local name
                // column, with "" when no material matches.
                items[itemsIndex].unitRatio = numberOrder;
                // material
                items[itemsIndex].barcode = targetGuid;
                // name
                items[itemsIndex].unitName = AppHelper.getReadDb().getValueStr("Materials", AppHelper.getLocalNameColumn(), "GUID = '" + quoteText(targetGuid) + "'", "");
                // quantity
                items[itemsIndex].quantity = quantity;
                // price
                items[itemsIndex].minQuantity = price;
                // unit
                items[itemsIndex].warehouseName = subText;
                // note
                items[itemsIndex].lotNumber = splitNote;
                // test index
                if (oldIndex == -1) {
                    // An old index of -1 is treated as 0, so the first row's material is returned.
                    oldIndex = 0;
                }
                // Only the row at the chosen position sets the result.
                if (oldIndex == itemsIndex) {
                    result = targetGuid;
                }// location
            } // while
        } catch (Exception ex) {
            // Parsing stops at the first error; itemCount already holds the full count, so later
            // slots can stay null.
            ArbGlobal.addError("Acc561", ex);
            result = "00000000-0000-0000-0000-000000000000";
        }
        // done
        return result;
    }// select

    // test
    public final boolean canEdit(int index) {
        // The checks run in order and the first that matches allows the edit: the
        // modify-after-printing setting, the row being in the newest order, the row being locked,
        // and the row having printer 0. For example, with maxNumber 3, an unlocked row of order 2
        // with printer 4 is refused.
        boolean result = false;
        try {
            if (SettingsActivity.isAllowModifyAfterPrinting) {
                result = true;
            }
            // last number order
            else if (items[index].unitRatio == maxNumber) {
                // Rows of the current order are always editable.
                result = true;
            }// maxNumber
            // lock
            else if (items[index].isLocked) {
                result = true;
            }// mLocked
            // no printer
            else if (items[index].groupIndex == 0) {
                // groupIndex holds the row's Printer value, so rows with printer 0 stay editable
                // in older orders.
                result = true;
            }
        } catch (Exception ex) {
            // An index outside the array ends here and returns false.
            ArbGlobal.addError("Acc973", ex);
        }
        // done
        return result;
    }

    // sum qty
    public final double sumQtyForMaterial(String guid, int level, double price, boolean useQty) {
        // result
        double result = 0;
        // loop
        for (int i = 0; i < itemCount; i++) {
            // The material match ignores case, and removed rows are skipped.
            if (indexOfGuid(items[i].materialGuid) == -1 && guid.toUpperCase().equals(items[i].barcode.toUpperCase())) {
                // level
                if (items[i].level == level) {
                    // price
                    if (useQty) {
                        // item price
                        double itemPrice = 0;
                        if (items[i].quantity != 0) {
                            // The effective unit price spreads extra and discount over the
                            // quantity: quantity 2, price 10, extra 2 and discount 0 give 11. With
                            // useQty, rows whose effective price differs exactly from price are
                            // left out.
                            itemPrice = (items[i].receivedQuantity - items[i].maxQuantity) / items[i].quantity + items[i].minQuantity;
                        }
                        // equals
                        if (itemPrice != price) {
                            continue;
                        }
                    }// use qty
                    // quantity
                    double qty = items[i].quantity;
                    // conversion
                    if (items[i].conversionRate != 0) {
                        // Quantities are summed in base units: 3 boxes of factor 6 add 18. A zero
                        // factor leaves the quantity as it is.
                        qty = qty * items[i].conversionRate;
                    }// conversion
                    // add
                    result += qty;
                }// level
            }// items
        }// for
        // done
        return result;
    }

    // factor
    public final double getUnitFactor2() {
        // The step for plus and minus: the material's IncQty first, then the numberAddQty setting,
        // and otherwise 1. A failed read also falls back to 1.
        if (selectedIndex == -1) {
            return 1;
        }
        try {
            // add qty
            if (items[selectedIndex].reservedQuantity != 0) {
                // For example, an IncQty of 0.25 makes each tap change the quantity by 0.25,
                // whatever the setting is.
                return items[selectedIndex].reservedQuantity;
            }
            // settings
            double factor = SettingsActivity.numberAddQty;
            if (factor != 0) {
                return factor;
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc732", ex);
        }
        // done
        return 1;
    }

    // sum quantity of rows without offer that belong to a group, excluding the offer's materials
    public final double getOfferQty(String groupGuid, String offerGuid) {
        // Adds the base-unit quantities of active rows whose offer index is 0; a failure is logged
        // and returns the sum reached so far.
        double result = 0;
        try {
            for (int i = 0; i < itemCount; i++) {
                if (indexOfGuid(items[i].materialGuid) == -1 && items[i].rowIndex == 0) {
                    boolean matches;
                    // With a group given, each row needs one count query: its material must be in
                    // the group or one of its direct child groups, and not listed in
                    // OffersFormWithout for the offer. The all-zero group literal counts every
                    // row.
                    if (!groupGuid.equals("00000000-0000-0000-0000-000000000000")) {
                        String excluded = "select OffersFormWithout.MaterialGUID from OffersFormWithout where OffersFormWithout.ParentGUID = '"
                                + offerGuid + "'";
                        String where = "GUID not in (" + excluded + ") and GUID = '" + quoteText(items[i].barcode) + "' and (GroupGUID = '" + groupGuid
                                + "' or GroupGUID in (select GUID from Groups where ParentGUID = '" + groupGuid + "'))";
                        matches = AppHelper.getReadDb().getCount("Materials", where) != 0;
                    } else {
                        matches = true;
                    }
                    if (matches) {
                        // Base units again: 2 units of factor 12 add 24.
                        result = items[i].quantity * items[i].conversionRate + result;
                    }
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc730", ex);
        }
        return result;
    }

    // tax
    public final void applyVat(String taxGuid) {
        // Applies one tax to every non-null row; unlike most loops here, removed rows are
        // included.
        try {
            String sql = " select Taxes.GUID as TaxGUID, Taxes.Price as TaxPrice, Taxes.Type as TaxType from Taxes  where GUID = '"
                    + taxGuid + "'";
            // select data
            String taxGuidData = "00000000-0000-0000-0000-000000000000";
            double taxPrice = 0;
            int taxType = 0;
            // If several rows come back, the last one read wins; if none, the rate stays 0 and the
            // method returns without changes.
            ArbDbCursor cursor = AppHelper.getReadDb().rawQuery(sql);
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    taxGuidData = cursor.getGuid("TaxGUID");
                    taxPrice = cursor.getDouble("TaxPrice");
                    taxType = cursor.getInt("TaxType");
                    // move next
                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // test
            if (taxPrice == 0) {
                // A zero rate leaves all rows untouched, so a tax with rate 0 cannot be applied
                // through this method.
                return;
            }
            for (int i = 0; i < itemCount; i++) {
                if (items[i] != null) {// deleted
                    items[i].warehouseGuid = taxGuidData;
                    items[i].unitCost = taxPrice;
                    items[i].sign = taxType;
                    // test
                    if (taxType == 0) {
                        // Tax type 0 gives a negative percent: a rate of 15 becomes -15. Only the
                        // tax fields change; no row amount is recalculated before the redraw.
                        items[i].amountOut = -1 * taxPrice;
                    } else {
                        items[i].amountOut = taxPrice;
                    }// sign
                }
            }// for
            refreshTotals();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc236", ex);
        }
    }// apply tax

    // re tax
    public final void clearVat() {
        // Puts each row back on its own material's tax with one query per row; removed rows are
        // included.
        String sql;
        try {
            for (int i = 0; i < itemCount; i++) {
                if (items[i] != null) {// deleted
                    sql = " select Taxes.GUID as TaxGUID, Taxes.Price as TaxPrice, Taxes.Type as TaxType from Materials  inner join Taxes on Taxes.GUID = Materials.TaxGUID  where Materials.GUID = '"
                            + quoteText(items[i].barcode) + "'";
                    // The inner join returns nothing when the material has no matching tax, and
                    // the row then keeps its current tax fields.
                    ArbDbCursor cursor = AppHelper.getReadDb().rawQuery(sql);
                    try {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            // tax guid
                            items[i].warehouseGuid = cursor.getGuid("TaxGUID");
                            // tax price
                            items[i].unitCost = cursor.getDouble("TaxPrice");
                            // tax type
                            items[i].sign = cursor.getInt("TaxType");
                            // vat celsius
                            if (items[i].sign == 0) {
                                // Same sign rule as applyVat: type 0 stores the rate as a negative
                                // percent.
                                items[i].amountOut = items[i].unitCost * -1;
                            } else {
                                items[i].amountOut = items[i].unitCost;
                            }// sign
                            // next
                            cursor.moveToNext();
                        }// while
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }// valid item
            }// for
            // A single redraw after all rows are updated.
            refreshTotals();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc236", ex);
        }
    }// refresh

    // validate
    public final boolean validate() {
        // Checks the active rows in order and stops at the first failure with an error message and
        // false; true means every row passed.
        String errorText;
        for (int i = 0; i < itemCount; i++) {
            // Per row, the checks run in this order: a unit factor above zero, no negative price,
            // no negative discount or extra on a positive quantity, no negative total on a
            // positive quantity, no negative net quantity, notes of at most 100 characters, then
            // the per-unit extra check.
            if (indexOfGuid(items[i].materialGuid) == -1) {
                // unit missing?
                if (items[i].conversionRate <= 0) {
                    AppHelper.showError(AppHelper.getStringRes(R.string.mes_there_error_unit) + " " + items[i].unitName);
                    return false;
                }// unity
                // item negative?
                if (items[i].minQuantity < 0 || (items[i].maxQuantity < 0 && items[i].quantity > 0) || (items[i].receivedQuantity < 0 && items[i].quantity > 0)) {
                    // Triggers on a negative price, or on a negative discount or extra while the
                    // quantity is positive.
                    AppHelper.showError(AppHelper.getStringRes(R.string.mes_there_error_material) + " " + items[i].unitName);
                    return false;
                }// missing
                // negative total
                if (items[i].quantity > 0 && items[i].costPrice < 0) {
                    // costPrice is the row total that saveItems writes to TotalFinal; a negative
                    // value on a positive quantity fails.
                    AppHelper.showError(AppHelper.getStringRes(R.string.mes_there_error_material) + " " + items[i].unitName);
                    return false;
                }
                // item price
                double itemPrice = 0;
                if (items[i].quantity != 0) {
                    // Rows of the same material, unit index and effective price are summed in base
                    // units. For example, quantities 3 and -5 give -2 and stop the save.
                    itemPrice = (items[i].receivedQuantity - items[i].maxQuantity) / items[i].quantity + items[i].minQuantity;
                }
                // qty
                double mQuantity = sumQtyForMaterial(items[i].barcode, items[i].level, itemPrice, true);
                // negative qty
                if (mQuantity < 0) {
                    errorText = AppHelper.getStringRes(R.string.mes_invoice_cannot_saved_negative_qty);
                    errorText += " " + items[i].unitName;
                    errorText += ": " + PosAppHelper.formatPriceWithFlag(mQuantity, false);
                    AppHelper.showError(errorText);
                    return false;
                }// negative qty
                // notes
                if (items[i].lotNumber.length() > 100) {
                    // Notes over 100 characters stop the save.
                    AppHelper.showErrorRes(R.string.meg_note_larger_than_100_characters);
                    return false;
                }
                // 25
                if (SettingsActivity.typeMatTaxSa25 == 0) {
                    // With typeMatTaxSa25 at 0, the per-unit extra check is skipped for every row.
                    continue;
                }// sa 25
                // material type
                if (items[i].stockMode != 1) {
                    // Only materials of type 1 are checked.
                    continue;
                }// material type
                // test 25
                double mTarget = 25;
                if (items[i].amountOut < 0) {
                    // A negative VAT percent raises the minimum from 25 to 28.75.
                    mTarget = 28.75;
                }// out vat

                // test
                if (items[i].quantity != 0) {
                    // Extra per unit must reach the minimum: extra 40 on quantity 2 gives 20,
                    // below 25, and fails. Zero-quantity rows are not checked.
                    if ((items[i].receivedQuantity / items[i].quantity) < mTarget) {
                        AppHelper.showError(AppHelper.getStringRes(R.string.meg_tax_less_than_25) + " " + items[i].unitName);
                        return false;
                    }// target
                }
            }
        }// for
        // done
        return true;
    }// validate

    // sets the extra amount of taxed materials, raised to the minimum per unit when required
    @Override
    public final boolean isAdjustable(int index, double mQuantity, double mAmountIn, double MAmountOut) {
        // Returns false and changes nothing when typeMatTaxSa25 is 0, when posMenu.flag is set, or
        // when the material type is not 1.
        int taxMode = SettingsActivity.typeMatTaxSa25;
        if (taxMode == 0) {
            return false;
        }
        if (posMenu.flag) {
            return false;
        }
        if (items[index].stockMode != 1) {
            return false;
        }// valid
        // The starting extra is the first amount minus the second.
        double mPrice = mAmountIn - MAmountOut;
        // auto price
        if (taxMode == 2 && mQuantity != 0) {
            double mTarget;
            if (items[index].amountOut < 0) {
                mTarget = 28.75;// vat
            } else {
                mTarget = 25;
            }
            // In mode 2 the extra is raised to the minimum per unit: quantity 2 with 30 gives 15
            // per unit, below 25, so it becomes 50. In mode 1 the difference is kept as it is.
            if (mPrice / mQuantity < mTarget) {
                mPrice = mTarget * mQuantity;// update
            }
        }
        // The extra percent is cleared and the extra amount is set, so the row then carries a
        // fixed extra.
        items[index].issuedQuantity = 0;
        items[index].receivedQuantity = mPrice;
        return true;
    }

    // text literal for sql
    private static String quoteText(String value) {
        // Doubles each single quote so the value can sit inside a quoted SQL literal: it's becomes
        // it''s. String.valueOf turns a null into the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public final int getCount() {
        // Removed rows are counted too; they stay in the list with a red background.
        return itemCount;
    }

    @Override
    public final Object getItem(int position) {
        // Returns the position itself, not the row, so callers get an Integer.
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final String getTitle() {
        // The title is the host's currency GUID.
        return posMenu.getCurrencyGuid();
    }

    @Override
    public final double getUnitFactor() {
        // The same factor that loadItems divides money by and the save methods multiply by.
        return posMenu.getDefaultFactor();
    }

    // listeners
    public final class RowClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Cell taps in a read-only layout select the row or open its edit dialog through
            // onRowClick.
            onRowClick(v);
        }// onClick
    }

    public final class RemoveClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            try {
                // The tag holds the row position set in getView, and the edit check runs before
                // the selection moves.
                int index = (Integer) view.getTag();
                if (canEdit(index) == false) {
                    return;
                }
                selectedIndex = index;
                if (index >= 0) {
                    // Rows without a row GUID, or with the all-zero literal, cannot be removed.
                    if (items[index] != null && !items[index].materialGuid.equals("") && !items[index].materialGuid.equals("00000000-0000-0000-0000-000000000000")) {
                        // found
                        String guid = items[index].materialGuid;
                        // toggle in removed guids
                        try {
                            // A tap toggles removal: a GUID already in the list has its slot
                            // overwritten with the all-zero literal, and a new one takes the next
                            // slot. Cleared slots are not reused, so every first removal uses one
                            // more slot.
                            int exists = indexOfGuid(guid);
                            if (exists != -1) {
                                guids[exists] = "00000000-0000-0000-0000-000000000000";
                            }// exists
                            else {
                                // increment guids
                                lastItemIndex++;
                                guids[lastItemIndex] = guid;
                            }
                        } catch (Exception ex) {
                            ArbGlobal.addError("Acc221", ex);
                        } // try
                        // after edit
                        onAfterEdit();
                        // refresh
                        refreshTotals();
                        // refresh
                        onRowUpdated();
                    }// material
                }// index
            } catch (Exception ex) {
                // Any failure, including a tag that is not an Integer, is only logged.
                ArbGlobal.addError("Acc217", ex);
            }
        }// onClick
    }// class remove listener

    public final class QtyClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                // Without a host, the tap is ignored before any tag is read.
                if (posMenu == null) {
                    return;
                }// static
                // value
                double qty = posMenu.getZeroValue();
                // A zero value from getZeroValue makes the tap act as a row click; any other value
                // becomes the row's quantity when the row is editable. onRowUpdated runs in both
                // cases.
                if (qty == 0) {
                    // self
                    onRowClick(v);
                } else {
                    // load tag
                    int index = (Integer) v.getTag();
                    if (index >= 0 && canEdit(index)) {
                        if (items[index] != null && !items[index].materialGuid.equals("") && !items[index].materialGuid.equals("00000000-0000-0000-0000-000000000000")) {
                            // quantity
                            items[index].quantity = qty;
                            // amount
                            items[index].applyDefaultAmount(vatCelsiusMode, amountRounding);
                            // refresh
                            refreshTotals();
                        }// material
                    }// index
                }// qty
                // update
                onRowUpdated();
            } catch (Exception ex) {
                ArbGlobal.addError("Acc069", ex);
            }
        }// on click
    }// class QtyClickListener

    public final class PriceClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                if (posMenu == null) {
                    return;
                }// static
                // price editable
                if (!priceEditable) {
                    return;
                }// read only
                // load tag
                int index = (Integer) v.getTag();
                if (index >= 0 && canEdit(index)) {
                    if (items[index] != null && !items[index].materialGuid.equals("") && !items[index].materialGuid.equals("00000000-0000-0000-0000-000000000000")) {
                        // selected
                        selectedIndex = index;
                        // price
                        double mPrice = posMenu.getZeroValue();
                        // A nonzero value from getZeroValue becomes the price at once; zero opens
                        // the price dialog for that row.
                        if (mPrice != 0) {
                            // price
                            items[index].minQuantity = mPrice;
                            // amount
                            items[index].applyDefaultAmount(vatCelsiusMode, amountRounding);
                            // refresh
                            refreshTotals();
                        } else {
                            // dialog
                            showPriceDialog(posMenu, items[index]);
                        }// price
                        // update
                        onRowUpdated();
                    }// material
                }// setIndex
            } catch (Exception ex) {
                ArbGlobal.addError("Acc219", ex);
            }
        }// on click
    }// class

    public final class ColorClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                // message
                ArbGlobal.addMes("color_click");
                // static
                if (posMenu == null) {
                    return;
                }
                // load tag
                int index = (Integer) v.getTag();
                if (index >= 0) {
                    // Requires a material GUID on the row, not only a row GUID.
                    if (items[index] != null && !items[index].barcode.equals("") && !items[index].materialGuid.equals("00000000-0000-0000-0000-000000000000")) {
                        // selected
                        selectedIndex = index;
                        // guid
                        String colorGuid = AppHelper.getReadDb().getValueGuid("Materials", "ColorGUID", "GUID = '" + quoteText(items[index].barcode) + "'");
                        if (colorGuid.equals("00000000-0000-0000-0000-000000000000")) {
                            onRowClick(v);
                        } else {
                            // call
                            posMenu.onPairSelected(colorGuid, items[index].barcode);
                        }// exists
                    }// material
                }// setIndex
            } catch (Exception ex) {
                ArbGlobal.addError("Acc219", ex);
            }
        }// on click
    }// class

    public final class SizeClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                // message
                ArbGlobal.addMes("size_click");
                // static
                if (posMenu == null) {
                    return;
                }
                // load tag
                int index = (Integer) v.getTag();
                if (index >= 0) {
                    if (items[index] != null && !items[index].barcode.equals("") && !items[index].materialGuid.equals("00000000-0000-0000-0000-000000000000")) {
                        // selected
                        selectedIndex = index;
                        // guid
                        String sizeGuid = AppHelper.getReadDb().getValueGuid("Materials", "SizeGUID", "GUID = '" + quoteText(items[index].barcode) + "'");
                        // test
                        if (sizeGuid.equals("00000000-0000-0000-0000-000000000000")) {
                            onRowClick(v);
                        } else {
                            // call
                            posMenu.onDataPairChanged(sizeGuid, items[index].barcode);
                        }
                    }// material
                }// index
            } catch (Exception ex) {
                ArbGlobal.addError("Acc219", ex);
            }
        }// on click
    }// class

    public final class AddItemClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                // static
                if (posMenu == null) {
                    return;
                }
                // load tag
                int index = (Integer) v.getTag();
                // The unit cell asks the host to add one more of this material at this row's
                // index; when the host returns false, the tap opens the row instead.
                if (index >= 0) {
                    if (items[index] != null && !items[index].materialGuid.equals("") && !items[index].materialGuid.equals("00000000-0000-0000-0000-000000000000")) {
                        // selected
                        selectedIndex = index;
                        // add item
                        boolean result = posMenu.handleItemAdded(null, items[index].barcode, 1.0, index);
                        // test
                        if (result == false) {
                            // edit item
                            onRowClick(v);
                        }
                    }// material
                }// select index
            } catch (Exception ex) {
                ArbGlobal.addError("Acc219", ex);
            }
        }// on click
    }// class

    public final class DecrementClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            try {
                int index = (Integer) view.getTag();
                // The selection moves to the tapped row before decrementSelected runs, even when
                // canEdit then refuses the change.
                selectedIndex = index;
                decrementSelected();
            } catch (Exception ex) {
                ArbGlobal.addError("Acc974", ex);
            }
        }
    }

    public final class IncrementClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            try {
                int index = (Integer) view.getTag();
                // Same as the minus listener: select the row, then run incrementSelected.
                selectedIndex = index;
                incrementSelected();
            } catch (Exception ex) {
                ArbGlobal.addError("Acc975", ex);
            }
        }
    }

    // events
    // send the rows to the customer display
    @Override
    public final void onAfterEdit() {
        String localText;
        try {
            // Only display modes 1 and 4 send to the customer screen; others return at once.
            int displayMode = SettingsStore.indexCustScreen;
            if (displayMode != 1 && displayMode != 4) {
                return;
            }// mode
            // serial
            localText = serializeItems();
            // An empty text, whether no active rows or a serialize error, is not sent.
            if (localText.equals("")) {
                return;
            }// empty
            // send
            AppHolder.mainActivity.sendCustomer1(selectedIndex, localText);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc214", ex);
        }// try
    }

    @Override
    public final void onRowUpdated() {
        // Read once into a local so the null check and the call use the same reference.
        PosMenuBase posMenu = this.posMenu;
        if (posMenu != null) {
            posMenu.setChanged(true);
        }
    }// updated

    /**
     * The first tap on a row selects it and redraws; a second tap on the selected row opens the
     * edit dialog and marks the order changed.
     */
    public final void onRowClick(View v) {
        try {
            // load tag
            int index = (Integer) v.getTag();
            if (index >= 0) {
                if (items[index] != null && !items[index].materialGuid.equals("") && !items[index].materialGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    if (selectedIndex != index) {
                        // select
                        selectedIndex = index;
                        refreshTotals();
                    } else {
                        showEditDialog();
                        // update
                        onRowUpdated();
                    }
                }// material
            }// setIndex
        } catch (Exception ex) {
            ArbGlobal.addError("Acc069", ex);
        }// ex
    }// row click

    // notify
    @Override
    public final void notifyChanged() {
        // Forwards to the host's shouldShowPrompt when a host is set.
        PosMenuBase posMenu = this.posMenu;
        if (posMenu != null) {
            posMenu.shouldShowPrompt();
        }
    }// notify

    // custom view
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when the list passes one; otherwise a new row is inflated and its
        // holder stored in the view tag.
        View result = convertView;
        // setup
        ItemViewHolder viewHolder = null;
        // error
        try {
            // activity
            Activity hostActivity = posMenu;
            // Inflates with the host when there is one, else with AppHolder.currentActivity.
            LayoutInflater inflater = hostActivity != null ? hostActivity.getLayoutInflater() : AppHolder.currentActivity.getLayoutInflater();
            // convert
            if (result != null) {
                // A recycled row keeps its holder and its first-time visibility settings; only the
                // binding below runs again.
                viewHolder = (ItemViewHolder) result.getTag();
            } else {
                // init
                viewHolder = new ItemViewHolder();
                // inflate
                result = inflater.inflate(rowLayoutId, null);
                // views
                // number
                viewHolder.numberText = (TextView) result.findViewById(R.id.textNumberAdapter);
                // checkView is applied to each text view right after lookup, before any is used.
                AppHelper.checkView(viewHolder.numberText);
                // name
                viewHolder.nameText = (TextView) result.findViewById(R.id.textNameAdapter);
                AppHelper.checkView(viewHolder.nameText);
                // qty.
                viewHolder.qtyText = (TextView) result.findViewById(R.id.textQtyAdapter);
                AppHelper.checkView(viewHolder.qtyText);
                // price
                viewHolder.priceText = (TextView) result.findViewById(R.id.textPriceAdapter);
                AppHelper.checkView(viewHolder.priceText);
                // unity
                viewHolder.unityText = (TextView) result.findViewById(R.id.textUnityAdapter);
                AppHelper.checkView(viewHolder.unityText);
                // barcode
                viewHolder.barcodeText = (TextView) result.findViewById(R.id.textBarcodeAdapter);
                AppHelper.checkView(viewHolder.barcodeText);
                // size
                viewHolder.sizeText = (TextView) result.findViewById(R.id.textSizeAdapter);
                AppHelper.checkView(viewHolder.sizeText);
                // color
                viewHolder.colorText = (TextView) result.findViewById(R.id.textColorAdapter);
                AppHelper.checkView(viewHolder.colorText);
                // total
                viewHolder.totalText = (TextView) result.findViewById(R.id.textTotalAdapter);
                AppHelper.checkView(viewHolder.totalText);
                // notes
                viewHolder.notesText = (TextView) result.findViewById(R.id.textNotesAdapter);
                AppHelper.checkView(viewHolder.notesText);
                // vat
                viewHolder.vatText = (TextView) result.findViewById(R.id.textVATAdapter);
                AppHelper.checkView(viewHolder.vatText);
                // vat celsius
                viewHolder.vatCelsiusText = (TextView) result.findViewById(R.id.textVATCelsiusAdapter);
                AppHelper.checkView(viewHolder.vatCelsiusText);
                // disc
                viewHolder.discText = (TextView) result.findViewById(R.id.textDiscAdapter);
                AppHelper.checkView(viewHolder.discText);
                // disc celsius
                viewHolder.discCelsiusText = (TextView) result.findViewById(R.id.textDiscCelsiusAdapter);
                AppHelper.checkView(viewHolder.discCelsiusText);
                // extra
                viewHolder.extraText = (TextView) result.findViewById(R.id.textExtraAdapter);
                AppHelper.checkView(viewHolder.extraText);
                // extra celsius
                viewHolder.extraCelsiusText = (TextView) result.findViewById(R.id.textExtraCelsiusAdapter);
                AppHelper.checkView(viewHolder.extraCelsiusText);
                // bonus
                viewHolder.bonusQtyText = (TextView) result.findViewById(R.id.textBonusQtyAdapter);
                AppHelper.checkView(viewHolder.bonusQtyText);
                // remove
                viewHolder.removeImage = (ImageView) result.findViewById(R.id.imageRemoveAdapter);
                // extended
                if (extendedView) {
                    // Looked up only for extended layouts, matching the guards in the holder
                    // methods.
                    viewHolder.decreasedImage = (ImageView) result.findViewById(R.id.imageDecreasedAdapter);
                    viewHolder.plusImage = (ImageView) result.findViewById(R.id.imagePlusAdapter);
                }
                // name
                viewHolder.nameLayout = (LinearLayout) result.findViewById(R.id.layoutNameAdapter);
                // qty
                viewHolder.qtyLayout = (LinearLayout) result.findViewById(R.id.layoutQtyAdapter);
                // price
                viewHolder.priceLayout = (LinearLayout) result.findViewById(R.id.layoutPriceAdapter);
                // total
                viewHolder.totalLayout = (LinearLayout) result.findViewById(R.id.layoutTotalAdapter);
                // unity
                viewHolder.unityLayout = (LinearLayout) result.findViewById(R.id.layoutUnityAdapter);
                // barcode
                viewHolder.barcodeLayout = (LinearLayout) result.findViewById(R.id.layoutBarcodeAdapter);
                // size
                viewHolder.sizeLayout = (LinearLayout) result.findViewById(R.id.layoutSizeAdapter);
                // color
                viewHolder.colorLayout = (LinearLayout) result.findViewById(R.id.layoutColorAdapter);
                // notes
                viewHolder.notesLayout = (LinearLayout) result.findViewById(R.id.layoutNotesAdapter);
                // vat
                viewHolder.vatLayout = (LinearLayout) result.findViewById(R.id.layoutVATAdapter);
                // vat celsius
                viewHolder.vatCelsiusLayout = (LinearLayout) result.findViewById(R.id.layoutVATCelsiusAdapter);
                // disc
                viewHolder.discLayout = (LinearLayout) result.findViewById(R.id.layoutDiscAdapter);
                // disc celsius
                viewHolder.discCelsiusLayout = (LinearLayout) result.findViewById(R.id.layoutDiscCelsiusAdapter);
                // extra
                viewHolder.extraLayout = (LinearLayout) result.findViewById(R.id.layoutExtraAdapter);
                // extra celsius
                viewHolder.extraCelsiusLayout = (LinearLayout) result.findViewById(R.id.layoutExtraCelsiusAdapter);
                // bonus qty
                viewHolder.bonusQtyLayout = (LinearLayout) result.findViewById(R.id.layoutBonusQtyAdapter);
                // settings
                // unity
                if (!unityEnabled) {
                    // These GONE settings run only when a row is first inflated; recycled rows
                    // skip this block, and nothing here sets a hidden layout visible again.
                    result.findViewById(R.id.layoutUnityAdapter).setVisibility(View.GONE);
                }
                // barcode
                if (!showBarcode) {
                    result.findViewById(R.id.layoutBarcodeAdapter).setVisibility(View.GONE);
                }
                // size
                if (!showSize) {
                    result.findViewById(R.id.layoutSizeAdapter).setVisibility(View.GONE);
                }
                // color
                if (!showColor) {
                    result.findViewById(R.id.layoutColorAdapter).setVisibility(View.GONE);
                }
                // notes
                if (!notesVisible) {
                    result.findViewById(R.id.layoutNotesAdapter).setVisibility(View.GONE);
                }
                // vat
                if (!vatVisible) {
                    result.findViewById(R.id.layoutVATAdapter).setVisibility(View.GONE);
                }
                // vat celsius
                if (!vatCelsiusVisible) {
                    result.findViewById(R.id.layoutVATCelsiusAdapter).setVisibility(View.GONE);
                }
                // disc
                if (!discVisible) {
                    result.findViewById(R.id.layoutDiscAdapter).setVisibility(View.GONE);
                }
                // disc celsius
                if (!discCelsiusVisible) {
                    result.findViewById(R.id.layoutDiscCelsiusAdapter).setVisibility(View.GONE);
                }
                // extra
                if (!extraVisible) {
                    result.findViewById(R.id.layoutExtraAdapter).setVisibility(View.GONE);
                }
                // extra celsius
                if (!extraCelsiusVisible) {
                    result.findViewById(R.id.layoutExtraCelsiusAdapter).setVisibility(View.GONE);
                }
                // bonus
                if (!bonusVisible) {
                    result.findViewById(R.id.layoutBonusQtyAdapter).setVisibility(View.GONE);
                }
                // linear
                viewHolder.linearRemoveLayout = (LinearLayout) result.findViewById(R.id.linearRemoveAdapter);
                // Each new row starts with the remove image shown; getView may hide it later.
                viewHolder.removeImage.setVisibility(View.VISIBLE);
                // tag
                result.setTag(viewHolder);
            }
            // insert data
            if (items[position] != null) {
                // Binds every text, even for hidden cells. The total shown is price times
                // quantity, without VAT, discount or extra.
                viewHolder.numberText.setText(Integer.toString(items[position].status));
                // name
                viewHolder.nameText.setText(items[position].unitName);
                // qty
                viewHolder.qtyText.setText(PosAppHelper.formatPrice(items[position].quantity));
                // price
                viewHolder.priceText.setText(PosAppHelper.formatAmount(items[position].minQuantity));
                // total
                viewHolder.totalText.setText(PosAppHelper.formatAmount(items[position].minQuantity * items[position].quantity));
                // unity
                viewHolder.unityText.setText(items[position].warehouseName);
                // barcode
                viewHolder.barcodeText.setText(items[position].locationName);
                // size
                viewHolder.sizeText.setText(items[position].projectName);
                // color
                viewHolder.colorText.setText(items[position].batchNo);
                // notes
                viewHolder.notesText.setText(items[position].lotNumber);
                // vat
                viewHolder.vatText.setText(PosAppHelper.formatAmount(items[position].amountIn));
                // vatCelsius
                viewHolder.vatCelsiusText.setText(PosAppHelper.formatAmount(items[position].amountOut));
                // disc
                viewHolder.discText.setText(PosAppHelper.formatAmount(items[position].maxQuantity));
                // disc celsius
                viewHolder.discCelsiusText.setText(PosAppHelper.formatAmount(items[position].openingQuantity));
                // extra
                viewHolder.extraText.setText(PosAppHelper.formatAmount(items[position].receivedQuantity));
                // extra celsius
                viewHolder.extraCelsiusText.setText(PosAppHelper.formatAmount(items[position].issuedQuantity));
                // bonus
                viewHolder.bonusQtyText.setText(PosAppHelper.formatAmount(items[position].orderedQuantity));
                // remove
                viewHolder.linearRemoveLayout.setTag(position);
                // The position is stored in each tag, and new listener objects are attached on
                // every bind, so a recycled view always reports its current position.
                viewHolder.removeImage.setTag(position);
                viewHolder.removeImage.setOnClickListener(new RemoveClickListener());
                viewHolder.linearRemoveLayout.setOnClickListener(new RemoveClickListener());
                // is extended
                if (extendedView) {
                    // tag
                    viewHolder.plusImage.setTag(position);
                    // Plus and minus get their own tags because their listeners read the position
                    // from the tapped view.
                    viewHolder.decreasedImage.setTag(position);
                    // events
                    viewHolder.plusImage.setOnClickListener(new IncrementClickListener());
                    viewHolder.decreasedImage.setOnClickListener(new DecrementClickListener());
                }// extended
                // is edit
                if (!editable) {
                    // name
                    viewHolder.nameLayout.setTag(position);
                    // Name, total, barcode and notes cells select or open the row. Quantity and
                    // price get their own listeners. Unit, size and colour depend on their flags.
                    viewHolder.nameLayout.setOnClickListener(new RowClickListener());
                    // qty
                    viewHolder.qtyLayout.setTag(position);
                    viewHolder.qtyLayout.setOnClickListener(new QtyClickListener());
                    // price
                    viewHolder.priceLayout.setTag(position);
                    viewHolder.priceLayout.setOnClickListener(new PriceClickListener());
                    // total
                    viewHolder.totalLayout.setTag(position);
                    viewHolder.totalLayout.setOnClickListener(new RowClickListener());
                    // unity
                    viewHolder.unityLayout.setTag(position);
                    if (unityEnabled) {
                        // With units enabled, a tap on the unit cell asks the host to add the
                        // material again; otherwise it acts as a row click.
                        viewHolder.unityLayout.setOnClickListener(new AddItemClickListener());
                    } else {
                        viewHolder.unityLayout.setOnClickListener(new RowClickListener());
                    }
                    // barcode
                    viewHolder.barcodeLayout.setTag(position);
                    viewHolder.barcodeLayout.setOnClickListener(new RowClickListener());
                    // size
                    viewHolder.sizeLayout.setTag(position);
                    if (showSize) {
                        // With size enabled, the size cell opens the material's size choice when
                        // it has one.
                        viewHolder.sizeLayout.setOnClickListener(new SizeClickListener());
                    } else {
                        viewHolder.sizeLayout.setOnClickListener(new RowClickListener());
                    }
                    // color
                    viewHolder.colorLayout.setTag(position);
                    if (showColor) {
                        // With colour enabled, the colour cell opens the material's colour choice
                        // when it has one.
                        viewHolder.colorLayout.setOnClickListener(new ColorClickListener());
                    } else {
                        viewHolder.colorLayout.setOnClickListener(new RowClickListener());
                    }
                    // notes
                    viewHolder.notesLayout.setTag(position);
                    viewHolder.notesLayout.setOnClickListener(new RowClickListener());
                }// readOnly
                // test
                if (showTotal == false) {
                    // total
                    viewHolder.totalLayout.setVisibility(View.GONE);
                }
                // set text color
                if (items[position].unitRatio == maxNumber || items[position].isLocked) {
                    // new row with insufficient stock
                    if (items[position].isDeleted && skipStockCheck == false && items[position].isQuantityAvailable() == false) {
                        // Rows in the current order or locked get black text. They get textColor
                        // instead when they were added since loading, the stock check is on and
                        // isQuantityAvailable returns false. Their action images follow
                        // showDetails.
                        viewHolder.setTextColor(textColor);
                    } else {
                        viewHolder.setTextColor(Color.BLACK);// new row
                    }
                    // buttons
                    if (showDetails == false) {
                        // showDetails false removes the images from the layout; true shows them.
                        viewHolder.setActionsVisibility(View.GONE);
                    } else {
                        viewHolder.setActionsVisibility(View.VISIBLE);
                    }
                } else if (items[position].groupIndex != 0) {
                    // printed
                    viewHolder.setTextColor(Color.rgb(0, 128, 64));
                    // buttons
                    if (showDetails) {
                        // Rows of older orders with a printer get their own text colour, and their
                        // images keep their space but are not shown, or are removed when
                        // showDetails is false.
                        viewHolder.setActionsVisibility(View.INVISIBLE);
                    }// details
                    else {
                        viewHolder.setActionsVisibility(View.GONE);
                    }
                } else {
                    // All other rows are blue, with images that follow showDetails.
                    viewHolder.setTextColor(Color.BLUE);
                    // buttons
                    if (showDetails == false) {
                        viewHolder.setActionsVisibility(View.GONE);
                    } else {
                        viewHolder.setActionsVisibility(View.VISIBLE);
                    }
                }
                // posted
                if (items[position].isPosted) {
                    // Posted rows are red, whatever colour was chosen above.
                    viewHolder.setTextColor(Color.RED);
                }// posted
                if (extendedView) {
                    // notes
                    if (items[position].lotNumber.equals("")) {
                        // In extended view, each detail line shows only when its value is
                        // non-empty or nonzero and its setting flag is on; for example, a discount
                        // of 0 hides the discount line.
                        viewHolder.notesLayout.setVisibility(View.GONE);
                    } else {
                        viewHolder.notesLayout.setVisibility(View.VISIBLE);
                    }
                    // unity
                    if (items[position].warehouseName.equals("") || !unityEnabled) {
                        // The unit line needs both a unit name and units enabled.
                        viewHolder.unityLayout.setVisibility(View.GONE);
                    } else {
                        viewHolder.unityLayout.setVisibility(View.VISIBLE);
                    }
                    // vat
                    if (items[position].amountIn == 0 || !vatVisible) {
                        viewHolder.vatLayout.setVisibility(View.GONE);
                    } else {
                        viewHolder.vatLayout.setVisibility(View.VISIBLE);
                    }
                    // vat celsius
                    if (items[position].amountOut == 0 || !vatCelsiusVisible) {
                        viewHolder.vatCelsiusLayout.setVisibility(View.GONE);
                    } else {
                        viewHolder.vatCelsiusLayout.setVisibility(View.VISIBLE);
                    }
                    // disc
                    if (items[position].maxQuantity == 0 || !discVisible) {
                        viewHolder.discLayout.setVisibility(View.GONE);
                    } else {
                        viewHolder.discLayout.setVisibility(View.VISIBLE);
                    }// disc celsius
                    if (items[position].openingQuantity == 0 || !discCelsiusVisible) {
                        viewHolder.discCelsiusLayout.setVisibility(View.GONE);
                    } else {
                        viewHolder.discCelsiusLayout.setVisibility(View.VISIBLE);
                    }// extra
                    if (items[position].receivedQuantity == 0 || !extraVisible) {
                        viewHolder.extraLayout.setVisibility(View.GONE);
                    } else {
                        viewHolder.extraLayout.setVisibility(View.VISIBLE);
                    }// extra celsius
                    if (items[position].issuedQuantity == 0 || !extraCelsiusVisible) {
                        viewHolder.extraCelsiusLayout.setVisibility(View.GONE);
                    } else {
                        viewHolder.extraCelsiusLayout.setVisibility(View.VISIBLE);
                    }// bonus
                    if (items[position].orderedQuantity == 0 || !bonusVisible) {
                        viewHolder.bonusQtyLayout.setVisibility(View.GONE);
                    } else {
                        viewHolder.bonusQtyLayout.setVisibility(View.VISIBLE);
                    }
                }// extended details
                // hide buttons
                if (extendedView && hideButtons) {
                    // hideButtons removes all three images even on editable rows; it is applied
                    // after the showDetails choice, so it wins.
                    viewHolder.plusImage.setVisibility(View.GONE);
                    viewHolder.decreasedImage.setVisibility(View.GONE);
                    viewHolder.removeImage.setVisibility(View.GONE);
                }
            }
            // removed rows
            if (indexOfGuid(items[position].materialGuid) != -1) {
                // Removed rows get a red background, whatever the selection is.
                viewHolder.setRowBackground(Color.RED);
            } else {
                // For example, an unselected row at position 3 is odd and gets lastCostIndex,
                // while position 4 gets storeIndex.
                int color = (selectedIndex == position ? selectedRowColor : (position % 2 == 0 ? storeIndex : lastCostIndex));
                viewHolder.setRowBackground(color);
            }
        } catch (Exception ex) {
            // A failure while binding is logged, and the view is returned as far as it was filled.
            ArbGlobal.addError("Acc972", ex);
        }
        // done
        return result;
    }// getView

    @Override
    public final void refreshTotals() {
        try {
            // Without a host there is no UI thread to post to, so nothing is redrawn.
            Activity activity = posMenu;
            if (activity == null) {
                return;
            }// null
            // Posted to the UI thread so any caller can trigger it; the list redraw runs before
            // the host's shouldShowPrompt.
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        PosItemsAdapter.this.notifyDataSetChanged();
                        PosItemsAdapter.this.posMenu.shouldShowPrompt();
                    } catch (Exception ex) {
                        ArbGlobal.addError("Acc345", ex);
                    }
                }// run
            });
        } catch (Exception ex) {
            ArbGlobal.addError("Acc218", ex);
        }
    }

}// class
