package app.core;

import app.pos.PosAppHelper;

/**
 * Who the stock-quantity check (StockLine.isQuantityAvailable) spares: an administrator may sell
 * past the stock unless the check is set to apply always (AppSettings.checkStockAlways).
 */
public final class StockCheck {
    public static boolean isExempt() {
        return PosAppHelper.isAdmin;
    }
}
