/*
 * Shows the bitmap as the whole content of a plain Dialog; the image's click listener holds the
 * dialog so it can dismiss it.
 */
package arb.mhm.arbstandard;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows a picture in a dialog; a tap on it closes the dialog.
 */
public class ArbDialogImage {

    public void Execute(Activity activity, Bitmap bitmap) {
        try {
            final Dialog dialog = new Dialog(activity);
            ImageView image = new ImageView(activity);
            // Sizes the view to the bitmap's aspect ratio, so no empty bands surround the picture.
            image.setAdjustViewBounds(true);
            image.setImageBitmap(bitmap);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(image);
            dialog.show();
        } catch (Exception e) {
            ArbGlobal.addError("ArbDialogImage001", e);
        }
    }
}
