package app.pos;

import android.net.Uri;
import android.view.View;
import acc.db.arbdatabase.BaseActivity;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbInternet;

/**
 * Opens a map query for the coordinates, or for the address text when coordinates are missing.
 */
public final class MapLinkClickListener implements View.OnClickListener {
    public final String latitude;
    public final String longitude;
    public final String address;
    public final BaseActivity context;

    public MapLinkClickListener(String str, String str2, String str3, BaseActivity activity) {
        this.latitude = str;
        this.longitude = str2;
        this.address = str3;
        this.context = activity;
    }

    @Override
    public final void onClick(View view) {
        try {
            String str = ("http://maps.google.com/maps?q=loc:" + this.latitude) + "," + this.longitude;
            // If either coordinate is empty, the address is used instead. For example, "12.5" and
            // "44.1" give q=loc:12.5,44.1, while "12.5" and "" give q=loc:<address>. The address
            // is percent-encoded before it is appended.
            if (this.latitude.equals("") || this.longitude.equals("")) {
                str = "http://maps.google.com/maps?q=loc:" + Uri.encode(this.address);
            }
            ArbInternet.openURL(this.context, str);
        } catch (Exception e) {
            ArbGlobal.addError("Acc754", e);
        }
    }
}
