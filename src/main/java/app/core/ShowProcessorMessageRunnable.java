/*
 * Runnable that asks the shared activity to show its processor message.
 */
package app.core;

public final class ShowProcessorMessageRunnable implements Runnable {

    public final void run() {
        AppHelper.activity.showProcessorMes();
    }

}
