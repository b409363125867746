/*
 * Sleeps 500 ms, then clears the form's changed flag through setChanged, which trackChanges can
 * still block.
 */
package app.core;

import arb.mhm.arbstandard.ArbGlobal;

public final class ReenableThread extends Thread {
  public final FormActivity activity;

  public ReenableThread(FormActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    ArbGlobal.sleepThread(500L);
    activity.setChanged(false);
  }
}
