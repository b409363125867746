package app.core;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbInternet;

public final class WebsiteClickListener implements View.OnClickListener {
    public final Context context;
    public final TextView textView;

    public WebsiteClickListener(Context context, TextView textView) {
        this.context = context;
        this.textView = textView;
    }

    @Override
    public final void onClick(View view) {
        String str = "";
        if (AppHelper.isArabic())
            str = "?hl=ar";
        ArbInternet.openURL(context, "http://" + textView.getText().toString() + "/" + str);
    }
}
