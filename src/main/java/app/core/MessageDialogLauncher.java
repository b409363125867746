/*
 * Shows a message dialog on the activity's UI thread, with the title looked up by key through
 * setTitle(String). OK dismisses the dialog. The share button gets a ShareClickListener but is
 * hidden when showShare is false. Outside touches do not close the dialog, and failures are logged
 * as DB183.
 */
package app.core;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import acc.db.arbdatabase.BaseActivity;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class MessageDialogLauncher {
  public MessageDialogLauncher(BaseActivity activity,
                        boolean showShare, String title, String message) {
    activity.runOnUiThread(new Runnable() {
      public void run() {
        try {
          ArabicAlignDialog dialog = new ArabicAlignDialog(activity,
              R.layout.arb_db_message, 0);

          dialog.setTitle(title);
          TextView textView = dialog.findViewById(R.id.textMessage);
          textView.setText(message);

          Button button = dialog.findViewById(R.id.butOk);
          button.setOnClickListener(new DismissClickListener(dialog));
          button = dialog.findViewById(R.id.butShare);
          button.setOnClickListener(new ShareClickListener(activity, title,
              message, dialog));
          if (!showShare) {
            button.setVisibility(View.GONE);
          }
          dialog.setCanceledOnTouchOutside(false);
          dialog.show();
        } catch (Exception exception) {
          ArbGlobal.addError("DB183", exception);
        }
      }
    });
  }
}
