/*
 * Collects up to five amount series keyed by date and renders them as a line chart on a bitmap.
 * The put methods share one table of date rows, so every series lines up on the same x positions;
 * drawChart then uses that table, and clear empties it for reuse. drawChart folds daily rows into
 * monthly totals when there are more than 35, sorts rows by date key, then draws grid, axes,
 * labels and the enabled series. The series are scaled so the largest amount reaches the top grid
 * line.
 */
package app.pos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

// =========================================================
// ChartRenderer
// Draws the multi-series line chart to a Bitmap.
// Supports up to 5 series: amount0..amount4.
// =========================================================
public final class ChartRenderer {

    // ----- Data entry for one chart point -----
    public final class DataEntry {
        public double amount0 = 0.0;
        public double amount1 = 0.0;
        public double amount2 = 0.0;
        public double amount3 = 0.0;
        public double amount4 = 0.0;
        public String date = "";
        public int dateKey = 0;
    }

    // ----- State -----
    public Bitmap bitmap;
    /**
     * A fixed pool of 400 reusable rows, of which only the first count are live; each new date
     * takes the next slot, so distinct dates must stay under 400.
     */
    public DataEntry[] entries = new DataEntry[400];
    public int count = 0;

    // ----- Enabled series flags -----
    public boolean hasAmount0 = false;
    public boolean hasAmount1 = false;
    public boolean hasAmount2 = false;
    public boolean hasAmount3 = false;
    public boolean hasAmount4 = false;

