/*
 * Sizes and draws a report as one image. computeTotalHeight takes the width from the first type-2
 * item. It sums the heights of bands 3, 4, 5, 7 and 8, plus one type-6 row height per cursor row.
 * renderBitmap allocates a bitmap of that size and draws the bands in order, passing the running
 * height returned by one drawBand call into the next. It repeats band 6 once per row and crops
 * what stays unused. Items and cursor are stored only by computeTotalHeight, so a call with a
 * supplied canvas relies on an earlier call having stored them.
 */
package app.currency;

import android.graphics.Bitmap;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import app.core.AppHelper;

/**
 * Draws every row onto one tall bitmap with no page breaks. rowHeight stays 50 when no type-6 item
 * exists.
 */
public final class ContinuousLayout extends ReportLayout {

    public int rowHeight = 50;

    public final void computeTotalHeight(ReportItem[] items, ArbDbCursor cursor) {
        this.items = items;
        this.cursor = cursor;
        cursor.moveToFirst();

        // maxCols accumulates the total height; zeroing it first keeps a repeated call from adding
        // onto the previous total.
        maxCols = 0;
        // type 2 holds the page size
        for (int bandIndex = 0; bandIndex < this.items.length; bandIndex++) {
            if (this.items[bandIndex].type == 2) {
                maxRows = this.items[bandIndex].width;

                boolean keepTogether = this.items[bandIndex].keepTogether;
                break;
            }
        }

        for (int bandIndex = 0; bandIndex < this.items.length; bandIndex++) {
            // Only the first type-6 item sets the row height; with none the field keeps whatever
            // value it already has.
            if (this.items[bandIndex].type == 6) {
                rowHeight = this.items[bandIndex].height;
                break;
            }
        }

        for (int bandIndex = 0; bandIndex < this.items.length; bandIndex++) {
            if (this.items[bandIndex].type == 3 ||
                    this.items[bandIndex].type == 4 ||
                    this.items[bandIndex].type == 5 ||
                    this.items[bandIndex].type == 7 ||
                    this.items[bandIndex].type == 8) {
                maxCols += this.items[bandIndex].height;
            }
        }

        int rowCount = this.cursor.getCountRow();
        // Example: rowHeight 50, 12 rows and fixed bands of 40 + 30 + 20 + 60 + 50 = 200 give 50 *
        // 12 + 200 = 800.
        maxCols = (rowHeight * rowCount) + maxCols;
    }

    public final Bitmap renderBitmap(ReportItem[] items, ArbDbCursor cursor, CanvasWrapper canvas) {
        // str records how far rendering got and is passed to addError, so a logged failure shows
        // the last step reached.
        String str = "00";

        try {
            // A supplied canvas skips sizing and allocation; bitmap then stays null and the method
            // returns null.
            if (canvas == null) {
                computeTotalHeight(items, cursor);
            }

            resetTables();
            prepareBands();

            str = "00,01";
            Bitmap bitmap = null;
            boolean useTempCanvas = false;
            if (canvas == null) {
                useTempCanvas = true;
                bitmap = Bitmap.createBitmap(maxRows, maxCols, Bitmap.Config.ARGB_8888);
                canvas = new CanvasWrapper(bitmap);
            }

            str = "00,01,02";
            canvas.begin();

            int currentHeight = 0;
            currentHeight = drawBand(canvas, currentHeight, 3, false, false);

            str = str + ",03";
            currentHeight = drawBand(canvas, currentHeight, 4, false, false);

            str = str + ",04";
            currentHeight = drawBand(canvas, currentHeight, 5, false, true);

            str = str + ",05";
            this.cursor.moveToFirst();
            while (!this.cursor.isAfterLast()) {
                currentHeight = drawBand(canvas, currentHeight, 6, true, false);
                this.cursor.moveToNext();
            }
            // Rewinds so the cursor is on the first row again for bands 7 and 8 and for later
            // callers.
            this.cursor.moveToFirst();

            str = str + ",06";
            currentHeight = drawBand(canvas, currentHeight, 7, false, true);
            str = str + ",07";
            currentHeight = drawBand(canvas, currentHeight, 8, false, true);

            str = str + ",08";
            ArbGlobal.addMes("pageWidth: " + maxRows);
            ArbGlobal.addMes("PageHeight: " + maxCols + " / " + currentHeight);

            // Crop the unused space below the last band
            if (maxCols > currentHeight && currentHeight > 0 && useTempCanvas) {
                Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), currentHeight);
                AppHelper.recycleBitmap(bitmap);
                return bitmap2;
            }
            return bitmap;
        } catch (Exception ex) {
            ArbGlobal.addError("DB468", ex, str);
            return null;
        }
    }
}
