package acc.db.arbdatabase;

import android.content.Context;
import android.util.AttributeSet;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * Barcode field of the POS screen. A scanner in keyboard mode types the code followed by a line
 * break; when the text gets one, the field keeps the code alone and hands it to the listener set
 * with setOnSetBarcode.
 */
public class ArbDBEditPos extends ArbDBEditText {
    public interface OnSetBarcodeListener {
        void onSetBarcode(String barcode);
    }

    public OnSetBarcodeListener onSetBarcodeListener;
    /**
     * Off while the field replaces its own text, so that change is not taken as a new scan.
     */
    public boolean enterEnabled = true;

    public ArbDBEditPos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSetBarcode(OnSetBarcodeListener listener) {
        this.onSetBarcodeListener = listener;
    }

    @Override
    public void clickAfterText() {
        try {
            String text = getStr();
            if (!enterEnabled || (text.indexOf('\n') < 0 && text.indexOf('\r') < 0))
                return;
            enterEnabled = false;
            String barcode;
            try {
                // Whatever follows the first line break is dropped, e.g. "6281\n" gives "6281".
                barcode = text.split("[\r\n]", -1)[0].trim();
                setText(barcode);
                setSelection(barcode.length());
            } finally {
                enterEnabled = true;
            }
            if (onSetBarcodeListener != null && !barcode.equals(""))
                onSetBarcodeListener.onSetBarcode(barcode);
        } catch (Exception e) {
            ArbGlobal.addError("Wdg001", e);
        }
    }
}
