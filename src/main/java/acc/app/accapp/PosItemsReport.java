package acc.app.accapp;

import android.view.View;

import app.core.AppHelper;

import com.Q_Link.smartpos.R;

/**
 * The items sold at the POS: the lines of the POS bills of the period from the sources checked on
 * the screen (the POS patterns, loadSourceList), a material or a group narrowing them, in the
 * columns PartsPreview reads (code, name, quantity and amount, the material and the bill);
 * PartsPreview adds each line's unit price and the totals. A row opens its material and its bill.
 */
public class PosItemsReport extends FilterReport {

    @Override
    public int getLayoutRes() {
        prefix = "pos_items_report";
        return super.getLayoutRes();
    }

    @Override
    public String getReportTitle() {
        return "Sold items";
    }

    @Override
    public int[] getFilterRows() {
        return new int[]{R.id.layoutMaterials, R.id.layoutGroups};
    }

    @Override
    public Class<?> getPreviewClass() {
        return PartsPreview.class;
    }

    @Override
    public void startReport(View view) {
        super.startReport(view);
        loadSourceList();
    }

    @Override
    public void onPrepare() {
        initOptions(13);
        addValueOption(1, "Date", R.string.acc_date);
        addNumberOption(0.7, "Number", R.string.number);
        addNumberOption(1.5, "Source", R.string.source_report);
        addNumberOption(1, "Code", R.string.code);
        addNumberOption(2, "Name", R.string.acc_name);
        addEnabledOption("Qty", R.string.qty);
        addDefaultOption("Price", R.string.price);
        addCheckOption(1, "Amount", R.string.total);
        addCheckOption(1, "Disc", R.string.disc);
        addCheckOption(1, "Extra", R.string.extra);
        addNumberOption(1.5, "Notes", R.string.notes);
        addTextOption("MaterialGUID");
        addTextOption("PosGUID");
    }

    @Override
    public String buildQuery() {
        if (isNoneChecked()) {
            return "";
        }
        String name = AppHelper.getNameField();
        return " select Pos.Date as Date, Pos.Number as Number, PosPatterns." + name + " as Source, Materials.Code as Code"
                + ", Materials." + name + " as Name, PosItems.Qty as Qty, 0 as Price, PosItems.TotalFinal as Amount"
                + ", PosItems.Disc as Disc, PosItems.Extra as Extra, PosItems.Notes as Notes"
                + ", PosItems.MaterialGUID as MaterialGUID, Pos.GUID as PosGUID "
                + " from PosItems "
                + " inner join Pos on Pos.GUID = PosItems.ParentGUID "
                + " inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID "
                + " inner join Materials on Materials.GUID = PosItems.MaterialGUID "
                + " where Pos.IsRecycleBin = 0 and Pos.PosPatternsGUID in (" + getQuotedCheckedGuids() + ") "
                + guidCondition("PosItems.MaterialGUID", materialsEdit.getGUID())
                + guidCondition("Materials.GroupGUID", groupsEdit.getGUID()) + dateCondition("Pos.Date")
                + " order by Pos.Date, Pos.Number, PosItems.Number ";
    }
}
