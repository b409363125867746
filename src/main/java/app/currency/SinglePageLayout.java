/*
 * Renders a one-page report: stores items and cursor, sizes the bitmap from the first type-2 item,
 * draws band 3 from the top and returns the bitmap, or null after logging any error.
 */
package app.currency;

import android.graphics.Bitmap;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

/**
 * Draws only band 3 onto one bitmap. Its width and height are the width and height of the first
 * type-2 item.
 */
public final class SinglePageLayout extends ReportLayout {

    public final Bitmap renderBitmap(ReportItem[] items, ArbDbCursor cursor) {
        try {
            this.items = items;
            this.cursor = cursor;
            // Places the cursor on the first row before band 3 is drawn.
            cursor.moveToFirst();

            // type 2 holds the page size
            for (int bandIndex = 0; bandIndex < this.items.length; bandIndex++) {
                if (this.items[bandIndex].type == 2) {
                    maxRows = this.items[bandIndex].width;
                    maxCols = this.items[bandIndex].height;

                    boolean keepTogether = this.items[bandIndex].keepTogether;
                    break;
                }
            }

            // Tables are reset and bands prepared after the page size is known and before drawing,
            // the same order the other layouts use.
            resetTables();
            prepareBands();

            Bitmap bitmap = Bitmap.createBitmap(maxRows, maxCols, Bitmap.Config.ARGB_8888);
            final CanvasWrapper canvas = new CanvasWrapper(bitmap);
            canvas.begin();

            drawBand(canvas, 0, 3, false, false);
            return bitmap;
        } catch (Exception ex) {
            ArbGlobal.addError("DB468", ex);
            return null;
        }
    }
}
