package acc.app.accapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.core.AppPaths;
import app.core.FileHelper;
import app.pos.OptionLabels;
import app.pos.PosAppHelper;
import app.pos.RestoreDbThread;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The settings screen of the main menu ("settings_tools") and of the "setting" part: the general,
 * printing, stock, backup, sync and server, customer display and language settings on the layout setting_main
 * (each control tagged with its setting, SettingsActivity.bindSettings), the options of the POS,
 * bill and voucher patterns (PatternOptions; users with the bills_patterns permission), and the
 * doors to the POS settings (SettingPOS) and the renamed captions (SettingRename). Save, or closing
 * and answering OK, stores everything (SettingsActivity.finish, ReloadThread); Restore puts a
 * backup file back in place of the database (RestoreDbThread), which leaves the settings.
 */
public class SettingMain extends SettingsActivity {
    public PatternOptions patternOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.setting_main);
            setLayoutColorAndLang();
            ((TextView) findViewById(R.id.textTitle)).setText(getLang(R.string.settings_tools));
            findViewById(R.id.imageMenu).setOnClickListener(new CloseClickListener());
            findViewById(R.id.buttonSave).setOnClickListener(new CloseClickListener());
            setChoices((Spinner) findViewById(R.id.spinnerLanguage), OptionLabels.languages);
            setChoices((Spinner) findViewById(R.id.spinnerCustScreen), OptionLabels.secondaryScreens);
            setRows((Spinner) findViewById(R.id.spinnerPrinterBarcode), "Printers");
            bindSettings(findViewById(R.id.layout_main));
            if (PosAppHelper.canView("bills_patterns"))
                patternOptions = new PatternOptions(this, (Spinner) findViewById(R.id.spinnerPatternKind),
                        (Spinner) findViewById(R.id.spinnerPattern),
                        (LinearLayout) findViewById(R.id.layoutPatternOptions), posPatternsDef);
            else
                findViewById(R.id.layoutPatterns).setVisibility(View.GONE);
            findViewById(R.id.buttonSettingPos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(SettingMain.this, SettingPOS.class));
                }
            });
            findViewById(R.id.buttonRename).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(SettingMain.this, SettingRename.class));
                }
            });
            findViewById(R.id.buttonRestore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseBackup();
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Acc7120", e);
        }
    }

    /** ReloadThread, before saveSettings: the pattern on display keeps its options. */
    @Override
    public void onSettingsSaved() {
        if (patternOptions != null)
            patternOptions.save();
    }

    /** The backup files (.gbak, .zip) of the app's backup folder, newest first. */
    public File[] findBackups() {
        ArrayList<File> files = new ArrayList<File>();
        try {
            addBackups(new File(FileHelper.getBaseDir(), AppPaths.getAppDir() + "backup"), files);
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Acc7121", e);
        }
        return files.toArray(new File[0]);
    }

    private void addBackups(File dir, ArrayList<File> files) {
        File[] list = dir.listFiles();
        if (list == null)
            return;
        for (File file : list) {
            if (file.isDirectory())
                addBackups(file, files);
            else if (file.getName().endsWith(".gbak") || file.getName().endsWith(".zip"))
                files.add(file);
        }
    }

    /** Restore: the backups to choose from, then the confirmation. */
    public void chooseBackup() {
        try {
            final File[] files = findBackups();
            if (files.length == 0) {
                showMes(R.string.mes_no_backup);
                return;
            }
            String[] names = new String[files.length];
            for (int i = 0; i < files.length; i++)
                names[i] = files[i].getName();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getLang(R.string.restore_backup));
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmRestore(files[which]);
                }
            });
            builder.create().show();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7122", e);
        }
    }

    public void confirmRestore(final File file) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getLang(R.string.mes_restore_replaces));
            builder.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    restoreBackup(file);
                }
            });
            builder.setNegativeButton(getLang(R.string.cancel), null);
            builder.create().show();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7123", e);
        }
    }

    /** The database is replaced by file on RestoreDbThread; on success it leaves this screen. */
    public void restoreBackup(File file) {
        try {
            ProgressDialog progress = ProgressDialog.show(this, "", getLang(R.string.restore_please_wait), true);
            new RestoreDbThread(this, file, progress).start();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7124", e);
        }
    }
}
