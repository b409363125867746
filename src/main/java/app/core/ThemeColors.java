/*
 * Turns two optional color resources of an activity into ARGB ints at construction; a resource id
 * of 0 skips that lookup and leaves the color 0.
 */
package app.core;

import arb.mhm.arbactivity.ArbCompatActivity;
import arb.mhm.arbstandard.ArbGlobal;

public final class ThemeColors {
    public int backgroundColor = 0;
    public int textColor = 0;

    public ThemeColors(ArbCompatActivity arbCompatActivity, int backgroundRes, int textRes) {
        try {
            if (backgroundRes != 0) {
                this.backgroundColor = arbCompatActivity.getResources().getColor(backgroundRes);
            }
            if (textRes != 0) {
                this.textColor = arbCompatActivity.getResources().getColor(textRes);
            }
        } catch (Exception e) {
            // A failed lookup keeps the colors already set, so a bad text id still leaves a
            // resolved background.
            ArbGlobal.addError("ArbActivity 005", e);
        }
    }
}
