package acc.app.accapp;

import app.core.AppHelper;

import com.Q_Link.smartpos.R;

/**
 * Who touched which document: the bills, POS bills, bonds and POS bonds last saved in the period
 * (ModifiedDate), with their number and date, the user of the last save and the editor, the
 * device that saved them and their state (posted, deleted, offline). A user narrows it to the
 * documents that user saved or edited. Opened from a report row (ReportGridAdapter tag 14 passes
 * the row's document as "BillGUID") it shows that document only, whatever the period. A row
 * drills down to its document.
 */
public class RecordUsageStatusReport extends FilterReport {

    @Override
    public int getLayoutRes() {
        prefix = "record_usage_status";
        return super.getLayoutRes();
    }

    @Override
    public String getReportTitle() {
        return "Record usage status";
    }

    @Override
    public int[] getFilterRows() {
        return new int[]{R.id.layoutUsers};
    }

    @Override
    public void onPrepare() {
        initOptions(12);
        addNumberOption(1.5, "Source", R.string.source_report);
        addNumberOption(0.7, "Number", R.string.number);
        addValueOption(1, "Date", R.string.acc_date);
        addNumberOption(1.5, "Modified", R.string.last_updated);
        addNumberOption(1, "UserName", R.string.user);
        addNumberOption(1, "EditorName", R.string.editor);
        addNumberOption(1, "State", R.string.acc_type);
        addTextOption("BillsGUID");
        addTextOption("PosGUID");
        addTextOption("EntryGUID");
        addTextOption("PosBondsGUID");
        addTextOption("CustomerGUID");
    }

    /** One document table's rows: pattern table, its link column, the hidden link columns. */
    public final String documentQuery(String table, String patterns, String patternsColumn, String links, String customer, String condition) {
        String name = AppHelper.getNameField();
        return " select Coalesce(" + patterns + "." + name + ", '') as Source, " + table + ".Number as Number, " + table + ".Date as Date"
                + ", " + table + ".ModifiedDate as Modified, Coalesce(Users." + name + ", '') as UserName"
                + ", Coalesce(Editors." + name + ", '') as EditorName"
                + ", case when " + table + ".IsRecycleBin = 1 then 'Deleted' when " + table + ".IsOffline = 1 then 'Offline' else '' end as State"
                + links + ", " + customer + " as CustomerGUID "
                + " from " + table
                + " left join " + patterns + " on " + patterns + ".GUID = " + table + "." + patternsColumn
                + " left join Users on Users.GUID = " + table + ".UserGUID "
                + " left join Users as Editors on Editors.GUID = " + table + ".EditorGUID "
                + " where " + condition.replace("#", table);
    }

    @Override
    public String buildQuery() {
        String condition;
        if (!billHoldGuid.equals(EMPTY_GUID)) {
            condition = " #.GUID = '" + quote(billHoldGuid) + "' ";
        } else {
            condition = " 1 = 1 " + dateCondition("#.ModifiedDate");
            if (usersEdit != null && !usersEdit.isEmpty()) {
                String user = quote(usersEdit.getGUID());
                condition += " and (#.UserGUID = '" + user + "' or #.EditorGUID = '" + user + "') ";
            }
        }
        String empty = "'" + EMPTY_GUID + "'";
        return documentQuery("Bills", "BillsPatterns", "BillsPatternsGUID",
                ", Bills.GUID as BillsGUID, " + empty + " as PosGUID, " + empty + " as EntryGUID, " + empty + " as PosBondsGUID",
                "Bills.CustGUID", condition)
                + " union all " + documentQuery("Pos", "PosPatterns", "PosPatternsGUID",
                ", " + empty + " as BillsGUID, Pos.GUID as PosGUID, " + empty + " as EntryGUID, " + empty + " as PosBondsGUID",
                "Pos.CustomerGUID", condition)
                + " union all " + documentQuery("Bonds", "BondsPatterns", "BondsPatternsGUID",
                ", " + empty + " as BillsGUID, " + empty + " as PosGUID, Bonds.EntryGUID as EntryGUID, " + empty + " as PosBondsGUID",
                empty, condition)
                + " union all " + documentQuery("PosBonds", "PosBondsPatterns", "BondsPatternsGUID",
                ", " + empty + " as BillsGUID, " + empty + " as PosGUID, " + empty + " as EntryGUID, PosBonds.GUID as PosBondsGUID",
                empty, condition)
                + " order by Modified ";
    }
}
