/*
 * Worker thread that builds a license status line and posts it, as HTML, to a TextView on the
 * owner's UI thread. When PosAppHelper reports an expired license, it shows the used entry count
 * against AppPaths.getMaxRows. For example, 12 and 50 give the used-entry label, a coloured 12,
 * the from label and a coloured 50. Otherwise it uses the helper's own status text. Errors on
 * either thread are logged as DB054.
 */
package app.core;

import android.text.Html;
import android.widget.TextView;

import app.pos.PosAppHelper;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class HtmlStatusThread extends Thread {
  public final ActivationDialog owner;
  public final TextView statusView;

  public HtmlStatusThread(ActivationDialog owner, TextView statusView) {
    this.owner = owner;
    this.statusView = statusView;
  }

  @Override
  public final void run() {
    try {
      final String statusText;
      PosAppHelper helper = null;
      if (helper.isLicenseExpired()) {
        int usedEntrys = AppHelper.getUsedEntryCount();
        ArbGlobal.addMes("isDemo: True");
        statusText = AppHelper.getResString(R.string.used_entry) +
            ": <font color='#312783'>" +
            Integer.toString(usedEntrys) + "</font> " +
            AppHelper.getResString(R.string.from_) +
            " <font color='#1b5d1b'>" +
            Integer.toString(AppPaths.getMaxRows()) +
            "</font>";
      } else {
        statusText = helper.getLicenseStatusText();
      }
      owner.activity.runOnUiThread(new Runnable() {
        public void run() {
          try {
            statusView.setText(Html.fromHtml(statusText, null, null));
          } catch (Exception ex) {
            ArbGlobal.addError("DB054", ex);
          }
        }
      });
    } catch (Exception ex) {
      ArbGlobal.addError("DB054", ex);
    }
  }
}
