/*
 * Carries the favorite check back to the UI thread and shows the panel's add-or-delete prompt for
 * that button.
 */
package app.core;

final class FavResultRunnable implements Runnable {
    private final FavCheckThread thread;
    private final boolean exists;

    FavResultRunnable(FavCheckThread thread, boolean exists) {
        this.thread = thread;
        this.exists = exists;
    }

    @Override
    public void run() {
        thread.panel.showQuestionFav(exists, thread.position);
    }
}
