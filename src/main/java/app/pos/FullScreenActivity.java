/*
 * Activity base that puts the window into immersive full screen and keeps it there. hideSystemUi
 * records the SDK level, applies the visibility flags and installs a SystemUiVisibilityListener
 * that reapplies them when they are cleared. onWindowFocusChanged reapplies them when focus
 * returns.
 */
package app.pos;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import arb.mhm.arbstandard.ArbGlobal;

public class FullScreenActivity extends PosMenuBase {
    public int sdkVersion;

    public FullScreenActivity() {
    }

    public final void hideSystemUi() {
        try {
            // Until this runs, sdkVersion stays 0, so onWindowFocusChanged reapplies nothing.
            this.sdkVersion = Build.VERSION.SDK_INT;
            // Immersive sticky full screen: hide status and navigation bars
            this.getWindow().getDecorView().setSystemUiVisibility(5894);
            View decorView = this.getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(decorView));
        } catch (Exception e) {
            ArbGlobal.addError("Acc334", e);
        }

    }

    @SuppressLint("NewApi")
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        try {
            // Only on API level 19 or above, and only when focus is gained.
            if (this.sdkVersion >= 19 && hasFocus) {
                this.getWindow().getDecorView().setSystemUiVisibility(5894);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc334", e);
        }

    }
}
