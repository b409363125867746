package app.core;

import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.TextView;

import acc.db.arbdatabase.BaseActivity;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * Builds and displays the recovery QR code dialog.
 */
public final class RecoveryDialogHelper {

    /**
     * Displays the recovery dialog with the given QR code bitmap.
     * If the bitmap is null, the method returns without showing anything.
     *
     * @param activity the activity providing the context for the dialog
     * @param bitmap   the QR code bitmap to display, or {@code null} to skip
     */
    public void showRecovery(BaseActivity activity, Bitmap bitmap) {

        // A null bitmap shows nothing and logs nothing.
        if (bitmap == null)
            return;

        // Any failure while building or showing the dialog is logged under DB331 and not rethrown.
        // The OK button only dismisses the dialog.
        try {
            ArabicAlignDialog dialog = new ArabicAlignDialog(activity, R.layout.arb_db_recovery,
                    R.string.password_recovery);

            ((TextView) dialog.findViewById(R.id.textActive)).setText("ID: " + SettingsStore.activityID);

            ((android.widget.ImageView) dialog.findViewById(R.id.imageQR)).setImageBitmap(bitmap);

            ((Button) dialog.findViewById(R.id.buttonOK)).setOnClickListener(new DismissClickListener(dialog));

            dialog.show();
        } catch (Exception e) {
            ArbGlobal.addError("DB331", e);
        }
    }
}
