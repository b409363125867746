/*
 * Translates visible captions at run time. setLayoutLang posts to the UI thread a walk of the view
 * tree that starts from a LinearLayout. The setElement overloads recurse by container type and
 * replace the text of each Button or TextView found directly in a LinearLayout with its
 * translation. getLang(String) asks AppGlobal.getLangText and falls back to the given text;
 * getLang(int) asks AppGlobal.getLang and falls back to the activity's own string resource. Each
 * overload catches its own exception, so a failure stops only the remaining children of that
 * container.
 */
package app.core;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;

public class LangBaseActivity extends AppActivity2 {
    public String getLang(int resID) {
        String result = "";
        try {
            result = AppGlobal.getLang(resID);
        } catch (Exception e) {
            ArbGlobal.addError("DB259", e);
            result = getString(resID);
        }
        return result;
    }

    public String getLang(String en){
        String result = "";
        try {
            result = AppGlobal.getLangText(en);
        }catch (Exception e){
            result = en;
            ArbGlobal.addError("DB289", e);
        }
        return result;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only LinearLayout children are followed here, so a TextView, ScrollView or TabHost placed
     * directly in a FrameLayout is not translated.
     */
    public void setElement(final FrameLayout ll){
        try {
            for(int i = 0; i < ll.getChildCount(); i++){
                View view = ll.getChildAt(i);
                if(view instanceof LinearLayout){
                    setElement((LinearLayout)view);
                }
            }
        }catch (Exception e){
            ArbGlobal.addError("DB253", e);
        }
    }

    public void setElement(final TabWidget tw){
        try {
            for (int i = 0; i < tw.getChildCount(); i++) {
                View view = tw.getChildAt(i);
                if (view instanceof FrameLayout) {
                    setElement((FrameLayout) view);
                }
            }
        }catch (Exception e){
            ArbGlobal.addError("DB255", e);
        }
    }

    public void setElement(final TabHost th){
        try {
            for (int i = 0; i < th.getChildCount(); i++) {
                View view = th.getChildAt(i);
                if (view instanceof TabWidget) {
                    setElement((TabWidget) view);
                } else if (view instanceof FrameLayout) {
                    setElement((FrameLayout) view);
                }
            }
        }catch (Exception e){
            ArbGlobal.addError("DB256", e);
        }
    }

    public void setElement(final ScrollView sv){
        try {
            for (int i = 0; i < sv.getChildCount(); i++) {
                View view = sv.getChildAt(i);
                if (view instanceof LinearLayout) {
                    setElement((LinearLayout) view);
                }
            }
        }catch (Exception e){
            ArbGlobal.addError("DB257", e);
        }
    }

    public void setElement(final LinearLayout ll){
        try {
            for (int i = 0; i < ll.getChildCount(); i++) {
                View view = ll.getChildAt(i);
                // TabHost and ScrollView both extend FrameLayout, and TabWidget extends
                // LinearLayout, so these tests must stay ahead of the FrameLayout and LinearLayout
                // ones to reach the specialised overloads.
                if (view instanceof TabHost) {
                    setElement((TabHost) view);
                } else if (view instanceof ScrollView) {
                    setElement((ScrollView) view);
                } else if (view instanceof FrameLayout) {
                    setElement((FrameLayout) view);
                } else if(view instanceof TabWidget){
                    setElement((TabWidget)view);
                } else if (view instanceof LinearLayout) {
                    setElement((LinearLayout) view);
                } else if (view instanceof Button) {
                    Button b = (Button) view;
                    String caption = b.getText().toString();
                    caption = getLang(caption);
                    b.setText(caption);
                } else if (view instanceof TextView) {
                    TextView b = (TextView) view;
                    String caption = b.getText().toString();
                    caption = getLang(caption);
                    b.setText(caption);
                }
            }
        }catch (Exception e){
            ArbGlobal.addError("DB254", e);
        }
    }

    /**
     * View text may only be changed on the UI thread, so the walk is posted with runOnUiThread;
     * when called on the UI thread it runs immediately.
     */
    public void setLayoutLang(final LinearLayout ll) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setElement(ll);
            }
        });
    }


}
