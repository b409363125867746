/*
 * Restyles a view tree rooted at a LinearLayout found by id in an activity or dialog, in one of
 * two passes. A color pass swaps layout backgrounds through a theme table and paints buttons. A
 * size pass gives text controls a Large, Medium or Small text appearance plus an optional font
 * chosen from SettingsStore. Each pass is a set of overloads that walk TabHost, TabWidget,
 * FrameLayout and LinearLayout containers, picking the next overload by the child's runtime type.
 * Every overload catches and logs its own exceptions under a distinct code, so an error inside one
 * branch is logged there and the parent carries on with its next child.
 */
package app.core;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * Extends LangBaseActivity so that this instance is the Context for font loading,
 * setTextAppearance and runOnUiThread; the activity or dialog passed to the public methods is used
 * only to find the root view.
 */
public class ViewStyler extends LangBaseActivity {
    /**
     * Maps SettingsStore.indexScreenFont 1 to 4 onto one of four bundled fonts, taking the
     * print_ar set when indexLangUser is 1 and the print_en set for any other language index. Any
     * other font index returns null, which the setSize methods read as keeping the control's own
     * typeface. The settings are read on every call, so a change takes effect on the next size
     * pass.
     */
    private Typeface getFont() {
        int fontId = 0;
        
        if (SettingsStore.indexLangUser == 1) {
            switch (SettingsStore.indexScreenFont) {
                case 1:
                    fontId = R.font.print_ar1;
                    break;
                case 2:
                    fontId = R.font.print_ar2;
                    break;
                case 3:
                    fontId = R.font.print_ar3;
                    break;
                case 4:
                    fontId = R.font.print_ar4;
                    break;
                default:
                    return null;
            }
        } else {
            switch (SettingsStore.indexScreenFont) {
                case 1:
                    fontId = R.font.print_en1;
                    break;
                case 2:
                    fontId = R.font.print_en2;
                    break;
                case 3:
                    fontId = R.font.print_en3;
                    break;
                case 4:
                    fontId = R.font.print_en4;
                    break;
                default:
                    return null;
            }
        } 
        
        return ResourcesCompat.getFont(this, fontId);
    }
	
    /**
     * Entry point for the color pass. The view found by resId must be a LinearLayout, because a
     * ClassCastException from the cast is not caught here. If nothing is found, the null reaches
     * the LinearLayout overload, whose catch blocks log it.
     */
    public void setColorLayout(LangBaseActivity activity, int resId, ThemeColors[] themes) {
        setColorLayout((LinearLayout) activity.findViewById(resId), themes);
    }

