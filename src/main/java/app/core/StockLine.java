package app.core;

import com.Q_Link.smartpos.R;

/**
 * One bill or POS line, as the item adapters (ItemsAdapter, PosItemsAdapter, BillItemsAdapter)
 * keep it. Several names do not say what they hold; each field's comment names the PosItems /
 * BillItems column (or the value) it carries. GUID fields default to the all-zero GUID form.
 */
public final class StockLine {
	
	public int status = 0;// Number: 1-based row number
	public int unitRatio = 1;// NumberOrder
	public String materialGuid = "00000000-0000-0000-0000-000000000000";// GUID of the line itself
	public String barcode = "";// MaterialGUID
	public String unitName = "";// material name
	public double quantity = 0;// Qty in the line's unit (stored Qty / factor)
	public double conversionRate = 1;// factor of the line's unit
	public double minQuantity = 0;// Price
	public String lotNumber = "";// Notes
	public int groupIndex = 0;// Printer
	public int level = 0;// Unity: 0 the base unit, 1 to 4 Unit2 to Unit5
	public String warehouseName = "";// unit name
	public String locationName = "";// barcode of the unit
	public String projectName = "";// Size
	public String batchNo = "";// Color
	public double reservedQuantity = 0;// IncQty: step of the + and - buttons
	public int stockMode = 0;// material Type; 1 skips the stock check
	public String warehouseGuid = "00000000-0000-0000-0000-000000000000";// VatGUID
	public double unitCost = 0;// price of the material's tax
	public int sign = 0;// type of the material's tax; 0 makes the VAT rate negative
	public double amountIn = 0;// VAT amount
	public double amountOut = 0;// VATCelsius: VAT rate
	// Warehouse: stock of the material in the store; -9.999999E06 means no limit is set
	public double minimumLimit = -9.999999E06;
	public int rowIndex = 0;// IndexOffer
	public double maxQuantity = 0;// Disc amount
	public double openingQuantity = 0;// DiscCelsius: discount rate
	public double receivedQuantity = 0;// Extra amount
	public double issuedQuantity = 0;// ExtraCelsius: extra rate
	public double orderedQuantity = 0;// BonusQty
	public String parentGuid = "00000000-0000-0000-0000-000000000000";// CostGUID
	public String remark = "";// cost center name
	public String ownerGuid = "00000000-0000-0000-0000-000000000000";// StoreGUID
	public String note = "";// store name
	public double costPrice = 0;// TotalFinal: qty × price + extra − disc, plus VAT of the same sign
	public boolean isPosted = false;
	public boolean isDeleted = false;// a line added in this session, not yet saved
	public boolean isLocked = false;
	public boolean isActive = true;// offer discount is a rate; false spreads adjustedQuantity per base unit
	public double adjustedQuantity = 0;// offer discount per base unit
	public int lineNumber = -1;// UnitSelector: index of the line to change, -1 adds a new line

	public final void checkStock() {
		if (!isQuantityAvailable()) {
			AppContext.showToast(R.string.mes_amount_material_warehouses_negative);
		}
	}

	/**
	 * With VAT taken from the material's tax (vatCelsiusMode) and read-only VAT (amountRounding),
	 * fills the VAT rate amountOut when it is still 0 while the tax price unitCost is not. Tax type
	 * (sign) 0 gives a negative rate, so unitCost 15 becomes -15, and any other type keeps 15.
	 */
	public final void applyDefaultAmount(boolean vatCelsiusMode, boolean amountRounding) {
		if (vatCelsiusMode && amountRounding) {
			if (amountOut == 0 && unitCost != 0) {
				if (sign == 0)
					amountOut = -1 * unitCost;
				else
					amountOut = unitCost;
			}
		}
	}

	public final boolean isQuantityAvailable() {
		// stockMode 1 always passes the quantity check.
		if (stockMode == 1)
			return true;
		if (SettingsStore.isPreventNegativeStock() && (AppSettings.checkStockAlways || !StockCheck.isExempt())) {
			// Quantity in base units. For example, quantity 3 at a rate of 12 gives 36, and with
			// minimumLimit 30 this returns false.
			double value = quantity * conversionRate;
			double _minQuantity = minimumLimit;
			if (value > _minQuantity && _minQuantity != -9.999999E06)
				return false;
		}
		return true;
	}
	
}
