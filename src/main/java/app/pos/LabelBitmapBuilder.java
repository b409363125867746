/*
 * Draws a 128 x 40 white label bitmap with a bold centered title, an optional second line and an
 * optional image on the right. createLabelBitmap chooses the row height, draws the image, then
 * centers each text line in the width left of the image through drawCenteredText. rowHeight is a
 * field that every call overwrites.
 */
package app.pos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.core.FileHelper;

import arb.mhm.arbstandard.ArbGlobal;

public final class LabelBitmapBuilder {
    /**
     * Set by each createLabelBitmap call: 40 for a single line, 20 for two.
     */
    public int rowHeight = 20;

    public final Bitmap createLabelBitmap(String titleText, String secondaryText, String imageGuid) {
        try {
            if (secondaryText.equals("")) {
                // Without secondary text, the title row spans the full 40 px height. Otherwise
                // each row is 20 px high.
                this.rowHeight = 40;
            } else {
                this.rowHeight = 20;
            }
            Bitmap result = Bitmap.createBitmap(128, 40, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawColor(-1);
            // Text spans the full 128 px unless an image loads. A loaded image narrows the text
            // area to 88 px.
            int imageWidth = canvas.getWidth();
            if (!imageGuid.equals("00000000-0000-0000-0000-000000000000")) {
                imageWidth = canvas.getWidth();
                try {
                    Bitmap image = FileHelper.loadImageOrAsset(imageGuid, true);
                    if (image != null) {
                        imageWidth = canvas.getWidth() - 40;
                        // The image is scaled into the 40 x 40 square from x = 88 to 128.
                        canvas.drawBitmap(image, (Rect) null, new Rect(imageWidth, 0, canvas.getWidth(), 40), (Paint) null);
                    }
                } catch (Exception ex) {
                    ArbGlobal.addError("Acc099", ex);
                }
            }
            // With two lines, the title fills y 0 to 20 and the second line y 20 to 40; with one
            // line, the title fills 0 to 40.
            drawCenteredText(canvas, new Rect(0, 0, imageWidth, 0 + this.rowHeight), titleText);
            int y = 0 + this.rowHeight;
            if (!secondaryText.equals("")) {
                drawCenteredText(canvas, new Rect(0, y, imageWidth, y + this.rowHeight), secondaryText);
            }
            return result;
        } catch (Exception ex2) {
            ArbGlobal.addError("Acc606", ex2);
            return null;
        }
    }

    public final void drawCenteredText(Canvas canvas, Rect imageRect, String item) {
        try {
            Paint paintTitle = new Paint();
            paintTitle.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paintTitle.setColor(Color.BLACK);
            paintTitle.setTextAlign(Paint.Align.CENTER);
            paintTitle.setTextSize(15.0f);
            Rect bounds = new Rect();
            paintTitle.getTextBounds(item, 0, item.length(), bounds);
            // The baseline sits 0.4 of the text height below the rect's center. For a rect
            // centered at y = 10 and text 11 px high, it lands at 14.4.
            float y = ((float) imageRect.centerY()) + (((float) bounds.height()) * 0.4f);
            paintTitle.getTextBounds(item, 0, item.length(), new Rect());
            // With CENTER alignment, x is the rect's horizontal midpoint: 44 for a text area 88 px
            // wide.
            canvas.drawText(item, (float) (imageRect.left + ((imageRect.right - imageRect.left) / 2)), y, paintTitle);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc151", ex);
        }
    }
}
