/*
 * Runnable that, when run, puts the bitmap it was built with into the menu's image view. Any
 * exception is logged under its own error code rather than passed to whoever runs the task.
 */
package app.pos;

import acc.app.accapp.PosMenu;

import android.graphics.Bitmap;

import arb.mhm.arbstandard.ArbGlobal;

public final class BitmapUpdateTask implements Runnable {
    public final PosMenu menu;
    public final Bitmap bitmap;

    public BitmapUpdateTask(final PosMenu menu, final Bitmap bitmap) {
        super();
        this.menu = menu;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        try {
            menu.imageView.setImageBitmap(bitmap);
        } catch (Exception err) {
            ArbGlobal.addError("Acc868", err);
        }
    }
}
