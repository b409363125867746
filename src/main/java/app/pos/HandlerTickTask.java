/*
 * TimerTask that, on each run of the timer, posts a new TickRunnable to the given Handler, so the
 * tick runs on that Handler's thread.
 */
package app.pos;

import android.os.Handler;

import java.util.TimerTask;

public final class HandlerTickTask extends TimerTask {
    public final Handler handler;

    public HandlerTickTask(Handler value) {
        this.handler = value;
    }

    @Override
    public void run() {
        this.handler.post(new TickRunnable());
    }
}
