/*
 * Uploads a local backup file to Google Drive through the Google Play services GoogleApiClient. On
 * API level 30 or below, the constructor builds the client on the UI thread and connects.
 * onConnected then requests new Drive contents, the contents callback starts a DriveBackupTask
 * with them, and writeFileContents copies the file into the contents' output stream.
 * DriveFileCallback tells the user whether the save succeeded and posts a DisconnectRunnable. A
 * failed connection shows a failure message and then starts the result's resolution or an error
 * dialog. All callbacks share the activity, file and client fields of one instance.
 */
package app.pos;

import android.os.Build;
import android.os.Bundle;

import acc.db.arbdatabase.BaseActivity;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class GoogleDriveBackup {
    /**
     * Both stay null when the constructor skips setup on newer API levels.
     */
    public BaseActivity activity;
    public File backupFile;
    /**
     * Built once on first connect and reused if the constructor's runnable runs again on the same
     * instance.
     */
    public GoogleApiClient apiClient;
    public DriveConnectionCallbacks connectionCallbacks = new DriveConnectionCallbacks();
    public DriveConnectionFailedListener connectionFailedListener = new DriveConnectionFailedListener();
    public final DriveContentsCallback contentsCallback = new DriveContentsCallback();
    public final DriveFileCallback fileCallback = new DriveFileCallback();

    public GoogleDriveBackup(BaseActivity activity, File backupFile) {
        // Above API level 30 nothing is built or connected, so no callback ever fires.
        if (Build.VERSION.SDK_INT > 30) {
        } else {
            try {
                this.activity = activity;
                this.backupFile = backupFile;
                // Building and connecting the client run on the UI thread.
                this.activity.runOnUiThread(new Runnable() {
                    public final void run() {
                        try {
                            ArbGlobal.addMes("--------AppGoogleDrive: Open--------");
                            if (GoogleDriveBackup.this.apiClient == null) {
                                GoogleApiClient.Builder builder = (new GoogleApiClient.Builder(GoogleDriveBackup.this.activity)).addApi(Drive.API).addScope(Drive.SCOPE_FILE);
                                builder.addConnectionCallbacks(GoogleDriveBackup.this.connectionCallbacks);
                                builder.addOnConnectionFailedListener(GoogleDriveBackup.this.connectionFailedListener);
                                GoogleDriveBackup.this.apiClient = builder.build();
                            }

                            GoogleDriveBackup.this.apiClient.connect();
                        } catch (Exception e) {
                            ArbGlobal.addError("Acc670", e);
                        }

                    }
                });
            } catch (Exception e) {
                ArbGlobal.addError("Acc674", e);
            }

        }
    }

    /**
     * Copies the backup file into the Drive contents in 4096-byte chunks until read returns -1. If
     * the file is null or missing, it returns without writing. Errors are logged, not thrown.
     */
    public static void writeFileContents(GoogleDriveBackup backup, DriveContents contents) {
        try {
            if (backup.backupFile == null || !backup.backupFile.exists()) {
                return;
            }

            InputStream inputStream = new FileInputStream(backup.backupFile);
            OutputStream outputStream = contents.getOutputStream();

            try {
                byte[] buffer = new byte[4096];

                int read;
                while((read = inputStream.read(buffer)) >= 0) {
                    outputStream.write(buffer, 0, read);
                }
            } finally {
                // Both streams are closed even when a read or write fails.
                try {
                    outputStream.close();
                } finally {
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc675", e);
        }

    }

    /**
     * Lets Play services try to fix a failed connection. With a resolution, the result reaches the
     * activity under request code 15; without one, the standard error dialog is shown with request
     * code 0.
     */
    public final void handleConnectionFailure(ConnectionResult result) {
        try {
            if (result.hasResolution()) {
                result.startResolutionForResult(this.activity, 15);
                ArbGlobal.addMes("connectionFailed:01");
            } else {
                GoogleApiAvailability.getInstance().getErrorDialog(this.activity, result.getErrorCode(), 0).show();
                ArbGlobal.addMes("connectionFailed:00");
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc679", e);
        }

    }

    public final class DriveConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        private DriveConnectionFailedListener() {
        }

        /**
         * The failure message is shown before any resolution attempt, and the raw result is logged
         * afterwards.
         */
        public final void onConnectionFailed(ConnectionResult result) {
            try {
                ArbGlobal.addMes("ConnectionFailed: Drive");
                AppHelper.showMessage(R.string.mes_backup_operation_failed);
                GoogleDriveBackup.this.handleConnectionFailure(result);
                ArbGlobal.addMes(result.toString());
            } catch (Exception e) {
                ArbGlobal.addError("Acc679", e);
            }

        }
    }

    public final class DriveContentsCallback implements ResultCallback {
        public final void onResult(Result result) {
            // The cast assumes this callback is used only for the newDriveContents request.
            DriveApi.DriveContentsResult contentsResult = (DriveApi.DriveContentsResult)result;

            try {
                // An unsuccessful status is dropped without a message.
                if (contentsResult.getStatus().isSuccess()) {
                    DriveContents driveContents = contentsResult.getDriveContents();
                    (new DriveBackupTask(GoogleDriveBackup.this, driveContents)).start();
                }
            } catch (Exception e) {
                ArbGlobal.addError("Acc672", e);
            }

        }
    }

    public final class DriveFileCallback implements ResultCallback {
        public final void onResult(Result result) {
            // The message depends only on the status of the file result.
            AppHelper.showMessage(((DriveFolder.DriveFileResult)result).getStatus().isSuccess() ? R.string.mes_take_backup_successfully_server : R.string.mes_backup_operation_failed);
            ArbGlobal.addMes("--------AppGoogleDrive: Close--------");
            // The disconnect is posted to the UI thread, where the client was built.
            GoogleDriveBackup.this.activity.runOnUiThread(new DisconnectRunnable(GoogleDriveBackup.this));
        }
    }

    public final class DriveConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        public final void onConnected(Bundle bundle) {
            ArbGlobal.addMes("Connected: Drive");

            try {
                // The contents request is asynchronous; work continues in contentsCallback.
                Drive.DriveApi.newDriveContents(GoogleDriveBackup.this.apiClient).setResultCallback(GoogleDriveBackup.this.contentsCallback);
            } catch (Exception e) {
                ArbGlobal.addError("Acc671", e);
            }

        }

        /**
         * A suspension is only logged; nothing here reconnects.
         */
        public final void onConnectionSuspended(int cause) {
            ArbGlobal.addMes("ConnectionSuspended: Drive");
        }
    }
}
