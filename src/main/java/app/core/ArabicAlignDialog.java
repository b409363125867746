/*
 * Dialog base that inflates a given layout without a window title, applies the app's dialog and
 * layout styles, and can realign the text views inside the layout with id layoutTexts. Both
 * constructors run initDialog, which stores the context that setTexts later needs. setTexts walks
 * the view tree through the recursive setGravity only when ArbInfo.isAutoArabic reports true for
 * that context.
 */
package app.core;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbInfo;

import com.Q_Link.smartpos.R;

public final class ArabicAlignDialog extends Dialog {
    public Context context;
    public ArabicAlignDialog(@NonNull Context context, int contentView, int title) {
        super(context);
        initDialog(context, contentView, title);
    }

    public ArabicAlignDialog(@NonNull Context context, int contentView, int title, boolean rtl) {
        super(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        initDialog(context, contentView, title);
    }

    /**
     * Recurses into nested LinearLayouts. The check order matters: RadioButton and CheckBox are
     * Buttons, and Button and EditText are TextViews, so the empty Button and EditText branches
     * keep those views out of the TextView case. Any exception stops the walk silently.
     */
    public final void setGravity(LinearLayout layout, boolean rtl){
        try {
            for (int index = 0; index < layout.getChildCount(); index++) {
                View view = layout.getChildAt(index);
                if (view instanceof LinearLayout) {
                    setGravity((LinearLayout) view, rtl);
                } else if (view instanceof RadioButton) {
                    ((RadioButton) view).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                } else if (view instanceof CheckBox) {
                    ((CheckBox) view).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                } else if (view instanceof Button) {
                } else if (view instanceof EditText) {
                } else if (view instanceof TextView) {
                    // rtl true puts plain text on the left and false on the right; setRtl and
                    // autoAlign both pass true.
                    if(rtl) {
                        ((TextView) view).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }else {
                        ((TextView) view).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public final boolean setRtl(){
        return setTexts(true);
    }
    public final boolean autoAlign(){ return setTexts(true); }
    public final boolean alignTexts(boolean rtl){ return setTexts(rtl); }
    /**
     * Returns true only after realigning. It returns false when auto-Arabic is off, or after an
     * error has been logged as DB325.
     */
    public final boolean setTexts(boolean rtl){
        try {
            LinearLayout mainLayout;
            if (ArbInfo.isAutoArabic(context)) {
                mainLayout = findViewById(R.id.layoutTexts);
                setGravity(mainLayout, rtl);
                return true;
            }
        }catch (Exception ex){
            ArbGlobal.addError("DB325",ex);
        }
        return false;
    }
    public final void setTitle(String title){
        TextView textView = findViewById(R.id.textTitle);
        textView.setText(AppHelper.getKeyString(title));
    }

    public final void initDialog(Context c, int contentView, int title){
        context = c;
        // Window features must be requested before content is set, and the styling calls below
        // need the views that setContentView inflates.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(contentView);

        AppHelper.applyDialogStyle(this);
        AppHelper.applyLayoutStyle(null,this, R.id.layout_main, false);

        // A title of 0 leaves the title view untouched; setTitle(String) instead looks its text up
        // by key.
        if(title != 0) {
            TextView textView = findViewById(R.id.textTitle);
            textView.setText(AppHelper.getResString(title));
        }
    }
}
