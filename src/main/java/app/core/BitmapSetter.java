/*
 * Runnable that loads the image at imagePath through AppHelper.loadBitmap with 600 and shows it in
 * the owner's qrView, logging any failure as DB055.
 */
package app.core;

import arb.mhm.arbstandard.ArbGlobal;

public final class BitmapSetter implements Runnable {
  public final ActivationDialog owner;
  public final String imagePath;

  public BitmapSetter(ActivationDialog owner, String imagePath) {
    this.owner = owner;
    this.imagePath = imagePath;
  }

  @Override
  public final void run() {
    try {
      owner.qrView.setImageBitmap(AppHelper.loadBitmap(600, imagePath));
    } catch (Exception ex) {
      ArbGlobal.addError("DB055", ex);
    }
  }
}
