package app.core;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handler of a ClearableEditText: a tap released on its clear icon (on the left when
 * showClear is set, otherwise on the right) clears the field and runs its button action
 * (clickButton). Other touches are left to the edit text.
 */
public final class ButtonTouchListener implements View.OnTouchListener {
    public final ClearableEditText host;

    public ButtonTouchListener(ClearableEditText host) {
        this.host = host;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            if (host.readOnly || event.getAction() != MotionEvent.ACTION_UP)
                return false;
            int iconWidth = host.clearIcon != null ? host.clearIcon.getBounds().width() : 0;
            boolean onIcon;
            if (host.showClear)
                onIcon = event.getX() <= host.getPaddingLeft() + iconWidth;
            else
                onIcon = event.getX() >= host.getWidth() - host.getPaddingRight() - iconWidth;
            if (!onIcon)
                return false;
            host.clear();
            host.clickButton();
            return true;
        } catch (Exception e) {
            arb.mhm.arbstandard.ArbGlobal.addError("DB470", e);
        }
        return false;
    }
}
