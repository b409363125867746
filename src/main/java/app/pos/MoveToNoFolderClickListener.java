/*
 * Dialog button handler that moves the named entry under external storage to a new name formed by
 * dropping its last two characters and appending "_NO" and the path separator; the new name is
 * logged before FileHelper.moveFile runs.
 */
package app.pos;

import android.content.DialogInterface;

import arb.mhm.arbstandard.ArbGlobal;

import java.io.File;

import app.core.FileHelper;
import app.core.FileUtils;

public final class MoveToNoFolderClickListener implements DialogInterface.OnClickListener {

    public final String fileName;

    public MoveToNoFolderClickListener(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            File oldFileName = new File(FileUtils.getExternalStorage(),fileName);
            // Example: "abc12" becomes "abc_NO/" where the separator is "/". A name shorter than
            // two characters throws here and ends in the catch.
            String newFileName = fileName.substring(0,fileName.length()-2)+"_NO"+File.separator;
            ArbGlobal.addMes(newFileName);
            FileHelper.moveFile(oldFileName,new File(FileUtils.getExternalStorage(),newFileName));
        } catch(Exception e) {
            ArbGlobal.addError("Acc351", e);
        }
    }

}
