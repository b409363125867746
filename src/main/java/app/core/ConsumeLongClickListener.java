/*
 * Long-click listener that returns true, consuming the long press so nothing else handles it.
 */
package app.core;

import android.view.View;

public final class ConsumeLongClickListener implements View.OnLongClickListener {
  @Override
  public final boolean onLongClick(View ignored) {
    return true;
  }
}