    /**
     * Only this overload defers its work through runOnUiThread: on the UI thread the body runs at
     * once, and from another thread it is queued and may run after the caller has returned. It
     * posts to this activity's UI thread, not to the activity passed to the entry point.
     */
    private void setColorLayout(ScrollView scrollView, final ThemeColors[] themes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int count = scrollView.getChildCount();
                    View viewGroup;
                    // Only LinearLayout children are followed; any other child of the scroll view
                    // is left unstyled.
                    for (int index = 0; index < count; index++) {
                        viewGroup = scrollView.getChildAt(index);

                        if (viewGroup instanceof LinearLayout) {
                            setColorLayout((LinearLayout) viewGroup, themes);
                        }
                    }
                } catch (Exception e) {
                    ArbGlobal.addError("DB300", e);
                }
            }
        });
    }

    private void setColorLayout(FrameLayout frameLayout, ThemeColors[] themes) {
        try {
            int count = frameLayout.getChildCount();
            View viewGroup;

            // Only LinearLayout children are followed, so a view sitting directly in a FrameLayout
            // is not touched by this pass.
            for (int index = 0; index < count; index++) {
                viewGroup = frameLayout.getChildAt(index);

                if (viewGroup instanceof LinearLayout) {
                    setColorLayout((LinearLayout) viewGroup, themes);
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB292", e);
        }
    }

    /**
     * Recolors this layout first, then dispatches each child by type. The order of the checks
     * matters because of the widget class hierarchy. TabHost is tested before FrameLayout and
     * TabWidget before LinearLayout, which they extend. RadioButton and CheckBox are tested before
     * Button, so they land in their own empty branches and are left unpainted.
     */
    private void setColorLayout(LinearLayout linearLayout, ThemeColors[] themes) {
        try {
            setColorLayoutValue(linearLayout, themes);

            int count = linearLayout.getChildCount();
            View viewGroup;

            for (int index = 0; index < count; index++) {
                viewGroup = linearLayout.getChildAt(index);

                if (viewGroup instanceof TabHost) {
                    setColorLayout((TabHost) viewGroup, themes);
                } else if (viewGroup instanceof FrameLayout) {
                    setColorLayout((FrameLayout) viewGroup, themes);
                } else if (viewGroup instanceof TabWidget) {
                    setColorLayout((TabWidget) viewGroup, themes);
                } else if (viewGroup instanceof ScrollView) {
                    setColorLayout((ScrollView) viewGroup, themes);
                } else if (viewGroup instanceof LinearLayout) {
                    setColorLayout((LinearLayout) viewGroup, themes);
                } else if (setStyleView(viewGroup)) {
                } else if (viewGroup instanceof RadioButton) {
                } else if (viewGroup instanceof CheckBox) {
                } else if (viewGroup instanceof RadioGroup) {
                } else if (viewGroup instanceof Button) {
                    Button element = (Button) viewGroup;
                    try {
                        // Buttons get the first theme's textColor as their background. An empty
                        // themes array throws here and is logged under this code, so the remaining
                        // children are still processed.
                        element.setBackgroundColor(themes[0].textColor);
                    } catch (Exception e) {
                        ArbGlobal.addError("DB294", e);
                    }
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB295", e);
        }
    }

    /**
     * TabWidget children of a TabHost go to setElement instead of the TabWidget overload, and
     * FrameLayout children are walked; other children are skipped.
     */
    private void setColorLayout(TabHost tabHost, ThemeColors[] themes) {
        try {
            int count = tabHost.getChildCount();
            View viewGroup;
            
            for (int index = 0; index < count; index++) {
                viewGroup = tabHost.getChildAt(index);

                if (viewGroup instanceof TabWidget) {
                    setElement((TabWidget) viewGroup);
                }else if (viewGroup instanceof FrameLayout) {
                    setColorLayout((FrameLayout) viewGroup, themes);
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB301", e);
        }
    }

    /**
     * Follows only FrameLayout children of the tab strip; children of any other type are not
     * visited.
     */
    private void setColorLayout(TabWidget tabWidget, ThemeColors[] themes) {
        try {
            int count = tabWidget.getChildCount();
            View viewGroup;
            
            for (int index = 0; index < count; index++) {
                viewGroup = tabWidget.getChildAt(index);

                if (viewGroup instanceof FrameLayout) {
                    setColorLayout((FrameLayout) viewGroup, themes);
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB302", e);
        }
    }

    /**
     * Swaps this layout's background by matching its current color against each theme's
     * backgroundColor; on a match it sets that theme's textColor. A background that is not a
     * ColorDrawable counts as 0, so it matches a theme whose backgroundColor is 0. The loop
     * neither breaks nor re-reads the color, so when several themes match, the last one wins. With
     * themes {bg white, text black} and {bg white, text gray}, a white layout ends up gray.
     */
    private void setColorLayoutValue(LinearLayout linearLayout, ThemeColors[] themes) {
        try {
            Drawable drawable = linearLayout.getBackground();
            int color = 0;

            if (drawable instanceof ColorDrawable) {
                color = ((ColorDrawable) drawable).getColor();
            }

            int lenght = themes.length;

            for (int i = 0; i < lenght; i++) {
                if (themes[i].backgroundColor == color) {
                    linearLayout.setBackgroundColor(themes[i].textColor);
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB293", e);
        }
    }

    /**
     * Hook tried for every non-container child in the color pass, before the RadioButton,
     * CheckBox, RadioGroup and Button branches. Returning true marks the view as handled, and
     * those branches are skipped. The base version returns false for every view.
     */
    public boolean setStyleView(View view) {
        return false;
    }

    /**
     * Entry point for the size pass, with the same cast and null behavior as the color entry
     * point. Unlike the color pass, nothing here posts to the UI thread, so the whole walk runs on
     * the calling thread.
     */
    public void setSizeLayout(LangBaseActivity activity, int resId, SizeLevel sizeLevel) {
        setSizeLayout((LinearLayout) activity.findViewById(resId), sizeLevel);
    }

    private void setSizeLayout(ScrollView scrollView, SizeLevel sizeLevel) {
        try {
            int count = scrollView.getChildCount();
            View viewGroup;

            for (int index = 0; index < count; index++) {
                viewGroup = scrollView.getChildAt(index);

                if (viewGroup instanceof LinearLayout) {
                    setSizeLayout((LinearLayout) viewGroup, sizeLevel);
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB296", e);
        }
    }

    private void setSizeLayout(FrameLayout frameLayout, SizeLevel sizeLevel) {
        try {
            int count = frameLayout.getChildCount();
            View viewGroup;

            for (int index = 0; index < count; index++) {
                viewGroup = frameLayout.getChildAt(index);

                if (viewGroup instanceof LinearLayout) {
                    setSizeLayout((LinearLayout) viewGroup, sizeLevel);
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB298", e);
        }
    }

    /**
     * Uses the same type checks and order as the color walk, with leaf handlers added. Button is
     * tested before TextView because Button extends TextView, and RadioButton and CheckBox come
     * before both.
     */
    private void setSizeLayout(LinearLayout linearLayout, SizeLevel sizeLevel) {
        try {
            int count = linearLayout.getChildCount();
            View viewGroup;

            for (int index = 0; index < count; index++) {
                viewGroup = linearLayout.getChildAt(index);

                if (viewGroup instanceof TabHost) {
                    setSizeLayout((TabHost) viewGroup, sizeLevel);
                } else if (viewGroup instanceof FrameLayout) {
                    setSizeLayout((FrameLayout) viewGroup, sizeLevel);
                } else if (viewGroup instanceof TabWidget) {
                    setSizeLayout((TabWidget) viewGroup, sizeLevel);
                } else if (viewGroup instanceof ScrollView) {
                    setSizeLayout((ScrollView) viewGroup, sizeLevel);
                } else if (viewGroup instanceof LinearLayout) {
                    setSizeLayout((LinearLayout) viewGroup, sizeLevel);
                } else if (viewGroup instanceof RadioButton) {
                    setSizeRadioButton((RadioButton) viewGroup, sizeLevel);
                } else if (viewGroup instanceof CheckBox) {
                    setSizeCheckBox((CheckBox) viewGroup, sizeLevel);
                } else if (viewGroup instanceof RadioGroup) {
                } else if (viewGroup instanceof Button) {
                    setSizeButton((Button) viewGroup, sizeLevel);
                } else if (viewGroup instanceof TextView) {
                    setSizeTextView((TextView) viewGroup, sizeLevel);
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB303", e);
        }
    }

    /**
     * As in the color walk, TabWidget children go to setElement, not to the TabWidget size
     * overload.
     */
    private void setSizeLayout(TabHost tabHost, SizeLevel sizeLevel) {
        try {
            int count = tabHost.getChildCount();
            View viewGroup;
            
            for (int index = 0; index < count; index++) {
                viewGroup = tabHost.getChildAt(index);

                if (viewGroup instanceof TabWidget) {
                    setElement((TabWidget) viewGroup);
                }else if (viewGroup instanceof FrameLayout) {
                    setSizeLayout((FrameLayout) viewGroup, sizeLevel);
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB299", e);
        }
    }

    private void setSizeLayout(TabWidget tabWidget, SizeLevel sizeLevel) {
        try {
            int count = tabWidget.getChildCount();
            View viewGroup;
            
            for (int index = 0; index < count; index++) {
                viewGroup = tabWidget.getChildAt(index);

                if (viewGroup instanceof FrameLayout) {
                    setSizeLayout((FrameLayout) viewGroup, sizeLevel);
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB297", e);
        }
    }

    /**
     * A text appearance style also sets text color and typeface, so both are saved first and put
     * back afterwards, leaving only the size changed. A sizeLevel that is none of the three
     * values, such as null, skips the style but still restores the saved values and applies the
     * font. A non-null getFont result then replaces the restored typeface. The other setSize
     * methods follow the same steps with their own error codes.
     */
    public void setSizeRadioButton(RadioButton element, SizeLevel sizeLevel) {
        try {
            ColorStateList iColor = element.getTextColors();
            Typeface basicType = element.getTypeface();

            if (sizeLevel == SizeLevel.Large) {
                element.setTextAppearance(this, android.R.style.TextAppearance_Large);
            } else if (sizeLevel == SizeLevel.Medium) {
                element.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            } else if (sizeLevel == SizeLevel.Small) {
                element.setTextAppearance(this, android.R.style.TextAppearance_Small);
            }

            element.setTextColor(iColor);
            element.setTypeface(basicType);
            
            // Read after the restore so that the configured font wins over the control's original
            // one.
            Typeface currentType = getFont();

            if (currentType != null) {
                element.setTypeface(currentType);
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB304", e);
        }
    }

    /**
     * Same steps as setSizeRadioButton, applied to check boxes and logged under their own code.
     */
    public void setSizeCheckBox(CheckBox element, SizeLevel sizeLevel) {
        try {
            ColorStateList iColor = element.getTextColors();
            Typeface basicType = element.getTypeface();

            if (sizeLevel == SizeLevel.Large) {
                element.setTextAppearance(this, android.R.style.TextAppearance_Large);
            } else if (sizeLevel == SizeLevel.Medium) {
                element.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            } else if (sizeLevel == SizeLevel.Small) {
                element.setTextAppearance(this, android.R.style.TextAppearance_Small);
            }

            element.setTextColor(iColor);
            element.setTypeface(basicType);

            Typeface currentType = getFont();

            if (currentType != null) {
                element.setTypeface(currentType);
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB305", e);
        }
    }

    /**
     * Same save, restyle, restore and font steps, applied to buttons reached through the layout
     * walk.
     */
    public void setSizeButton(Button element, SizeLevel sizeLevel) {
        try {
            ColorStateList iColor = element.getTextColors();
            Typeface basicType = element.getTypeface();

            if (sizeLevel == SizeLevel.Large) {
                element.setTextAppearance(this, android.R.style.TextAppearance_Large);
            } else if (sizeLevel == SizeLevel.Medium) {
                element.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            } else if (sizeLevel == SizeLevel.Small) {
                element.setTextAppearance(this, android.R.style.TextAppearance_Small);
            }

            element.setTextColor(iColor);
            element.setTypeface(basicType);

            Typeface currentType = getFont();

            if (currentType != null) {
                element.setTypeface(currentType);
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB306", e);
        }
    }

    /**
     * Same steps for every TextView that did not match an earlier branch in the walk.
     */
    public void setSizeTextView(TextView element, SizeLevel sizeLevel) {
        try {
            ColorStateList iColor = element.getTextColors();
            Typeface basicType = element.getTypeface();

            if (sizeLevel == SizeLevel.Large) {
                element.setTextAppearance(this, android.R.style.TextAppearance_Large);
            } else if (sizeLevel == SizeLevel.Medium) {
                element.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            } else if (sizeLevel == SizeLevel.Small) {
                element.setTextAppearance(this, android.R.style.TextAppearance_Small);
            }

            element.setTextColor(iColor);
            element.setTypeface(basicType);
            
            Typeface currentType = getFont();

            if (currentType != null) {
                element.setTypeface(currentType);
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB307", e);
        }
    }
    
    /**
     * Dialog variant of the color entry point; it looks up the root in the dialog but still styles
     * through this activity.
     */
    public void setColorLayout(Dialog dialog, int resId, ThemeColors[] themes) {
        setColorLayout((LinearLayout) dialog.findViewById(resId), themes);
    }
    
    /**
     * Dialog variant of the size entry point, with the same LinearLayout cast requirement.
     */
    public void setSizeLayout(Dialog dialog, int resId, SizeLevel sizeLevel) {
        setSizeLayout((LinearLayout) dialog.findViewById(resId), sizeLevel);
    }
}
