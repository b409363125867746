package app.core;

import com.Q_Link.smartpos.R;

/**
 * One stock line with quantities and amounts. GUID fields default to the all-zero GUID form.
 */
public final class StockLine {
	
	public String materialGuid = "00000000-0000-0000-0000-000000000000";
	public int warehouseLocation = 0;
	public int unitRatio = 1;
	public String unitName = "";
	public String barcode = "";
	public double unitConversionRate = 1;
	public double qty = 0;
	public double relatedQty = 0;
	public double inQty = 0;
	public double outQty = 0;
	public double pricedQty = 0;
	public double surplusQty = 0;
	public double damageQty = 0;
	public double lostQty = 0;
	public double salesQty = 0;
	public double inVoucherAmount = 0;
	public boolean historicalQty = true;
	public double avgAmount = 0;
	public String batchNumber = "";
	public String description = "";
	public String comment = "";
	public String extraInfo = "";
	public String tag = "";

	public String branchGuid = "00000000-0000-0000-0000-000000000000";

	public double wholeAmount = 0;
	public int stockSign = 0;
	public int insertMode = 0;
	public double relatedAmount = 0;
	public double signedAmount = 0;
	// -9.999999E06 means no limit is set
	public double minQuantity = -9.999999E06;
	public String parentGuid = "00000000-0000-0000-0000-000000000000";
	public String failingGuid = "00000000-0000-0000-0000-000000000000";
	public String reserved = "";
	public String note = "";
	public int buyDateInt = 0;
	public int expDateInt = 0;
	public int pageOrder = 0;
	public boolean groupStart = false;
	public boolean groupEnd = false;
	public boolean groupDraw = false;
	public int sectionIndex = -1;

	public final void warnIfNegative() {
		if (!isQuantityAvailable()) {
			AppContext.showToast(R.string.mes_amount_material_warehouses_negative);
		}
	}

	/**
	 * Fills signedAmount only for an edited invoice line whose signedAmount is still 0 while
	 * wholeAmount is not. stockSign 0 gives a negative value, so wholeAmount 50 becomes -50, and
	 * any other sign keeps 50.
	 */
	public final void fillAmount(boolean invoice, boolean edited) {
		if (invoice && edited) {
			if (signedAmount == 0 && wholeAmount != 0) {
				if (stockSign == 0)
					signedAmount = -1 * wholeAmount;
				else
					signedAmount = wholeAmount;
			}
		}
	}

	public final boolean isQuantityAvailable() {
		// insertMode 1 always passes the quantity check.
		if (insertMode == 1)
			return true;
		if (SettingsStore.isPreventNegativeStock() && (AppSettings.checkStockAlways || !StockCheck.isExempt())) {
			// Quantity in base units. For example, qty 3 at a rate of 12 gives 36, and with
			// minQuantity 30 this returns false.
			double value = qty * unitConversionRate;
			double _minQuantity = minQuantity;
			if (value > _minQuantity && _minQuantity != -9.999999E06)
				return false;
		}
		return true;
	}
	
}