    /**
     * Every slot is filled once here, so the put methods and drawChart can write fields in place
     * without null checks.
     */
    public ChartRenderer() {
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new DataEntry();
        }
    }

    // =========================================================
    // Setters for each series slot
    // =========================================================

    public final void putAmount0(String date, double amount) {
        // The flag marks series 0 for drawing, even if every amount put into it is zero.
        hasAmount0 = true;
        // The dashes become zeros before ArbConvert.StrToInt, so YYYY-MM-DD becomes YYYY0MM0DD;
        // for date strings of equal width, numeric order then follows date order.
        int dateKey = ArbConvert.StrToInt(date.replace("-", "0"));
        boolean found = false;
        // Keys are unique in the table, so at most one row matches, and the new amount replaces
        // any earlier one for that date rather than adding to it.
        for (int i = 0; i < count; i++) {
            if (entries[i].dateKey == dateKey) {
                entries[i].amount0 = amount;
                found = true;
            }
        }
        // A new date appends a row whose other four amounts stay 0.0, so a date absent from one
        // series plots as zero there.
        if (!found) {
            entries[count].amount0 = amount;
            entries[count].date = date;
            entries[count].dateKey = dateKey;
            count++;
        }
    }

    /**
     * putAmount1 through putAmount4 repeat putAmount0 step for step, each writing its own amount
     * field and flag into the shared rows.
     */
    public final void putAmount1(String date, double amount) {
        hasAmount1 = true;
        int dateKey = ArbConvert.StrToInt(date.replace("-", "0"));
        boolean found = false;
        for (int i = 0; i < count; i++) {
            if (entries[i].dateKey == dateKey) {
                entries[i].amount1 = amount;
                found = true;
            }
        }
        if (!found) {
            entries[count].amount1 = amount;
            entries[count].date = date;
            entries[count].dateKey = dateKey;
            count++;
        }
    }

    public final void putAmount2(String date, double amount) {
        hasAmount2 = true;
        int dateKey = ArbConvert.StrToInt(date.replace("-", "0"));
        boolean found = false;
        for (int i = 0; i < count; i++) {
            if (entries[i].dateKey == dateKey) {
                entries[i].amount2 = amount;
                found = true;
            }
        }
        if (!found) {
            entries[count].amount2 = amount;
            entries[count].date = date;
            entries[count].dateKey = dateKey;
            count++;
        }
    }

    public final void putAmount3(String date, double amount) {
        hasAmount3 = true;
        int dateKey = ArbConvert.StrToInt(date.replace("-", "0"));
        boolean found = false;
        for (int i = 0; i < count; i++) {
            if (entries[i].dateKey == dateKey) {
                entries[i].amount3 = amount;
                found = true;
            }
        }
        if (!found) {
            entries[count].amount3 = amount;
            entries[count].date = date;
            entries[count].dateKey = dateKey;
            count++;
        }
    }

    public final void putAmount4(String date, double amount) {
        hasAmount4 = true;
        int dateKey = ArbConvert.StrToInt(date.replace("-", "0"));
        boolean found = false;
        for (int i = 0; i < count; i++) {
            if (entries[i].dateKey == dateKey) {
                entries[i].amount4 = amount;
                found = true;
            }
        }
        if (!found) {
            entries[count].amount4 = amount;
            entries[count].date = date;
            entries[count].dateKey = dateKey;
            count++;
        }
    }

    // =========================================================
    // clear()
    // Resets all entries and the flags of series 1..4.
    // =========================================================
    public final void clear() {
        // All 400 slots are zeroed, not just the first count, because the put methods append into
        // a slot without resetting its other amounts.
        hasAmount1 = false;
        hasAmount2 = false;
        hasAmount3 = false;
        hasAmount4 = false;
        count = 0;
        for (int i = 0; i < entries.length; i++) {
            entries[i].amount0 = 0.0;
            entries[i].amount1 = 0.0;
            entries[i].amount2 = 0.0;
            entries[i].amount3 = 0.0;
            entries[i].amount4 = 0.0;
            entries[i].date = "";
            entries[i].dateKey = 0;
        }
    }

    // =========================================================
    // drawChart(width, height)
    // Renders all enabled series to the internal Bitmap and returns it.
    // =========================================================
    public final Bitmap drawChart(int width, int height) {

        // ---- Step 1: aggregate by month if more than 35 entries ----
        if (count > 35) {
            // Step 1 rewrites the stored rows in place, so after a draw with more than 35 rows the
            // renderer holds month totals, and a later draw works on those.
            DataEntry[] newEntries = new DataEntry[count];
            for (int i = 0; i < count; i++) {
                newEntries[i] = new DataEntry();
            }
            for (int i = 0; i < count; i++) {
                // The first seven characters keep the year and month, so the key YYYY0MM0DD
                // becomes YYYY0MM; a date string shorter than seven characters would throw here.
                entries[i].date = entries[i].date.substring(0, 7);
                entries[i].dateKey = ArbConvert.StrToInt(entries[i].date.replace("-", "0"));
            }
            int newCount = 0;
            // Rows that share a month are summed in all five amounts; two rows with amount0 100
            // and 250 become one row of 350.
            for (int i = 0; i < count; i++) {
                boolean found = false;
                for (int s2 = 0; s2 < newCount; s2++) {
                    if (newEntries[s2].dateKey == entries[i].dateKey) {
                        newEntries[s2].amount0 += entries[i].amount0;
                        newEntries[s2].amount1 += entries[i].amount1;
                        newEntries[s2].amount2 += entries[i].amount2;
                        newEntries[s2].amount3 += entries[i].amount3;
                        newEntries[s2].amount4 += entries[i].amount4;
                        found = true;
                    }
                }
                if (!found) {
                    newEntries[newCount].date = entries[i].date;
                    newEntries[newCount].dateKey = entries[i].dateKey;
                    newEntries[newCount].amount0 = entries[i].amount0;
                    newEntries[newCount].amount1 = entries[i].amount1;
                    newEntries[newCount].amount2 = entries[i].amount2;
                    newEntries[newCount].amount3 = entries[i].amount3;
                    newEntries[newCount].amount4 = entries[i].amount4;
                    newCount++;
                }
            }
            // Only the first newCount slots are overwritten; later slots keep old values but lie
            // beyond count.
            count = newCount;
            for (int i = 0; i < count; i++) {
                entries[i].date = newEntries[i].date;
                entries[i].dateKey = newEntries[i].dateKey;
                entries[i].amount0 = newEntries[i].amount0;
                entries[i].amount1 = newEntries[i].amount1;
                entries[i].amount2 = newEntries[i].amount2;
                entries[i].amount3 = newEntries[i].amount3;
                entries[i].amount4 = newEntries[i].amount4;
            }
        }

        // ---- Step 2: sort entries by dateKey (bubble sort) ----
        boolean hasSwap = true;
        // This bubble sort swaps field values rather than row objects, so each slot keeps its
        // DataEntry, and it repeats passes until one makes no swap.
        while (hasSwap) {
            hasSwap = false;
            for (int i = 0; i < count - 1; i++) {
                if (entries[i].dateKey > entries[i + 1].dateKey) {
                    double temp0 = entries[i].amount0;
                    double temp1 = entries[i].amount1;
                    double temp2 = entries[i].amount2;
                    double temp3 = entries[i].amount3;
                    double temp4 = entries[i].amount4;
                    String tempD = entries[i].date;
                    int tempK = entries[i].dateKey;

                    entries[i].amount0 = entries[i + 1].amount0;
                    entries[i].amount1 = entries[i + 1].amount1;
                    entries[i].amount2 = entries[i + 1].amount2;
                    entries[i].amount3 = entries[i + 1].amount3;
                    entries[i].amount4 = entries[i + 1].amount4;
                    entries[i].date = entries[i + 1].date;
                    entries[i].dateKey = entries[i + 1].dateKey;

                    entries[i + 1].amount0 = temp0;
                    entries[i + 1].amount1 = temp1;
                    entries[i + 1].amount2 = temp2;
                    entries[i + 1].amount3 = temp3;
                    entries[i + 1].amount4 = temp4;
                    entries[i + 1].date = tempD;
                    entries[i + 1].dateKey = tempK;

                    hasSwap = true;
                }
            }
        }

        // ---- Step 3: allocate bitmap ----
        if (bitmap == null) {
            // The bitmap is created on the first call only; later calls clear and redraw it, so
            // their width and height are not applied.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(0xFFEEEEEE);
        paint.setStrokeWidth(1);

        // ---- Step 4: draw background horizontal/vertical grid lines ----
        int wideX = canvas.getHeight() / 9;
        // wideX, one ninth of the height, is the vertical step; wideY uses count + 2 columns,
        // which leaves a column of margin at each side. For a 1200 by 900 bitmap with 10 rows,
        // both steps are 100.
        int wideY = canvas.getWidth() / (count + 2);

        // Eight horizontal lines, at y 800 up to 100 in the example.
        for (int h = 0; h <= 7; h++) {
            float startY = (float) canvas.getHeight() - (h + 1) * wideX;
            float endY = (float) canvas.getHeight() - (h + 1) * wideX;
            canvas.drawLine(0, startY, canvas.getWidth(), endY, paint);
        }
        // count + 1 vertical lines walk left from the right edge, at x 1100 down to 100 in the
        // example: one per point column plus the y axis.
        for (int w = 0; w <= count; w++) {
            float startX = (float) canvas.getWidth() - (w + 1) * wideY;
            float endX = (float) canvas.getWidth() - (w + 1) * wideY;
            canvas.drawLine(startX, 0, endX, canvas.getHeight(), paint);
        }

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2);

        // ---- Step 5: draw axis lines ----
        canvas.drawLine(wideY,
                (float) canvas.getHeight() - wideX,
                (float) canvas.getWidth() - wideY,
                (float) canvas.getHeight() - wideX,
                paint);
        // The x axis lies on the bottom grid line (y 800) and the y axis on the first column (x
        // 100), rising to the top grid line.
        canvas.drawLine(wideY,
                wideX,
                wideY,
                (float) canvas.getHeight() - wideX,
                paint);

        // ---- Step 6: find max amount across all series (for scaling) ----
        double maxAmount = 0.0;
        // baseY is the gap between the bottom and top grid lines, 700 in the example; maxAmount
        // starts at 0, so with no positive amount it stays 0.
        double baseY = (float) canvas.getHeight() - (2 * wideX); // plot height in pixels

        // All five amounts count toward the maximum, whether or not their series is enabled.
        for (int j = 0; j < count; j++) {
            if (maxAmount < entries[j].amount0) maxAmount = entries[j].amount0;
            if (maxAmount < entries[j].amount1) maxAmount = entries[j].amount1;
            if (maxAmount < entries[j].amount2) maxAmount = entries[j].amount2;
            if (maxAmount < entries[j].amount3) maxAmount = entries[j].amount3;
            if (maxAmount < entries[j].amount4) maxAmount = entries[j].amount4;

            // Debug output for one specific amount value
            if (entries[j].amount0 == 15422)
                ArbGlobal.addMes(Strings.newBuilder("amount0:").append(Double.toString(maxAmount)).toString());
            if (entries[j].amount1 == 15422)
                ArbGlobal.addMes(Strings.newBuilder("amount1:").append(Double.toString(maxAmount)).toString());
            if (entries[j].amount2 == 15422)
                ArbGlobal.addMes(Strings.newBuilder("amount2:").append(Double.toString(maxAmount)).toString());
            if (entries[j].amount3 == 15422) {
                ArbGlobal.addMes(Strings.newBuilder("amount3:").append(Double.toString(maxAmount)).toString());
                ArbGlobal.addMes("date:" + entries[j].date);
            }
            if (entries[j].amount4 == 15422) {
                ArbGlobal.addMes(Strings.newBuilder("amount4:").append(Double.toString(maxAmount)).toString());
                ArbGlobal.addMes("date:" + entries[j].date);
            }
        }

        // ---- Step 7: compute scale ----
        double max = maxAmount / baseY; // amount per pixel

        // max is the amount per pixel used in steps 9 and 10, for example 3500 / 700 = 5; these
        // lines log count and the scale through ArbGlobal.
        ArbGlobal.addMes(Strings.newBuilder("----------count: ").append(Integer.toString(count)).toString());
        ArbGlobal.addMes("maxAmount: " + Double.toString(maxAmount));
        ArbGlobal.addMes("max: " + Double.toString(max));

        // ---- Step 8: draw X-axis date labels ----
        paint.setColor(Color.RED);
        paint.setStrokeWidth(5);
        // centerX moves one step before each label, so row j sits at (j + 2) * wideY, 200 to 1100
        // in the example, the same x the series points use.
        int centerX = wideY;
        float baseLineY = canvas.getHeight() - wideX;

        for (int j = 0; j < count; j++) {
            centerX += wideY;
            paint.setStrokeWidth(5);
            canvas.drawPoint(centerX, baseLineY, paint);
            paint.setTextSize(25);
            paint.setTextAlign(Paint.Align.CENTER);
            // Each date is rotated 45 degrees around a point half a step below the axis; save and
            // restore keep the rotation from reaching later drawing.
            canvas.save();
            canvas.rotate(-45, centerX, baseLineY + wideX / 2);
            canvas.drawText(entries[j].date, centerX, baseLineY + wideX / 2, paint);
            canvas.restore();
        }

        // ---- Step 9: draw Y-axis amount labels ----
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(5);
        int centerY = wideX;

        // Seven labels run down from the top grid line, each showing (baseY - (centerY - wideX)) *
        // max truncated to int. With max 5, y 100 reads 3500 and y 700 reads 500, and the baseline
        // itself gets no label.
        for (int v = 0; v < 7; v++) {
            centerY = v * wideX + wideX;
            paint.setStrokeWidth(5);
            canvas.drawPoint(wideY, centerY, paint);
            paint.setTextSize(25);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.save();
            canvas.rotate(-45, wideY - wideY / 10, centerY + wideX / 10);
            int vv = (int) ((baseY - (centerY - wideX)) * max);
            canvas.drawText(Integer.toString(vv), wideY - wideY / 10, centerY + wideX / 10, paint);
            canvas.restore();
        }

        // ---- Step 10: draw each enabled series ----
        for (int seriesIdx = 0; seriesIdx < 5; seriesIdx++) {
            boolean enabled = false;
            if (seriesIdx == 0 && hasAmount0) enabled = true;
            if (seriesIdx == 1 && hasAmount1) enabled = true;
            if (seriesIdx == 2 && hasAmount2) enabled = true;
            if (seriesIdx == 3 && hasAmount3) enabled = true;
            if (seriesIdx == 4 && hasAmount4) enabled = true;
            if (!enabled) continue;

            if (seriesIdx == 0) {
                paint.setColor(Color.BLUE);
            } else if (seriesIdx == 1) {
                paint.setColor(0xFF006F9E);
            } else if (seriesIdx == 2) {
                paint.setColor(0xFF297825);
            } else if (seriesIdx == 3) {
                paint.setColor(Color.RED);
            } else if (seriesIdx == 4) {
                paint.setColor(0xFF95C11F);
            }

            paint.setStrokeWidth(5);

            float startX = wideY;
            float startY;
            // endX of -1 means there is no previous point, so the first point of a series gets no
            // connecting line.
            float endX = -1;
            float endY = -1;

            for (int j = 0; j < count; j++) {
                double amountJ = entries[j].amount0;
                if (seriesIdx == 0) amountJ = entries[j].amount0;
                if (seriesIdx == 1) amountJ = entries[j].amount1;
                if (seriesIdx == 2) amountJ = entries[j].amount2;
                if (seriesIdx == 3) amountJ = entries[j].amount3;
                if (seriesIdx == 4) amountJ = entries[j].amount4;

                String strText = PosAppHelper.formatAmountWithSettings(amountJ, false);
                paint.setStrokeWidth(10);
                // A point sits amountJ / max pixels above the axis, so 3500 / 5 = 700 reaches y
                // 100. When max is 0, every point stays on the baseline and nothing is divided by
                // zero.
                startY = (float) (max == 0.0 ? baseLineY : (double) baseLineY - (amountJ / max));
                startX = startX + wideY;
                canvas.drawPoint(startX, startY, paint);
                paint.setStrokeWidth(3);
                if (endX != -1 && endX != -1)
                    canvas.drawLine(endX, endY, startX, startY, paint);
                endY = startY;
                endX = startX;

                paint.setTextSize(25);
                paint.setTextAlign(Paint.Align.RIGHT);
                // The formatted value is drawn right-aligned, a tenth of a step left of its point.
                canvas.drawText(strText, endX - wideY / 10, endY, paint);
                startX = endX;
            }
        }
        return bitmap;
    }
}
