package app.core;

import android.graphics.Color;

/**
 * Holder of label settings; defaults are empty text and hint, scale 1.0 and black.
 */
public final class LabelStyle {
    public String text = "";
    public String hint = "";
    public double scale = 1.0;
    public int color = Color.BLACK;
    // A row of the exchange-rate list: the currency and its rate
    public String guid = "";
    public String name = "";
    public double value;
}
