/*
 * Renders a ReportPreview2's report on a background thread and then, on the UI thread, adds one
 * ImageView per non-null page bitmap to the preview's page layout and clears the rendering flag.
 * The progress dialog is cancelled in the finally block as soon as rendering ends, while the page
 * views are added later by the posted runnable.
 */
package app.pos;

import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.widget.ImageView;

import arb.mhm.arbstandard.ArbGlobal;

public final class PreviewLoadThread extends Thread {
    public final ReportPreview2 preview;
    public final ProgressDialog progress;

    public PreviewLoadThread(ReportPreview2 preview, ProgressDialog dialog) {
        this.preview = preview;
        this.progress = dialog;
    }

    @Override
    public void run() {
        try {
            // The result is kept on the preview so recycle can free the bitmaps when the dialog
            // closes.
            preview.pages = preview.report.renderDefault();
            preview.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (preview.pages != null) {
                            for (int i = 0; i < preview.pages.length; i++) {
                                if (preview.pages[i] != null) {
                                    ImageView imageView = new ImageView(preview.dialog.getContext());
                                    imageView.setImageBitmap(preview.pages[i]);
                                    imageView.setPadding(0, 10, 0, 10);
                                    imageView.setLayoutParams(new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    imageView.setAdjustViewBounds(true);
                                    preview.pagesLayout.addView(imageView);
                                }
                            }
                        }
                        // Cleared only if this runnable finishes without error; an exception from
                        // renderDefault leaves it true.
                        preview.rendering = false;
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc358", e);
                    }
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Acc358", e);
        } finally {
            progress.cancel();
        }
    }
}
