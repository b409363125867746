/*
 * One tick of the display's idle timer. It counts ticks in LcdDisplayHelper.retryCount and, while
 * connected, redraws after more than 20 ticks and schedules the next tick.
 */
package app.pos;

import arb.mhm.arbstandard.ArbGlobal;

public final class TickRunnable implements Runnable {
    @Override
    public void run() {
        try {
            LcdDisplayHelper.retryCount = LcdDisplayHelper.retryCount + 1;
            if (LcdDisplayHelper.connected) {
                // With one-second ticks, the redraw comes on the 21st tick after a reset; once
                // disconnected, no further tick is scheduled.
                if (LcdDisplayHelper.retryCount > 20) {
                    LcdDisplayHelper.retryCount = 0;
                    LcdDisplayHelper.refreshLcd();
                }
                LcdDisplayHelper.scheduleReconnect();
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc692", ex);
        }
    }
}
