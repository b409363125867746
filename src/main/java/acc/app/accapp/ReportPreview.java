package acc.app.accapp;

import acc.db.arbdatabase.BaseActivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.PreviewLabels;
import app.core.SettingsStore;
import app.currency.ColumnSpec;
import app.pos.PosAppHelper;
import app.pos.ReportPreview2;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * The report grid screen. A report screen (a GeneralReportActivity) hands its columns over with
 * setColumns (or applyOptions) and starts a subclass of this screen with the query in the extra
 * "sql" and the header texts of openReport ("typeReport", "dateFrom", "dateTo", "currencyReport",
 * "costReport", "searchReport", "filterNameReport", "isLatinName"). ReportLoader runs the query
 * into a ReportGridAdapter off the UI thread; the adapter hands itself back through setAdapter,
 * where the link columns of the rows are read and the subclass hook fillRows (prepareRows) adjusts
 * the cells and adds footer lines with addRowText (setSummaryLine). A tap on a selected row opens
 * its drill-down dialog (ItemClickListener); the bar searches, previews and prints the grid,
 * exports it to PDF, Excel or CSV, and closes.
 */
public class ReportPreview extends BaseActivity {
    /** The columns of the report being opened, in the order of the query's columns. */
    public static ColumnSpec[] reportColumns;

    public ListView listView;
    public ReportGridAdapter gridAdapter;
    public String sql = "";
    public String typeReport = "";
    public String dateFrom = "";
    public String dateTo = "";
    public String currencyName = "";
    public String costName = "";
    public String searchText = "";
    public String filterName = "";
    public boolean isLatin = false;
    /** Footer lines ("label: value"), up to 15; they go to the print and the exports too. */
    public String[] rowTexts = new String[15];
    public int rowTextCount = 0;
    /** Printer profile of the print preview: -1 is the A4 page (see ReportPrinter). */
    public int printerSize = -1;
    public int printerMargin = 0;

    public static void setColumns(ColumnSpec[] options) {
        reportColumns = options;
    }

