package arb.mhm.arbstandard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dot-matrix LCD line for the customer display: text is drawn as lit dots (lightOn) on unlit
 * dots (lightOff), rowCount dots high, and scrolls one dot column every timeMove ms while running:
 * towards the left, or towards the right when isRight (Arabic text). Set the fields, then restart;
 * destroy stops it.
 */
public class ArbViewLCD extends View {
    public String text = "";
    public int timeMove = 50;
    public int rowCount = 16;
    public boolean running = false;
    public boolean isRight = false;
    public int lightOff = Color.DKGRAY;
    public int lightOn = Color.GREEN;

    // dots[x][y]: the text's dot at column x and row y is lit.
    private boolean[][] dots = new boolean[0][0];
    private int position = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable move = new Runnable() {
        @Override
        public void run() {
            if (!running)
                return;
            position++;
            invalidate();
            postDelayed(this, timeMove);
        }
    };

    public ArbViewLCD(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Draws the text into a bitmap rowCount pixels high and keeps its pixels as dots.
    public void restart() {
        try {
            removeCallbacks(move);
            position = 0;
            Paint textPaint = new Paint();
            textPaint.setTextSize(rowCount);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float scale = rowCount / (metrics.descent - metrics.ascent);
            textPaint.setTextSize(rowCount * scale);
            int width = Math.max(1, (int) Math.ceil(textPaint.measureText(text)));
            Bitmap bitmap = Bitmap.createBitmap(width, rowCount, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawText(text, 0, -textPaint.getFontMetrics().ascent, textPaint);
            dots = new boolean[width][rowCount];
            for (int x = 0; x < width; x++)
                for (int y = 0; y < rowCount; y++)
                    dots[x][y] = Color.alpha(bitmap.getPixel(x, y)) > 127;
            bitmap.recycle();
            invalidate();
            if (running)
                postDelayed(move, timeMove);
        } catch (Exception e) {
            ArbGlobal.addError("ArbViewLCD001", e);
        }
    }

    public void destroy() {
        running = false;
        removeCallbacks(move);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(move);
        super.onDetachedFromWindow();
    }

    // Without a fixed height the dots are 4 dp.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = rowCount * Math.round(4 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rowCount <= 0 || getHeight() == 0)
            return;
        float dot = (float) getHeight() / rowCount;
        int columns = (int) (getWidth() / dot);
        int textWidth = dots.length;
        if (columns + textWidth == 0)
            return;
        // One pass: the text comes in at one edge and leaves at the other.
        int step = position % (columns + textWidth);
        for (int c = 0; c < columns; c++) {
            // The text's column shown at screen column c.
            int x = isRight ? c - step + textWidth : c - columns + step;
            for (int y = 0; y < rowCount; y++) {
                boolean lit = x >= 0 && x < textWidth && dots[x][y];
                paint.setColor(lit ? lightOn : lightOff);
                canvas.drawCircle(c * dot + dot / 2, y * dot + dot / 2, dot * 0.4f, paint);
            }
        }
    }
}
