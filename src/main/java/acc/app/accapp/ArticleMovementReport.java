package acc.app.accapp;

import android.content.Intent;

import app.core.AppHelper;

import com.Q_Link.smartpos.R;

/**
 * Movement of one material: every posted bill line and every POS line not yet exported of the
 * period, in date order, with the quantity in and out and a running quantity that starts from
 * the stock before the period (counted as MaterialsInventoryReport counts it). A store narrows
 * it to that store. The material is picked on the screen or comes from the row the report was
 * opened from (extra "MaterialGUID"). A row drills down to its bill or POS bill.
 */
public class ArticleMovementReport extends FilterReport {
    /** The quantity before the period, found when the query is built. */
    public double openingQty = 0;

    @Override
    public int getLayoutRes() {
        prefix = "article_movement_report";
        return super.getLayoutRes();
    }

    @Override
    public String getReportTitle() {
        return "Article movement";
    }

    @Override
    public int[] getFilterRows() {
        return new int[]{R.id.layoutMaterials, R.id.layoutStores};
    }

    @Override
    public void onPrepare() {
        initOptions(10);
        addValueOption(1, "Date", R.string.acc_date);
        addNumberOption(0.7, "Number", R.string.number);
        addNumberOption(1.5, "Source", R.string.source_report);
        addEnabledOption("QtyIn", R.string.input);
        addEnabledOption("QtyOut", R.string.output);
        addDefaultOption("Price", R.string.price);
        addEnabledOption("Balance", R.string.balance);
        addTextOption("BillsGUID");
        addTextOption("PosGUID");
        addTextOption("MaterialGUID");
    }

    /** Bill and POS lines of the material, condition added to both (e.g. a period). */
    public final String movementQuery(String condition) {
        String material = quote(materialsEdit.getGUID());
        String store = storesEdit.getGUID();
        return " select Bills.Date as Date, Bills.Number as Number, BillsPatterns." + AppHelper.getNameField() + " as Source"
                + ", case BillsPatterns.IsInput when 0 then 0 else BillItems.Qty + BillItems.BonusQty end as QtyIn"
                + ", case BillsPatterns.IsInput when 0 then BillItems.Qty + BillItems.BonusQty else 0 end as QtyOut"
                + ", BillItems.Price as Price, 0 as Balance, Bills.GUID as BillsGUID"
                + ", '" + EMPTY_GUID + "' as PosGUID, BillItems.MaterialGUID as MaterialGUID "
                + " from BillItems "
                + " inner join Bills on Bills.GUID = BillItems.ParentGUID "
                + " inner join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID "
                + " where BillItems.MaterialGUID = '" + material + "' and Bills.IsRecycleBin = 0 and Bills.IsPosted = 1 "
                + guidCondition("BillItems.StoreGUID", store) + condition.replace("#", "Bills")
                + " union all "
                + " select Pos.Date as Date, Pos.Number as Number, PosPatterns." + AppHelper.getNameField() + " as Source"
                + ", case PosPatterns.TypeMerge when 1 then PosItems.Qty + PosItems.BonusQty else 0 end as QtyIn"
                + ", case PosPatterns.TypeMerge when 1 then 0 else PosItems.Qty + PosItems.BonusQty end as QtyOut"
                + ", PosItems.Price as Price, 0 as Balance, '" + EMPTY_GUID + "' as BillsGUID"
                + ", Pos.GUID as PosGUID, PosItems.MaterialGUID as MaterialGUID "
                + " from PosItems "
                + " inner join Pos on Pos.GUID = PosItems.ParentGUID "
                + " inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID "
                + " where PosItems.MaterialGUID = '" + material + "' and Pos.IsRecycleBin = 0 and Pos.IsExport = 0 "
                + guidCondition("PosPatterns.StoreGUID", store) + condition.replace("#", "Pos");
    }

    @Override
    public String buildQuery() throws Exception {
        if (materialsEdit.isEmpty()) {
            showMes(R.string.meg_check_material);
            return "";
        }
        openingQty = AppHelper.getDatabase().getDoubleSQL(" select sum(QtyIn - QtyOut) as Total from ("
                + movementQuery(" and #.Date < '" + quote(startDateEdit.getDate()) + "'") + ") as Movement ", "Total", 0);
        return movementQuery(dateCondition("#.Date")) + " order by Date, Number ";
    }

    @Override
    public void putExtras(Intent intent) {
        intent.putExtra("openingBalance", openingQty);
        intent.putExtra("balanceColumn", "Balance");
        intent.putExtra("plusColumn", "QtyIn");
        intent.putExtra("minusColumn", "QtyOut");
        intent.putExtra("totalColumns", "QtyIn,QtyOut,Balance");
    }
}
