/*
 * Background thread that imports one table from the CSV file at path. It maps the numeric mode to
 * a table name and calls ImportTool. The progress dialog is cancelled in finally, so it closes on
 * success, on an unknown mode and on error.
 */
package app.pos;

import acc.app.accapp.ImportExport;

import android.app.ProgressDialog;

import app.core.AppHelper;
import app.core.AppPaths;

import arb.mhm.arbstandard.ArbGlobal;

public final class ImportThread extends Thread {

    public final ImportExport exporter;
    public final int mode;
    public final String path;
    public final ProgressDialog progress;

    public ImportThread(ImportExport exporter, int mode, String path, ProgressDialog progress) {
        this.exporter = exporter;
        this.mode = mode;
        this.path = path;
        this.progress = progress;
    }

    @Override
    public void run() {
        try {
            ImportTool csv = new ImportTool(AppHelper.androidDb(), AppPaths.getAppDir());
            String tableName = null;
            // Modes 5 to 18 each select one table; any other mode returns without importing. Mode
            // 11 (Materials) does its own import and refresh, then returns before the shared call.
            if (mode==5) tableName = "Accounts";
            else if (mode==6) tableName = "Customers";
            else if (mode==7) tableName= "Hosts";
            else if (mode==8) tableName = "Tables";
            else if (mode==9) tableName= "Parts";
            else if (mode==10) tableName = "Groups";
            else if (mode==11) { csv.importTableFromFile(false, "Materials", path); ImportExport.refreshMaterials(exporter); return; }
            else if (mode==12) tableName = "Stores";
            else if (mode==13) tableName = "Notes";
            else if (mode==14) tableName = "Printers";
            else if (mode==15) tableName = "Taxes";
            else if(mode==16) tableName = "Employees";
            else if(mode==17) tableName = "SalarySystems";
            else if (mode==18) tableName="Gallery";
            else return;
            // Shared import call for every mapped table except Materials.
            csv.importTableFromFile(false, tableName, path);
        }
        catch (Exception e) {ArbGlobal.addError("Acc351", e);}
        finally {progress.cancel();}
    }
}
