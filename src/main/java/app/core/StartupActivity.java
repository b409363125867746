/*
 * Drives startup with timeStart as a progress counter from 0 to 100. startTimer schedules a
 * ProgressTask, which posts a ProgressTaskRunner that raises timeStart and calls indexTime.
 * indexTime runs the step for that value and schedules the next tick until 100, where showProgram
 * is called. The step methods have empty bodies here, and openConnection returns true. The rest
 * wraps runtime permission checks and restarting the process.
 */
package app.core;

import acc.db.arbdatabase.ArbDbProcessorActivity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import arb.mhm.arbbarcode.R;
import arb.mhm.arbstandard.ArbGlobal;

import java.util.Timer;
import java.util.TimerTask;

public class StartupActivity extends PartPanel {
    public boolean isDoubleClose = false;
    public boolean isShowProgram = false;
    public int timeStart = 0;

    public void startTimer(int delay) {
        // The Handler binds to the calling thread's looper, so every step runs on the thread that
        // first called startTimer, and that thread needs a looper.
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        TimerTask task = new ProgressTask(this, handler, delay);
        // Each call creates its own Timer; a zero delay is scheduled after 1 ms, while the task
        // keeps 0 so the runner loops.
        timer.schedule(task, delay == 0 ? 1 : delay);
        // The step's timer ends its own thread once the step has run.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
            }
        }, (delay == 0 ? 1 : delay) + 1);
    }

    public boolean checkPermission(@NonNull String permissionString) {
        try {
            // Returns false when the permission is not granted, requesting it with code 23 only
            // when no rationale should be shown; a granted permission or an exception gives true.
            if (ContextCompat.checkSelfPermission(this, permissionString) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionString)) {
                    ActivityCompat.requestPermissions(this, new String[]{permissionString}, 23);
                }
                return false;
            }
        } catch (Exception e) {
            addError("DB486", e);
        }
        return true;
    }

    public void closeAll() {
        super.finish();
        // System.exit(0) then ends the whole process, not just this activity.
        System.exit(0);
    }

    /**
     * Example with delay 10: the step at 10 calls startSetting, 25 reloadLanguageReg, 50
     * openConnection, 60 reloadLanguageDB, and 75 shows the loading message (only for delays above
     * 1). At 100 it calls showProgram, after about 100 ticks of 10 ms. A false result stops the
     * chain: a failed openConnection at 50 schedules no further tick.
     */
    public boolean indexTime(int delay) {
        try {
            if (timeStart == 10)
                startSetting();
            if (timeStart == 25)
                reloadLanguageReg();
            if (timeStart == 50 && !openConnection())
                return false;
            if (timeStart == 60)
                reloadLanguageDB();
            if (timeStart == 75 && delay > 1)
                ArbGlobal.showMes(this, getString(R.string.arb_loading) + " 75%");
            if (timeStart >= 100) {
                showProgram();
                return false;
            } else
                startTimer(delay);
        } catch (Exception e) {
            // The exception is logged and true is still returned, with no next tick if the throw
            // came before startTimer.
            addError("DB487", e);
        }
        return true;
    }

    public boolean openConnection() {
        return true;
    }

    public boolean permissionACCESS_COARSE_LOCATION() {
        ArbGlobal.addMes("******permissionACCESS_COARSE_LOCATION***********");
        // The fine-location result is discarded; only the coarse result is returned.
        checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        return checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public boolean permissionBLUETOOTH() {
        checkPermission(Manifest.permission.BLUETOOTH);
        // Only the BLUETOOTH_ADMIN check decides the result.
        return checkPermission(Manifest.permission.BLUETOOTH_ADMIN);
    }

    public void permissionCAMERA() {
        checkPermission(Manifest.permission.CAMERA);
    }

    public void permissionFullWifi() {
        checkPermission(Manifest.permission.INTERNET);
        checkPermission(Manifest.permission.ACCESS_NETWORK_STATE);
        checkPermission(Manifest.permission.CHANGE_WIFI_STATE);
        checkPermission(Manifest.permission.ACCESS_WIFI_STATE);
        checkPermission(Manifest.permission.CHANGE_WIFI_MULTICAST_STATE);
    }

    public boolean permissionREAD_BLUETOOTH_CONNECT() {
        boolean isGranted = true;
        try {
            // Below API 31 the check is skipped and the permission counts as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                isGranted = checkPermission(Manifest.permission.BLUETOOTH_CONNECT);
            }
        } catch (Exception ignored) {
        }
        return isGranted;
    }

    public boolean permissionREAD_CALL_LOG() {
        return checkPermission(Manifest.permission.READ_CALL_LOG);
    }

    public boolean permissionREAD_PHONE_STATE() {
        return checkPermission(Manifest.permission.READ_PHONE_STATE);
    }

    public boolean permissionWRITE_EXTERNAL_STORAGE() {
        return checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void reloadLanguageDB() {
    }

    public void reloadLanguageReg() {
    }

    public void restartApp() {
        try {
            Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(i);
            // closeAll ends the process right after the relaunch is requested.
            closeAll();
        } catch (Exception e) {
            ArbGlobal.addError("DB349", e);
        }
    }

    @Override
    public void showProcessorMes() {
        // Posted to the UI thread, so this may be called from any thread; failures to start the
        // activity are ignored.
        this.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(StartupActivity.this, ArbDbProcessorActivity.class);
                startActivity(intent);
            } catch (Exception ignored) {
            }
        });
    }

    public void showProgram() {
    }

    @Override
    public void startSetting() {
    }
}
