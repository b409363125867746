package arb.mhm.arbstandard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Colour choice: a grid of swatches (twelve hues in light, full and dark shades, and a row of
 * greys). The swatch of the current colour is outlined; a tap passes the chosen opaque colour to
 * the listener and closes the dialog.
 */
public class ArbColorPickerDialog extends Dialog {

    public interface OnColorSelectedListener {
        void colorSelected(Integer color);
    }

    public ArbColorPickerDialog(Context context, int color, final OnColorSelectedListener listener) {
        super(context);
        int size = Math.round(32 * context.getResources().getDisplayMetrics().density);
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(size / 4, size / 4, size / 4, size / 4);
        float[][] shades = {{0.4f, 1f}, {1f, 1f}, {1f, 0.6f}};
        for (int row = 0; row <= shades.length; row++) {
            LinearLayout line = new LinearLayout(context);
            for (int col = 0; col < 12; col++) {
                int swatch;
                if (row < shades.length)
                    swatch = Color.HSVToColor(new float[]{col * 30, shades[row][0], shades[row][1]});
                else
                    swatch = Color.HSVToColor(new float[]{0, 0, col / 11f});
                line.addView(newSwatch(context, swatch, color, listener), new LinearLayout.LayoutParams(0, size, 1));
            }
            grid.addView(line);
        }
        setContentView(grid);
    }

    private View newSwatch(Context context, final int swatch, int color, final OnColorSelectedListener listener) {
        View view = new View(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(swatch);
        // Colours may be stored without their alpha byte, so only RGB is compared.
        boolean isCurrent = (swatch & 0xFFFFFF) == (color & 0xFFFFFF);
        shape.setStroke(isCurrent ? 6 : 1, isCurrent ? Color.BLACK : Color.LTGRAY);
        view.setBackground(shape);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dismiss();
                    listener.colorSelected(swatch);
                } catch (Exception e) {
                    ArbGlobal.addError("ArbColorPickerDialog001", e);
                }
            }
        });
        return view;
    }
}
