package acc.app.accapp;

import android.content.Intent;
import android.view.View;

import app.core.AppHelper;

import com.Q_Link.smartpos.R;

/**
 * Stock of the materials on the end date: the posted bills' lines (input patterns add, the others
 * take away) and the POS bills not yet exported as bills (merge patterns add, sales take away),
 * the recycle bin left out, as DatabaseRepairer counts Materials.Qty and QtyPos. A store narrows
 * it to that store's lines, a group or a material to those materials; a material also comes from
 * the row the report was opened from (extra "MaterialGUID"). A row drills down to the material's
 * card and movement.
 */
public class MaterialsInventoryReport extends FilterReport {

    @Override
    public int getLayoutRes() {
        prefix = "materials_inventory_report";
        return super.getLayoutRes();
    }

    @Override
    public String getReportTitle() {
        return "Materials inventory";
    }

    @Override
    public int[] getFilterRows() {
        return new int[]{R.id.layoutMaterials, R.id.layoutGroups, R.id.layoutStores};
    }

    @Override
    public void startReport(View view) {
        super.startReport(view);
        // the stock on one day: the end date
        view.findViewById(R.id.layoutDate).setVisibility(View.GONE);
    }

    @Override
    public void onPrepare() {
        initOptions(4);
        addNumberOption(1, "Code", R.string.code);
        addNumberOption(2.5, "Name", R.string.acc_name);
        addEnabledOption("Qty", R.string.qty);
        addTextOption("MaterialGUID");
    }

    @Override
    public String buildQuery() {
        String dateTo = quote(endDateEdit.getDateEnd());
        String store = storesEdit.getGUID();
        String bills = " select sum(case BillsPatterns.IsInput when 0 then -(BillItems.Qty + BillItems.BonusQty) else BillItems.Qty + BillItems.BonusQty end) "
                + " from BillItems "
                + " inner join Bills on Bills.GUID = BillItems.ParentGUID "
                + " inner join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID "
                + " where BillItems.MaterialGUID = Materials.GUID and Bills.IsRecycleBin = 0 and Bills.IsPosted = 1 "
                + " and Bills.Date <= '" + dateTo + "'" + guidCondition("BillItems.StoreGUID", store);
        String pos = " select sum(case PosPatterns.TypeMerge when 1 then PosItems.Qty + PosItems.BonusQty else -(PosItems.Qty + PosItems.BonusQty) end) "
                + " from PosItems "
                + " inner join Pos on Pos.GUID = PosItems.ParentGUID "
                + " inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID "
                + " where PosItems.MaterialGUID = Materials.GUID and Pos.IsRecycleBin = 0 and Pos.IsExport = 0 "
                + " and Pos.Date <= '" + dateTo + "'" + guidCondition("PosPatterns.StoreGUID", store);
        return " select Materials.Code as Code, Materials." + AppHelper.getNameField() + " as Name"
                + ", Coalesce((" + bills + "), 0) + Coalesce((" + pos + "), 0) as Qty"
                + ", Materials.GUID as MaterialGUID "
                + " from Materials "
                + " where 1 = 1" + guidCondition("Materials.GUID", materialsEdit.getGUID())
                + guidCondition("Materials.GroupGUID", groupsEdit.getGUID())
                + " order by Materials.Code ";
    }

    @Override
    public void putExtras(Intent intent) {
        intent.putExtra("totalColumns", "Qty");
    }
}
