/*
 * Builds, fills and shows the about box entirely inside the constructor, so creating an
 * AboutDialog is enough to display it. The layout opens through ArabicAlignDialog and the version
 * line is filled in. Each text, button and image gets its own listener class for the website,
 * what's new, email, privacy, sales centre, share and rating actions. Any failure while looking up
 * or wiring views is logged as DB290 and ends construction early.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbSystem;

import com.Q_Link.smartpos.R;

public final class AboutDialog {
    /**
     * Public so other code can reach the shown dialog; the close button's listener dismisses it
     * through this field, which is already set by the time a click can arrive.
     */
    public ArabicAlignDialog dialog;

    public AboutDialog(final Context context) {
        try {
            int dialogLayoutId = R.layout.arc_about;
            int textAlignGravity = 0;
            boolean alignFlag = true;
            dialog = new ArabicAlignDialog(context, dialogLayoutId, textAlignGravity, alignFlag);
            dialog.alignTexts(false);
            TextView textVersion = dialog.findViewById(arb.mhm.arbbarcode.R.id.textVersion);
            // The label comes from a string resource and the version name from ArbSystem, joined
            // as label, colon, space, version name.
            textVersion.setText(context.getString(arb.mhm.arbbarcode.R.string.arb_version) + ": " + ArbSystem.getVersionName(context));
            TextView textWeb = dialog.findViewById(arb.mhm.arbbarcode.R.id.textWeb);
            textWeb.setOnClickListener(new WebsiteClickListener(context, textWeb));
            TextView textWhatNew = dialog.findViewById(R.id.textWhatNew);
            textWhatNew.setOnClickListener(new WhatsNewClickListener());
            TextView textEmail = dialog.findViewById(arb.mhm.arbbarcode.R.id.textEmail);
            textEmail.setOnClickListener(new EmailClickListener(context, textEmail));
            TextView textPrivacyPolicy = dialog.findViewById(R.id.textPrivacyPolicy);
            textPrivacyPolicy.setOnClickListener(new PrivacyClickListener(context));
            Button buttonClose = dialog.findViewById(arb.mhm.arbbarcode.R.id.buttonClose);
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    dialog.dismiss();
                }
            });
            Button buttonSalesCenter = dialog.findViewById(R.id.buttonSalesCenter);
            buttonSalesCenter.setOnClickListener(new SalesCenterClickListener());
            // Both buttons are restyled after lookup, overriding whatever background and text
            // colour the layout gave them.
            buttonClose.setBackgroundResource(R.drawable.arb_db_button_white);
            buttonClose.setTextColor(Color.BLACK);
            buttonSalesCenter.setBackgroundResource(R.drawable.arb_db_button_white);
            buttonSalesCenter.setTextColor(Color.BLACK);
            ImageView imageShare = dialog.findViewById(R.id.imageShare);
            imageShare.setOnClickListener(new ShareClickListener(context));
            ImageView imageReviews = dialog.findViewById(R.id.imageReviews);
            imageReviews.setOnClickListener(new RatingClickListener(context));
            imageReviews.setOnLongClickListener(new ReviewLongClickListener(context));
            // show() runs last, so an exception at any earlier lookup leaves the dialog built but
            // never shown.
            dialog.show();
        } catch (Exception e) {
            ArbGlobal.addError("DB290", e);
        }
    }
}
