package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Stand-in for Google Drive's DriveContents: what is written to it is kept in memory until a
 * folder's createFile stores it.
 */
public final class DriveContents {
    public final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public OutputStream getOutputStream() {
        return data;
    }
}
