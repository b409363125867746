/*
 * Lists the card tables with their row counts and runs import, export or template creation on the
 * table the user checked. A row tap only stores selectedIndex, and each button first calls
 * checkSelected. Import launches a file picker whose request code is MODE_FIRST plus the index;
 * export and new each build a fresh ImportTool on the app database and folder. When the picker
 * returns, onActivityResult maps the request code back to a table, copies the chosen content into
 * a cache file named after it and starts an ImportThread with a progress dialog. refreshMaterials
 * lets that thread redraw the counts on the UI thread.
 */
package acc.app.accapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import acc.db.arbdatabase.BaseActivity;

import app.core.AppHelper;
import app.core.AppPaths;
import app.core.FileHelper;
import app.pos.ImportThread;
import app.pos.ImportTool;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * CSV import and export of the card tables (ImportTool): the tables with their row counts; for the
 * chosen one, "import" reads a picked CSV file (ImportThread, mode 5..18), "export" writes
 * <table>.csv into the app's documents folder and "new" writes an empty CSV with the table's
 * column names.
 */
public class ImportExport extends BaseActivity {

    /** The tables in the order of ImportThread's modes: MODE_FIRST + index. */
    public static final String[] TABLES = {"Accounts", "Customers", "Hosts", "Tables", "Parts", "Groups", "Materials",
            "Stores", "Notes", "Printers", "Taxes", "Employees", "SalarySystems", "Gallery"};
    /**
     * A picker's request code is MODE_FIRST plus the table's index, e.g. Materials at index 6 uses
     * 11; onActivityResult subtracts it to recover the table.
     */
    public static final int MODE_FIRST = 5;

    public ListView listView;
    /**
     * -1 means nothing is chosen yet; row taps set it, and reloadList restores the check mark from
     * it.
     */
    public int selectedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.import_export);
            setLayoutColorAndLang();
            ((TextView) findViewById(R.id.textTitle)).setText(getLang(R.string.export));
            ((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new CloseClickListener());
            listView = (ListView) findViewById(R.id.listView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedIndex = position;
                }
            });
            Button buttonImport = (Button) findViewById(R.id.buttonImport);
            buttonImport.setText(getLang(R.string.form_import));
            buttonImport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a selection the user gets the not-found message and nothing runs.
                    if (checkSelected())
                        AppHelper.openFilePicker(ImportExport.this, MODE_FIRST + selectedIndex);
                }
            });
            Button buttonExport = (Button) findViewById(R.id.buttonExport);
            buttonExport.setText(getLang(R.string.export));
            buttonExport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkSelected())
                        newTool().exportTable(TABLES[selectedIndex]);
                }
            });
            Button buttonNew = (Button) findViewById(R.id.buttonNew);
            buttonNew.setText(getLang(R.string.new1));
            buttonNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkSelected())
                        newTool().createCsvTemplate(TABLES[selectedIndex]);
                }
            });
            reloadList();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7070", e);
        }
    }

    public ImportTool newTool() {
        // A new tool for each action, bound to the current database and the app folder.
        return new ImportTool(AppHelper.getDatabase(), AppPaths.getAppDir());
    }

    public boolean checkSelected() {
        if (selectedIndex < 0) {
            showMes(R.string.not_found);
            return false;
        }
        return true;
    }

    /** Each table with its number of rows. */
    public void reloadList() {
        try {
            List<String> rows = new ArrayList<>();
            for (String table : TABLES) {
                int count = 0;
                try {
                    // A table whose count fails is logged and shown with 0, so one bad table does
                    // not stop the list.
                    count = AppHelper.getDatabase().getCount(table, "");
                } catch (Exception e) {
                    ArbGlobal.addError("Acc7071", e);
                }
                // E.g. a table of 120 rows shows as its translated name followed by (120).
                rows.add(AppHelper.translate(table) + " (" + count + ")");
            }
            // Single-choice rows in TABLES order, so a tapped position is also the table's index.
            listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, rows));
            if (selectedIndex >= 0)
                listView.setItemChecked(selectedIndex, true);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7072", e);
        }
    }

    /** After the materials import (ImportThread mode 11): the counts shown again, on the UI thread. */
    public static void refreshMaterials(final ImportExport screen) {
        // Called from the import thread, so the list reload is posted to the UI thread.
        screen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                screen.reloadList();
            }
        });
    }

    /** The picked CSV is copied into the app's cache and imported into its table off the UI thread. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes outside 5..18 belong to other results and are ignored, as are cancelled picks and
        // results without a URI.
        int index = requestCode - MODE_FIRST;
        if (index < 0 || index >= TABLES.length || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        try {
            // The picked content is first copied to a cache file so the import thread reads a
            // plain path; a copy failure shows the file-error message.
            File file = new File(getCacheDir(), TABLES[index] + ".csv");
            InputStream in = getContentResolver().openInputStream(data.getData());
            FileHelper.copyStream(in, new FileOutputStream(file));
            ProgressDialog progress = ProgressDialog.show(this, "", getLang(R.string.loading_please_wait), true);
            // The thread gets the original request code as its mode, along with the dialog it
            // shows while importing.
            new ImportThread(this, requestCode, file.getPath(), progress).start();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7073", e);
            showMes(R.string.meg_there_error_file);
        }
    }
}
