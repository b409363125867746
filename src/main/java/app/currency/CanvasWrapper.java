package app.currency;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbImage;

import app.core.AppHelper;
import app.pos.PosAppHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawing surface of a report page: a bitmap (preview, receipt printers) or the canvas of a
 * PDF page. Report items are drawn through it in pixels.
 */
public final class CanvasWrapper {
    public Canvas canvas;

    // On/off lengths of the dashed line styles 3 (dash), 4 (dot) and 5 (dash-dot).
    public float[] dashIntervals = {10, 5};
    public float[] dotIntervals = {2, 3};
    public float[] dashDotIntervals = {10, 4, 2, 4};

    public CanvasWrapper(Bitmap bitmap) {
        this.canvas = new Canvas(bitmap);
    }

    public CanvasWrapper(Canvas canvas) {
        this.canvas = canvas;
    }

    /** Starts a page: paper is white. */
    public void begin() {
        canvas.drawColor(Color.WHITE);
    }

    public Rect makeRect(int left, int top, int width, int height) {
        return new Rect(left, top, left + width, top + height);
    }

    public void fillRect(Rect rect, int color) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        canvas.drawRect(rect, p);
    }

    /** The bitmap is scaled into rect; a null bitmap draws nothing. */
    public void drawBitmap(Bitmap bitmap, Rect rect) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, null, rect, p);
    }

    public Bitmap loadDrawable(int resId) {
        return ArbImage.getDrawable(AppHelper.appContext, resId);
    }

    /**
     * Draws text into rect: the background (unless transparent), the text in lines, then the
     * border. Lines break at "\n" and between words where a line would pass the width left
     * inside the margins; a word wider than that is broken where it reaches the edge. textAlign
     * places each line (1 left, 2 centre, 3 right); the lines together are centred vertically.
     * Text past the rect is cut off. The border is drawn with borderStyle (1 none, 2 solid,
     * 3 dash, 4 dot, 5 dash-dot) on the sides borderType names, borderWidth thick.
     */
    public void drawText(Rect rect, String text, int textColor, int backColor, int borderColor,
                         int borderStyle, int borderType, int textAlign, int margins, int fontSize,
                         boolean bold, boolean italic, boolean underline, boolean strikeout,
                         boolean transparent, int borderWidth) {
        try {
            if (!transparent) {
                fillRect(rect, backColor);
            }

            if (text != null && !text.equals("") && fontSize > 0) {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(textColor);
                p.setTextSize(fontSize);
                int style = Typeface.NORMAL;
                if (bold && italic) {
                    style = Typeface.BOLD_ITALIC;
                } else if (bold) {
                    style = Typeface.BOLD;
                } else if (italic) {
                    style = Typeface.ITALIC;
                }
                p.setTypeface(Typeface.create(Typeface.DEFAULT, style));
                p.setUnderlineText(underline);
                p.setStrikeThruText(strikeout);

                int left = rect.left + margins;
                int right = rect.right - margins;
                int width = Math.max(1, right - left);
                List<String> lines = wrapLines(text, p, width);

                Paint.FontMetrics fm = p.getFontMetrics();
                float lineHeight = fm.descent - fm.ascent;
                float y = rect.top + (rect.height() - lineHeight * lines.size()) / 2 - fm.ascent;

                canvas.save();
                canvas.clipRect(rect);
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    float lineWidth = p.measureText(line);
                    float x;
                    if (textAlign == 1) {
                        x = left;
                    } else if (textAlign == 3) {
                        x = right - lineWidth;
                    } else {
                        x = left + (width - lineWidth) / 2;
                    }
                    canvas.drawText(line, x, y, p);
                    y += lineHeight;
                }
                canvas.restore();
            }

            drawBorder(rect, borderColor, borderStyle, borderType, borderWidth);
        } catch (Exception e) {
            ArbGlobal.addError("DB480", e);
        }
    }

    /** Splits text into the lines drawText draws, each at most width wide. */
    public static List<String> wrapLines(String text, Paint p, int width) {
        List<String> lines = new ArrayList<String>();
        String[] paragraphs = text.split("\n", -1);
        for (int i = 0; i < paragraphs.length; i++) {
            String rest = paragraphs[i];
            if (p.measureText(rest) <= width) {
                lines.add(rest);
                continue;
            }
            while (!rest.equals("")) {
                int count = p.breakText(rest, true, width, null);
                if (count >= rest.length()) {
                    lines.add(rest);
                    break;
                }
                if (count <= 0) {
                    count = 1;
                }
                // Break at the last space that fits; a word with no space in reach is cut.
                int space = rest.lastIndexOf(' ', count);
                int end = space > 0 ? space : count;
                lines.add(rest.substring(0, end).trim());
                rest = rest.substring(end).trim();
            }
        }
        return lines;
    }

    /** The border of a text cell, drawn as ReportLayout draws the border of a box. */
    public void drawBorder(Rect rect, int color, int borderStyle, int borderType, int borderWidth) {
        if (borderStyle == 1 || borderWidth <= 0) {
            return;
        }
        Paint p = new Paint();
        p.setColor(color);
        p.setStrokeWidth(borderWidth);
        p.setStyle(Paint.Style.STROKE);
        if (borderStyle == 3) {
            p.setPathEffect(new DashPathEffect(dashIntervals, 0));
        } else if (borderStyle == 4) {
            p.setPathEffect(new DashPathEffect(dotIntervals, 0));
        } else if (borderStyle == 5) {
            p.setPathEffect(new DashPathEffect(dashDotIntervals, 0));
        }
        int half = borderWidth / 2;
        // rect.right and rect.bottom lie just outside the area, so those edges move in by 1.
        int inner = Math.max(half, 1);
        if (PosAppHelper.isReportType(borderType)) {
            canvas.drawLine(rect.left, rect.top + half, rect.right, rect.top + half, p);
        }
        if (PosAppHelper.isSalesType(borderType)) {
            canvas.drawLine(rect.left, rect.bottom - inner, rect.right, rect.bottom - inner, p);
        }
        if (PosAppHelper.isPurchaseType(borderType)) {
            canvas.drawLine(rect.left + half, rect.top, rect.left + half, rect.bottom - half, p);
        }
        if (PosAppHelper.isStoreType(borderType)) {
            canvas.drawLine(rect.right - inner, rect.top, rect.right - inner, rect.bottom - half, p);
        }
    }
}
