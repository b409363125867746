package app.core;

import acc.app.accapp.SettingsActivity;

import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

/**
 * Price lookups for one material: the branch price (PriceBranch), the last price a customer paid,
 * the card prices (Materials, AppPaths.priceLevels), and the costs read from purchase bills
 * (BillsPatterns.BillType 0, outside the recycle bin). computeCost picks one of them by the cost
 * method of OptionLabels.computeMethodsAll.
 *
 * Purchase costs are per base unit: BillItems.Qty is in base units and Price is per the line's
 * unit, so a line of Qty 24 at 30 in a unit of factor 12 is 2 x 30 = 60, or 2.5 per base unit.
 * withBonus counts the line's BonusQty as bought too (the free goods lower the unit cost);
 * rounded rounds the result to the price decimals. fromDate and toDate ("yyyy-MM-dd", "" for
 * open) bound Bills.Date. A material with no purchase line gives 0.
 */
public final class MaterialPrices {

    /** Unit suffix of the card's price columns: unit 0 reads Wholesale, unit 1 Wholesale2 ... unit 4 Wholesale5. */
    private static String unitSuffix(int unity) {
        return unity > 0 && unity <= 4 ? Integer.toString(unity + 1) : "";
    }

    private static String text(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /** select [top 1] columns + rest [limit 1] on the app's database, as its dialect wants. */
    private static String first(ArbDbSQL db, String columns, String rest) {
        boolean mssql = db.typeSQL == ArbSQLClass.TypeSQL.MSSQL;
        return "select " + (mssql ? "top 1 " : "") + columns + rest + (mssql ? "" : " limit 1");
    }

    /**
     * The price of the material at price level priceIndex (AppPaths.priceLevels) and unit unity
     * (0 to 4) in the current user's branch; defaultPrice when the branch sets none or sets 0.
     */
    public static double getBranchPrice(String materialGuid, int priceIndex, int unity, double defaultPrice) {
        try {
            ArbDbSQL db = AppHelper.getReadDb();
            double price = db.getDoubleSQL(first(db, "Price", " from PriceBranch where ParentGUID = " + text(materialGuid)
                    + " and BranchGUID = " + text(PosAppHelper.currentUser.branchGuid)
                    + " and PriceType = " + priceIndex + " and Unity = " + unity), "Price", 0.0);
            if (price != 0.0)
                return price;
        } catch (Exception e) {
            ArbGlobal.addError("Price001", e);
        }
        return defaultPrice;
    }

    /**
     * The price of unit unity (0 to 4) on the customer's latest sale bill (BillType 1) of the
     * material; 0 when the customer never bought it in that unit.
     */
    public static double getCustomerPrice(String materialGuid, int unity, String customerGuid) {
        try {
            ArbDbSQL db = AppHelper.getReadDb();
            return db.getDoubleSQL(first(db, "it.Price as Price", " from BillItems as it "
                    + " inner join Bills on Bills.GUID = it.ParentGUID "
                    + " inner join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID "
                    + " where BillsPatterns.BillType = 1 and Bills.IsRecycleBin = 0 "
                    + " and Bills.CustGUID = " + text(customerGuid)
                    + " and it.MaterialGUID = " + text(materialGuid) + " and it.Unity = " + unity
                    + " order by Bills.Date desc, Bills.Number desc, it.Number desc"), "Price", 0.0);
        } catch (Exception e) {
            ArbGlobal.addError("Price002", e);
        }
        return 0.0;
    }

    /** A card price column (Wholesale, Consumer, Last...) of the material for unit unity; 0 when none. */
    private static double cardPrice(String materialGuid, String column, int unity) {
        try {
            return AppHelper.getReadDb().getValueDouble("Materials", column + unitSuffix(unity),
                    "GUID = " + text(materialGuid), 0.0);
        } catch (Exception e) {
            ArbGlobal.addError("Price003", e);
        }
        return 0.0;
    }

    /**
     * The price a bill pattern gives its bonus quantities: the card price of level priceLevel
     * (BillsPatterns.DefBonusPrice, an AppPaths.priceLevels index) for unit unity.
     */
    public static double getBonusPrice(String materialGuid, int priceLevel, int unity) {
        return cardPrice(materialGuid, AppHelper.getPriceField(priceLevel), unity);
    }

    /** The material's price by priceType, a cost method as computeCost takes it. */
    public static double getPrice(String materialGuid, int priceType, boolean withBonus, boolean rounded, String fromDate, String toDate) {
        return computeCost(materialGuid, priceType, withBonus, rounded, fromDate, toDate);
    }

    /**
     * The material's cost per base unit by method, the index of OptionLabels.computeMethodsAll:
     * 0 highest purchase price, 1 middle (averagePurchasePrice), 2 last purchase price, 3 last
     * purchase with its deductions and additions, 4 default and 5 average purchase
     * (averageCostFromBills), 6 cost (the card's Last price), 7 to 13 the card prices Wholesale to
     * Offer. Any other method gives 0.
     */
    public static double computeCost(String materialGuid, int method, boolean withBonus, boolean rounded, String fromDate, String toDate) {
        switch (method) {
            case 0:
                return highestPurchasePrice(materialGuid, withBonus, rounded, fromDate, toDate);
            case 1:
                return averagePurchasePrice(materialGuid, withBonus, rounded, fromDate, toDate);
            case 2:
                return lastPurchasePrice(materialGuid, withBonus, rounded, toDate);
            case 3:
                return lastPurchaseValue(materialGuid, withBonus, rounded, toDate);
            case 4:
            case 5:
                return averageCostFromBills(materialGuid, withBonus, rounded, fromDate, toDate);
            case 6:
                return cardPrice(materialGuid, "Last", 0);
            default:
                if (method > 6 && method <= 13)
                    return cardPrice(materialGuid, AppPaths.priceLevels[method - 6], 0);
                return 0.0;
        }
    }

    /**
     * The material's purchase lines, newest first. Each row: [0] price per base unit, [1] the
     * quantity, [2] the line value, [3] the value less its discount plus its extra.
     */
    private static double[][] purchaseLines(String materialGuid, boolean withBonus, String fromDate, String toDate, boolean lastOnly)
            throws Exception {
        ArbDbSQL db = AppHelper.getReadDb();
        String rest = " from BillItems as it "
                + " inner join Bills on Bills.GUID = it.ParentGUID "
                + " inner join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID "
                + " inner join Materials on Materials.GUID = it.MaterialGUID "
                + " where BillsPatterns.BillType = 0 and Bills.IsRecycleBin = 0 and it.Qty <> 0 "
                + " and it.MaterialGUID = " + text(materialGuid)
                + (fromDate.equals("") ? "" : " and Bills.Date >= " + text(fromDate))
                + (toDate.equals("") ? "" : " and Bills.Date <= " + text(toDate + " 23:59:59"))
                + " order by Bills.Date desc, Bills.Number desc, it.Number desc";
        String columns = "it.Price, it.Qty, it.BonusQty, it.Disc, it.Extra, it.Unity, Materials.Unit2Fact, Materials.Unit3Fact, Materials.Unit4Fact, Materials.Unit5Fact";
        ArbDbCursor cur = db.rawQuery(lastOnly ? first(db, columns, rest) : "select " + columns + rest);
        try {
            double[][] lines = new double[cur.getCountRow()][];
            int i = 0;
            cur.moveToFirst();
            while (!cur.isAfterLast() && i < lines.length) {
                int unity = cur.getInt("Unity");
                double fact = unity >= 1 && unity <= 4 ? cur.getDouble("Unit" + (unity + 1) + "Fact") : 1.0;
                if (fact == 0.0)
                    fact = 1.0;
                double qty = cur.getDouble("Qty") + (withBonus ? cur.getDouble("BonusQty") : 0.0);
                double value = cur.getDouble("Qty") / fact * cur.getDouble("Price");
                double price = withBonus && qty != 0.0 ? value / qty : cur.getDouble("Price") / fact;
                lines[i++] = new double[]{price, qty, value, value - cur.getDouble("Disc") + cur.getDouble("Extra")};
                cur.moveToNext();
            }
            return i == lines.length ? lines : java.util.Arrays.copyOf(lines, i);
        } finally {
            cur.close();
        }
    }

    private static double result(double value, boolean rounded) {
        return rounded ? AppHelper.roundPrice(value, AppHelper.EMPTY_GUID) : value;
    }

    /**
     * The price per base unit of the latest purchase up to toDate; with SettingsActivity's
     * isUsePriceLastCardCost, the Last price on the material's card instead.
     */
    public static double lastPurchasePrice(String materialGuid, boolean withBonus, boolean rounded, String toDate) {
        try {
            if (SettingsActivity.isUsePriceLastCardCost)
                return result(cardPrice(materialGuid, "Last", 0), rounded);
            double[][] lines = purchaseLines(materialGuid, withBonus, "", toDate, true);
            return lines.length == 0 ? 0.0 : result(lines[0][0], rounded);
        } catch (Exception e) {
            ArbGlobal.addError("Price004", e);
        }
        return 0.0;
    }

    /** The latest purchase per base unit with its line discount taken off and its extra added. */
    public static double lastPurchaseValue(String materialGuid, boolean withBonus, boolean rounded, String toDate) {
        try {
            double[][] lines = purchaseLines(materialGuid, withBonus, "", toDate, true);
            return lines.length == 0 || lines[0][1] == 0.0 ? 0.0 : result(lines[0][3] / lines[0][1], rounded);
        } catch (Exception e) {
            ArbGlobal.addError("Price005", e);
        }
        return 0.0;
    }

    /** The weighted average purchase cost: all purchase values over all quantities bought. */
    public static double averageCostFromBills(String materialGuid, boolean withBonus, boolean rounded, String fromDate, String toDate) {
        try {
            double value = 0.0;
            double qty = 0.0;
            for (double[] line : purchaseLines(materialGuid, withBonus, fromDate, toDate, false)) {
                value += line[2];
                qty += line[1];
            }
            return qty == 0.0 ? 0.0 : result(value / qty, rounded);
        } catch (Exception e) {
            ArbGlobal.addError("Price006", e);
        }
        return 0.0;
    }

    /** The middle price: the plain mean of the purchase lines' prices, whatever their quantities. */
    public static double averagePurchasePrice(String materialGuid, boolean withBonus, boolean rounded, String fromDate, String toDate) {
        try {
            double[][] lines = purchaseLines(materialGuid, withBonus, fromDate, toDate, false);
            double sum = 0.0;
            for (double[] line : lines)
                sum += line[0];
            return lines.length == 0 ? 0.0 : result(sum / lines.length, rounded);
        } catch (Exception e) {
            ArbGlobal.addError("Price007", e);
        }
        return 0.0;
    }

    /** The highest price per base unit the material was bought at. */
    public static double highestPurchasePrice(String materialGuid, boolean withBonus, boolean rounded, String fromDate, String toDate) {
        try {
            double highest = 0.0;
            for (double[] line : purchaseLines(materialGuid, withBonus, fromDate, toDate, false))
                highest = Math.max(highest, line[0]);
            return result(highest, rounded);
        } catch (Exception e) {
            ArbGlobal.addError("Price008", e);
        }
        return 0.0;
    }

    /**
     * What an extra barcode (BarcodeMat) stands for: key the material's barcode (its code when it
     * has none), label the colour name and value the size name; key "" when the barcode is not
     * listed.
     */
    public static SettingValue findBarcodeInfo(String barcode) {
        SettingValue info = new SettingValue();
        info.value = "";
        try {
            ArbDbSQL db = AppHelper.getReadDb();
            String name = AppHelper.getNameField();
            ArbDbCursor cur = db.rawQuery(first(db, "Materials.Barcode, Materials.Code, Coalesce(Colors." + name + ", '') as ColorName, "
                    + " Coalesce(Sizes." + name + ", '') as SizeName ", " from BarcodeMat "
                    + " inner join Materials on Materials.GUID = BarcodeMat.ParentGUID "
                    + " left join PropertyItems as Colors on Colors.GUID = BarcodeMat.ColorGUID "
                    + " left join PropertyItems as Sizes on Sizes.GUID = BarcodeMat.SizeGUID "
                    + " where BarcodeMat.Barcode = " + text(barcode.trim())));
            try {
                cur.moveToFirst();
                if (!cur.isAfterLast()) {
                    info.key = cur.getStr("Barcode").equals("") ? cur.getStr("Code") : cur.getStr("Barcode");
                    info.label = cur.getStr("ColorName");
                    info.value = cur.getStr("SizeName");
                }
            } finally {
                cur.close();
            }
        } catch (Exception e) {
            ArbGlobal.addError("Price009", e);
        }
        return info;
    }

    /**
     * Whether the current user may sell a material beyond its stock while negative stock is
     * prevented: an admin may, so ItemsAdapter.validateStock checks other users' lines only.
     */
    public static boolean isSaleNoneMaterialAllowed() {
        return PosAppHelper.isAdmin;
    }
}
