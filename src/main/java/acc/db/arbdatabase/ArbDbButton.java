package acc.db.arbdatabase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button: a caption with an optional icon before it, and a count badge (a red circle
 * with the number) drawn in its top corner while the count is not zero.
 */
public class ArbDbButton extends Button {
    public boolean largeBadge = false;
    private int badge = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ArbDbButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcon(int resId) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void setIcon(Context context, int resId) {
        setIcon(resId);
    }

    public void setImage(Context context, int resId) { setIcon(resId); }

    public void setBadge(int count) {
        badge = count;
        refreshBadge();
    }

    public void refreshBadge() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badge == 0)
            return;
        float radius = largeBadge ? getTextSize() * 1.5f : getTextSize();
        float x = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? radius : getWidth() - radius;
        paint.setColor(Color.rgb(198, 40, 40));
        canvas.drawCircle(x, radius, radius * 0.9f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(radius * 0.9f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(Integer.toString(badge), x, radius - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
