/*
 * Lists deleted documents from four tables in one grid and feeds their restore links to
 * ReportPreview. onPrepare declares the columns in the same order as the columns deletedQuery
 * selects. buildQuery builds one filter, lets deletedQuery turn it into a select per table, and
 * joins the four selects with union all, sorted by Modified.
 */
package acc.app.accapp;

import app.core.AppHelper;

import com.Q_Link.smartpos.R;

/**
 * The recycle bin: the bills, POS bills, bonds and POS bonds deleted in the period (the delete
 * sets IsRecycleBin and stamps ModifiedDate and the user), with their pattern, number, date,
 * amount and notes and who deleted them. A row's restore button (ReportGridAdapter tags 19 and
 * 20) brings the document back through ReportPreview.recover.
 */
public class RecycleBinReport extends FilterReport {

    @Override
    public int getLayoutRes() {
        prefix = "recycle_bin_report";
        return super.getLayoutRes();
    }

    @Override
    public String getReportTitle() {
        return "Recycle bin";
    }

    @Override
    public int[] getFilterRows() {
        return new int[]{R.id.layoutUsers};
    }

    @Override
    public Class<?> getPreviewClass() {
        return ReportPreview.class;
    }

    @Override
    public void onPrepare() {
        // There are nine options for the nine selected columns: seven shown values, then the two
        // text columns that carry the restore GUIDs.
        initOptions(9);
        addNumberOption(1.5, "Source", R.string.source_report);
        addNumberOption(0.7, "Number", R.string.number);
        addValueOption(1, "Date", R.string.acc_date);
        addCheckOption(1, "Total", R.string.total);
        addNumberOption(2, "Notes", R.string.notes);
        addNumberOption(1, "UserName", R.string.user);
        addNumberOption(1.5, "Modified", R.string.last_updated);
        addTextOption("BillRecoverGUID");
        addTextOption("BondRecoverGUID");
    }

    /** The deleted rows of one document table; total is its amount, recover its two link columns. */
    public final String deletedQuery(String table, String patterns, String patternsColumn, String total, String recover, String condition) {
        String name = AppHelper.getNameField();
        // Each '#' in the condition becomes the table name, so one filter serves all four tables.
        // The filter is appended right after IsRecycleBin = 1, so it must be empty or start with
        // its own "and".
        return " select Coalesce(" + patterns + "." + name + ", '') as Source, " + table + ".Number as Number, " + table + ".Date as Date"
                + ", " + total + " as Total, " + table + ".Notes as Notes, Coalesce(Users." + name + ", '') as UserName"
                + ", " + table + ".ModifiedDate as Modified" + recover
                + " from " + table
                + " left join " + patterns + " on " + patterns + ".GUID = " + table + "." + patternsColumn
                + " left join Users on Users.GUID = " + table + ".UserGUID "
                + " where " + table + ".IsRecycleBin = 1 " + condition.replace("#", table);
    }

    @Override
    public String buildQuery() {
        String condition = dateCondition("#.ModifiedDate");
        // A chosen user keeps only the rows whose UserGUID is that user; in the Bills select the
        // condition reads Bills.UserGUID.
        if (usersEdit != null && !usersEdit.isEmpty()) {
            condition += " and #.UserGUID = '" + quote(usersEdit.getGUID()) + "' ";
        }
        String empty = "'" + EMPTY_GUID + "'";
        // Each select fills the recover column that matches its kind and sets the other to the
        // EMPTY_GUID literal; Pos rows use BillRecoverGUID just as Bills rows do. A bond's total
        // is the sum of its entry's debit lines, so 150 and 50 give 200, and 0 when there are
        // none. A POS bond's total is Debit plus Credit. union all needs all four selects to keep
        // the same column order.
        return deletedQuery("Bills", "BillsPatterns", "BillsPatternsGUID", "Bills.TotalNet",
                ", Bills.GUID as BillRecoverGUID, " + empty + " as BondRecoverGUID", condition)
                + " union all " + deletedQuery("Pos", "PosPatterns", "PosPatternsGUID", "Pos.TotalNet",
                ", Pos.GUID as BillRecoverGUID, " + empty + " as BondRecoverGUID", condition)
                + " union all " + deletedQuery("Bonds", "BondsPatterns", "BondsPatternsGUID",
                "Coalesce((select sum(EntryBondsItems.Debit) from EntryBondsItems where EntryBondsItems.ParentGUID = Bonds.EntryGUID), 0)",
                ", " + empty + " as BillRecoverGUID, Bonds.GUID as BondRecoverGUID", condition)
                + " union all " + deletedQuery("PosBonds", "PosBondsPatterns", "BondsPatternsGUID", "PosBonds.Debit + PosBonds.Credit",
                ", " + empty + " as BillRecoverGUID, PosBonds.GUID as BondRecoverGUID", condition)
                + " order by Modified ";
    }
}
