/*
 * Shows the check-in list for the chosen date through PermanenceListAdapter and rebuilds it on the
 * refresh button and, when configured, on a Timer. Import opens a file picker, and
 * onActivityResult copies the chosen file into the cache. It then hands the copy and a progress
 * dialog to PermanenceLoadThread, which loads it off the UI thread. onDestroy cancels the timer so
 * no refresh runs after the screen closes.
 */
package acc.app.accapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import acc.app.acclib.CalendarEdit;
import acc.db.arbdatabase.BaseActivity;

import app.core.AppHelper;
import app.core.FileHelper;
import app.pos.PermanenceListAdapter;
import app.pos.PermanenceLoadThread;
import app.pos.PermanenceRefreshTask;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Timer;

/**
 * Attendance (Permanences): the employees' check-ins from the chosen date on, newest last; a
 * second tap on a row opens its card (CardPermanences). "Import" reads a fingerprint device's CSV
 * export (ImportTool.importPermanences). The list reloads itself every SettingsActivity.updateTime
 * seconds (PermanenceRefreshTask).
 */
public class EmployeePermanence extends BaseActivity {

    /** Request code of the picked CSV file. */
    public static final int REQUEST_IMPORT = 31;

    public ListView listView;
    public CalendarEdit dateEdit;
    public PermanenceListAdapter adapter;
    public Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.employee_permanence);
            setLayoutColorAndLang();
            ((TextView) findViewById(R.id.textTitle)).setText(getLang(R.string.human_resources));
            ((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new CloseClickListener());
            ((ImageView) findViewById(R.id.imageRefresh)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadData();
                }
            });
            dateEdit = (CalendarEdit) findViewById(R.id.editDate);
            dateEdit.init(this);
            Button buttonImport = (Button) findViewById(R.id.buttonImport);
            buttonImport.setText(getLang(R.string.form_import));
            buttonImport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppHelper.openFilePicker(EmployeePermanence.this, REQUEST_IMPORT);
                }
            });
            listView = (ListView) findViewById(R.id.listView);
            // The list is filled once before any timer is scheduled.
            reloadData();
            // Zero or less means no timer, and the list then changes only on refresh or import.
            // With 30, the first reload runs after 30000 ms and then every 30000 ms. The L suffix
            // keeps the multiplication in long.
            int seconds = SettingsActivity.updateTime;
            if (seconds > 0) {
                timer = new Timer();
                // Timer runs tasks on its own background thread. The task gets a Handler on the
                // main Looper because views may only be touched from the main thread.
                timer.schedule(new PermanenceRefreshTask(this, new Handler(Looper.getMainLooper())), seconds * 1000L, seconds * 1000L);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc7040", e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // timer is null when updateTime was zero or less, or when onCreate failed before
            // scheduling.
            if (timer != null)
                timer.cancel();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7041", e);
        }
        super.onDestroy();
    }

    /** The check-ins from the chosen date on; the chosen row stays the newest. */
    public void reloadData() {
        try {
            // A new adapter is built on every reload, and the date field is read again each time.
            adapter = new PermanenceListAdapter(this, listView, dateEdit.getDate());
            listView.setAdapter(adapter);
            // The check is needed because an empty list would make count - 1 equal -1.
            if (adapter.count > 0)
                listView.setSelection(adapter.count - 1);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7042", e);
        }
    }

    /** The picked CSV is copied into the app's cache and imported off the UI thread. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled picker or a missing file URI leave the screen
        // unchanged.
        if (requestCode != REQUEST_IMPORT || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        try {
            // The copy always has the same cache name, so each import overwrites the previous one.
            File file = new File(getCacheDir(), "permanences.csv");
            InputStream in = getContentResolver().openInputStream(data.getData());
            FileHelper.copyStream(in, new FileOutputStream(file));
            // The dialog is indeterminate and is handed to the load thread along with the copied
            // file's path.
            ProgressDialog progress = ProgressDialog.show(this, "", getLang(R.string.loading_please_wait), true);
            new PermanenceLoadThread(this, file.getPath(), progress).start();
        } catch (Exception e) {
            // An error opening or copying the file is logged and reported; the progress dialog has
            // not been shown at that point.
            ArbGlobal.addError("Acc7043", e);
            showMes(R.string.meg_there_error_file);
        }
    }
}
