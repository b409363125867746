package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stand-in for a Google Drive folder: a local folder; createFile writes the contents there under
 * the change set's title and reports success, or failure when the write fails.
 */
public final class DriveFolder {
    public final File folder;

    public DriveFolder(File folder) {
        this.folder = folder;
    }

    public interface DriveFileResult extends Result {
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
                                                     DriveContents contents) {
        boolean ok;
        try {
            folder.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(folder, changeSet.title));
            try {
                contents.data.writeTo(out);
            } finally {
                out.close();
            }
            ok = true;
        } catch (Exception e) {
            ok = false;
        }
        final Status status = ok ? Status.SUCCESS : Status.FAILURE;
        return new PendingResult<DriveFileResult>(new DriveFileResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
