/*
 * Runnable that asks the main activity to close everything.
 */
package app.core;

final public class CloseAllTask implements Runnable {

    @Override
    final public void run() {
        AppHelper.mainActivity.closeAll();
    }
}
