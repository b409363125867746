package arb.mhm.arbstandard;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the app's layouts (the activation information dialog).
 */
public class ArbWebView extends WebView {

    public ArbWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
