package app.core;

import android.content.Context;
import android.view.View;

import arb.mhm.arbstandard.ArbInternet;

public final class ShareClickListener implements View.OnClickListener {
    public final Context context;
    // Set by the message dialog: the text to share and the dialog that closes after it
    public String title;
    public String message;
    public ArabicAlignDialog dialog;

    public ShareClickListener(final Context context) {
        this.context = context;
    }

    public ShareClickListener(final Context context, String title, String message, ArabicAlignDialog dialog) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // A message dialog shares its own text and closes; the about box shares the app.
        if (dialog != null) {
            ArbInternet.shareText(context, title, message);
            dialog.dismiss();
            return;
        }
        // Uses the dialog's context so ArbInternet can start sharing from it.
        ArbInternet.shareApp(context);
    }
}
