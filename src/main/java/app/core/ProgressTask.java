/*
 * Timer task for one startup step: it runs on the Timer's thread and only posts a
 * ProgressTaskRunner to the handler, so the step itself runs on the handler's thread.
 */
package app.core;

import android.os.Handler;

import java.util.TimerTask;

public final class ProgressTask extends TimerTask {
    public final StartupActivity activity;
    public final Handler handler;
    public final int delay;

    public ProgressTask(StartupActivity activity, Handler handler, int delay) {
        this.activity = activity;
        this.handler = handler;
        this.delay = delay;
    }

    @Override
    public final void run() {
        handler.post(new ProgressTaskRunner(this));
    }
}
