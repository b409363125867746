/*
 * Runnable whose only action is passing 2 to consumeEvent on the held EventSpinner.
 */
package app.core;

public final class RefreshRunnable implements Runnable {
  public final EventSpinner presenter;

  public RefreshRunnable(EventSpinner presenter) {
    this.presenter = presenter;
  }

  @Override
  public final void run() {
    presenter.consumeEvent(2);
  }
}