    public static void applyOptions(ColumnSpec[] options) {
        setColumns(options);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.preview);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                sql = extras.getString("sql", "");
                typeReport = extras.getString("typeReport", "");
                dateFrom = extras.getString("dateFrom", "");
                dateTo = extras.getString("dateTo", "");
                currencyName = extras.getString("currencyReport", "");
                costName = extras.getString("costReport", "");
                searchText = extras.getString("searchReport", "");
                filterName = extras.getString("filterNameReport", "");
                isLatin = extras.getBoolean("isLatinName", false);
            }
            ((TextView) findViewById(R.id.textTitle)).setText(getTitleText());
            findViewById(R.id.imageMenu).setOnClickListener(new BaseActivity.CloseClickListener());
            ((View) findViewById(R.id.imageShare).getParent()).setVisibility(View.GONE);
            ((View) findViewById(R.id.imageWhatsapp).getParent()).setVisibility(View.GONE);
            showTool(R.id.imageSearch, new SearchClickListener());
            showTool(R.id.imagePrint, new PrintClickListener(false));
            showTool(R.id.imagePDF, new PrintClickListener(true));
            showTool(R.id.imageExcel, new ExportClickListener(true));
            showTool(R.id.imageCSV, new ExportClickListener(false));
            setLayoutColorAndLang();
            loadReport();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1150", e);
        }
    }

    private void showTool(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(listener);
    }

    /** Runs the query again (after a restore, for example) and shows the new grid. */
    public final void loadReport() {
        try {
            rowTextCount = 0;
            ((LinearLayout) findViewById(R.id.layoutTotal)).removeAllViews();
            ProgressDialog dialog = ProgressDialog.show(this, "", getLang(R.string.print_please_wait), true);
            new ReportLoader(this, dialog).start();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1151", e);
        }
    }

    /** The report's name, then the period: "Ledger 2024-01-01 - 2024-01-31". */
    public final String getTitleText() {
        String title = typeReport;
        if (!dateFrom.equals("") || !dateTo.equals("")) {
            title += " " + PosAppHelper.toDateOnly(dateFrom) + " - " + PosAppHelper.toDateOnly(dateTo);
        }
        return title;
    }

    public ColumnSpec[] getColumns() {
        return reportColumns;
    }

    /** The database the query runs on; the activation reports use the activation server's. */
    public ArbDbSQL getDatabase() {
        return AppHelper.getDatabase();
    }

    public String getColumnTitle(int resId) {
        return getLang(resId);
    }

    /**
     * Called by the adapter once its cells are read (on the loader's thread, before the grid is
     * shown): the link columns fill the rows' GUIDs, then the subclass adjusts the rows.
     */
    public final void setAdapter(ReportGridAdapter adapter) {
        gridAdapter = adapter;
        linkRows(adapter);
        fillRows(adapter);
    }

    public void fillRows(ReportGridAdapter adapter) {
        prepareRows(adapter);
    }

    public void prepareRows(ReportGridAdapter adapter) {
    }

    /**
     * Hidden columns (weight 0) that carry the row's document or card: EntryGUID opens the entry's
     * bill, bond or entry; BillsGUID a bill (Bills); PosGUID a POS bill (Pos); PosBondsGUID a POS
     * bond; AccountGUID, CustomerGUID and MaterialGUID their cards and reports; BillRecoverGUID
     * and BondRecoverGUID a deleted bill or bond that can be restored.
     */
    public final void linkRows(ReportGridAdapter adapter) {
        try {
            for (int column = 0; column < adapter.columns.length && column < adapter.cells.length; column++) {
                String name = adapter.columns[column].columnName;
                for (int row = 0; row < adapter.rowCount; row++) {
                    String guid = adapter.cells[column][row];
                    if (guid == null || guid.equals("")) {
                        continue;
                    }
                    ReportGridAdapter.RowData data = adapter.rows[row];
                    if (name.equals("EntryGUID")) {
                        data.bondGuid = guid;
                    } else if (name.equals("BillsGUID")) {
                        data.posGuid = guid;
                    } else if (name.equals("PosGUID")) {
                        data.billGuid = guid;
                    } else if (name.equals("PosBondsGUID")) {
                        data.bondsGuid = guid;
                    } else if (name.equals("AccountGUID")) {
                        data.accountGuid = guid;
                    } else if (name.equals("CustomerGUID")) {
                        data.customerGuid = guid;
                    } else if (name.equals("MaterialGUID")) {
                        data.materialGuid = guid;
                    } else if (name.equals("BillRecoverGUID")) {
                        data.billRecoverGuid = guid;
                    } else if (name.equals("BondRecoverGUID")) {
                        data.bondRecoverGuid = guid;
                    }
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc1152", e);
        }
    }

    /** Sum of a column's shown values (formatted amounts included). */
    public static double sumColumn(ReportGridAdapter adapter, int column) {
        double total = 0;
        for (int row = 0; row < adapter.rowCount; row++) {
            total += ArbConvert.StrToDouble(adapter.cells[column][row]);
        }
        return total;
    }

    /**
     * Puts footer line index (0..14) under the grid; a later call with the same index replaces
     * it. Safe from the loader's thread.
     */
    public final void addRowText(final int index, final String text) {
        try {
            rowTexts[index] = text;
            if (index + 1 > rowTextCount) {
                rowTextCount = index + 1;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutTotal);
                        layout.removeAllViews();
                        for (int i = 0; i < rowTextCount; i++) {
                            if (rowTexts[i] == null) {
                                continue;
                            }
                            TextView line = new TextView(ReportPreview.this);
                            line.setText(rowTexts[i]);
                            line.setPadding(8, 2, 8, 2);
                            AppHelper.applyTextStyle(ReportPreview.this, line);
                            layout.addView(line);
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc1153", e);
                    }
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Acc1153", e);
        }
    }

    public final void setSummaryLine(int index, String text) {
        addRowText(index, text);
    }

    /** The footer lines in order, without the empty slots. */
    public final String[] getRowTexts() {
        int count = 0;
        for (int i = 0; i < rowTextCount; i++) {
            if (rowTexts[i] != null) count++;
        }
        String[] texts = new String[count];
        count = 0;
        for (int i = 0; i < rowTextCount; i++) {
            if (rowTexts[i] != null) texts[count++] = rowTexts[i];
        }
        return texts;
    }

    /**
     * Takes a deleted bill or bond out of the recycle bin (ReportGridAdapter tags 19 and 20): the
     * document and its entry come back, and the stock its lines moved is moved again, the
     * reverse of what deleting it did. Then the report runs again.
     */
    public void recover(String guid) {
        try {
            ArbDbSQL db = AppHelper.getDatabase();
            boolean restored = false;
            ArbDbCursor cursor = db.rawQuery(" select Bills.EntryGUID, Bills.StoreGUID, Coalesce(BillsPatterns.IsInput, 0) as IsInput from Bills "
                    + " left join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID where Bills.GUID = '" + quote(guid) + "' and Bills.IsRecycleBin = 1 ");
            try {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    restoreRow(db, "Bills", guid);
                    restoreEntry(db, cursor.getGuid("EntryGUID"));
                    AppHelper.recycleItems("BillItems", guid, cursor.getGuid("StoreGUID"), !cursor.getBool("IsInput"), false);
                    restored = true;
                }
            } finally {
                cursor.close();
            }
            cursor = db.rawQuery(" select Pos.GUID, PosPatterns.StoreGUID, Coalesce(PosPatterns.TypeMerge, 0) as TypeMerge from Pos "
                    + " left join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID where Pos.GUID = '" + quote(guid) + "' and Pos.IsRecycleBin = 1 ");
            try {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    String storeGuid = cursor.getGuid("StoreGUID");
                    if (!PosAppHelper.branch.storeGuid.equals("00000000-0000-0000-0000-000000000000")) {
                        storeGuid = PosAppHelper.branch.storeGuid;
                    }
                    restoreRow(db, "Pos", guid);
                    AppHelper.recycleItems("PosItems", guid, storeGuid, cursor.getInt("TypeMerge") != 1, true);
                    restored = true;
                }
            } finally {
                cursor.close();
            }
            if (db.getCount("Bonds", "GUID = '" + quote(guid) + "' and IsRecycleBin = 1") > 0) {
                String entryGuid = db.getValueGuid("Bonds", "EntryGUID", "GUID = '" + quote(guid) + "'");
                restoreRow(db, "Bonds", guid);
                restoreEntry(db, entryGuid);
                restored = true;
            }
            if (db.getCount("PosBonds", "GUID = '" + quote(guid) + "' and IsRecycleBin = 1") > 0) {
                restoreRow(db, "PosBonds", guid);
                restored = true;
            }
            if (!restored && db.getCount("EntryBonds", "GUID = '" + quote(guid) + "' and IsRecycleBin = 1") > 0) {
                restoreEntry(db, guid);
                restored = true;
            }
            if (restored) {
                showMes(R.string.meg_save_successfully);
                loadReport();
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc1154", e);
        }
    }

    private static void restoreRow(ArbDbSQL db, String tableName, String guid) {
        ArbDbStatement statement = db.compileStatement(" update " + tableName
                + " set  IsRecycleBin = ?,  DeviceSave = ?,  ModifiedDate = ?,  UserGUID = ?  where GUID = ? ");
        statement.bindBool(1, false);
        statement.bindInt(2, AppHelper.getDeviceId());
        statement.bindDateTime(3, AppHelper.getDateTimeNow());
        statement.bindGuid(4, AppHelper.userGuid);
        statement.bindGuid(5, guid);
        statement.executeUpdate();
    }

    private static void restoreEntry(ArbDbSQL db, String entryGuid) {
        if (entryGuid.equals("00000000-0000-0000-0000-000000000000") || entryGuid.equals("")) {
            return;
        }
        ArbDbStatement statement = db.compileStatement(" update EntryBonds set  IsRecycleBin = ?,  ModifiedDate = ?,  UserGUID = ?  where GUID = ? ");
        statement.bindBool(1, false);
        statement.bindDateTime(2, AppHelper.getDateTimeNow());
        statement.bindGuid(3, AppHelper.userGuid);
        statement.bindGuid(4, entryGuid);
        statement.executeUpdate();
    }

    /** A value for a quoted SQL literal: a'b becomes a''b. */
    public static String quote(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    /** The print header the exports carry: the period, the filter and what was searched. */
    public final String getNote() {
        String note = "";
        if (!dateFrom.equals("") || !dateTo.equals("")) {
            note = PosAppHelper.toDateOnly(dateFrom) + " - " + PosAppHelper.toDateOnly(dateTo);
        }
        if (!searchText.equals("")) {
            if (!note.equals("")) note += "  ";
            note += (filterName.equals("") ? "" : filterName + ": ") + searchText;
        }
        return note;
    }

    /** Writes the grid to an .xls (isExcel) or a .csv file and shares it. */
    public final void exportGrid(boolean isExcel) {
        try {
            if (gridAdapter == null || gridAdapter.rowCount == 0) {
                return;
            }
            if (!SettingsStore.checkPrintDemoLimit(this)) {
                return;
            }
            String[] footer = getRowTexts();
            if (isExcel) {
                ExcelReportWriter writer = new ExcelReportWriter(typeReport, false);
                writer.report = gridAdapter;
                writer.currency = currencyName;
                writer.costCenter = costName;
                writer.note = getNote();
                for (int i = 0; i < footer.length && i < writer.headers.length; i++) {
                    writer.headers[i] = footer[i];
                    writer.headerCount = i + 1;
                }
                writer.export();
            } else {
                CsvReportWriter writer = new CsvReportWriter(typeReport, false);
                writer.report = gridAdapter;
                writer.currency = currencyName;
                writer.costCenter = costName;
                writer.note = getNote();
                for (int i = 0; i < footer.length && i < writer.extraLines.length; i++) {
                    writer.extraLines[i] = footer[i];
                    writer.extraCount = i + 1;
                }
                writer.export();
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc1155", e);
        }
    }

    /** The grid as a printable report (ReportRequest) in the page preview (ReportPreview2). */
    public final ReportPreview2 showPrintPreview() {
        try {
            if (gridAdapter == null || gridAdapter.rowCount == 0) {
                return null;
            }
            ReportRequest request = new ReportRequest(isLatin, printerSize, printerMargin);
            request.table = gridAdapter;
            request.reportKey = typeReport;
            request.dateFrom = dateFrom;
            request.dateTo = dateTo;
            request.searchText = searchText;
            request.currencyName = currencyName;
            request.costCenterName = costName;
            request.filterName = filterName;
            String[] footer = getRowTexts();
            for (int i = 0; i < footer.length && i < request.totalTexts.length; i++) {
                request.totalTexts[i] = footer[i];
                request.totalCount = i + 1;
            }
            PreviewLabels labels = new PreviewLabels(1);
            labels.title = typeReport;
            labels.caption = searchText;
            return new ReportPreview2(this, request.getKey(), request, labels, false);
        } catch (Exception e) {
            ArbGlobal.addError("Acc1156", e);
            return null;
        }
    }

    public final class PrintClickListener implements View.OnClickListener {
        public final boolean isPdf;

        public PrintClickListener(boolean pdf) {
            isPdf = pdf;
        }

        @Override
        public void onClick(View v) {
            ReportPreview2 preview = showPrintPreview();
            if (preview != null && isPdf) {
                ReportPreview2.export(preview, false);
            }
        }
    }

    public final class ExportClickListener implements View.OnClickListener {
        public final boolean isExcel;

        public ExportClickListener(boolean excel) {
            isExcel = excel;
        }

        @Override
        public void onClick(View v) {
            exportGrid(isExcel);
        }
    }

    /** Asks for a text and selects the first row holding it (ReportGridAdapter.search). */
    public final class SearchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                if (gridAdapter == null) {
                    return;
                }
                final EditText text = new EditText(ReportPreview.this);
                text.setSingleLine(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(ReportPreview.this);
                builder.setView(text);
                builder.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!gridAdapter.search(text.getText().toString().trim())) {
                            showMes(R.string.mes_was_not_found);
                        }
                    }
                });
                builder.setNegativeButton(getLang(R.string.acc_cancel), null);
                builder.create().show();
            } catch (Exception e) {
                ArbGlobal.addError("Acc1157", e);
            }
        }
    }
}
