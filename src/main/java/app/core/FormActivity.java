/*
 * Screen base class that tracks unsaved edits and shows an optional blocking progress dialog.
 * setTrackChanges walks the view tree from layout_main and hooks text, check and radio widgets, so
 * any edit sets hasChanges through setChanged; it then clears the flag now and again after a
 * delay. finish is redirected to confirmExit, which closes at once when nothing changed and
 * otherwise asks whether to save, discard or stay. The real close is quitFinish calling the parent
 * finish. The wait helpers disable a view and, only in demoMode or when forced, show the
 * ProgressDialog held in pd; enableDialogOld reverses both.
 */
package app.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;

import acc.db.arbdatabase.BaseActivity;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public class FormActivity extends BaseActivity {

    public boolean hasChanges = false;
    /**
     * When false, setChanged ignores every call, so hasChanges keeps its last value.
     */
    public boolean trackChanges = true;
    /**
     * Set by a screen so that quitFinish asks the main activity to reload its balance before
     * closing.
     */
    public boolean reloadBalanceOnQuit = false;
    /**
     * Initialised from SettingsStore.enableOptionH; when true, every wait helper behaves as if
     * forced.
     */
    public boolean demoMode = SettingsStore.enableOptionH;
    public ProgressDialog pd;

    /**
     * The prompt is not cancelable. OK runs onSaveConfirmed, Cancel keeps the screen open, and No
     * calls quit and drops the edits.
     */
    public void confirmExit() {
        try {
            if (!hasChanges) {
                quit();
                return;
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(AppHelper.getResString(R.string.meg_want_save_changes));
            dialog.setCancelable(false);
            dialog.setPositiveButton(AppHelper.getResString(R.string.acc_ok), (dialog1, id) -> onSaveConfirmed());
            dialog.setNeutralButton(AppHelper.getResString(R.string.acc_cancel), new NoOpClickListener());
            dialog.setNegativeButton(AppHelper.getResString(R.string.acc_no), (dialog12, id) -> quit());
            dialog.create().show();
        } catch (Exception ex) {
            ArbGlobal.addError("DB432", ex);
        }

    }

    /**
     * Empty in this class, so OK only closes the prompt unless a subclass overrides this.
     */
    public void onSaveConfirmed() {
    }

    public void closeDialogWait(View vw) {
        enableDialogOld(vw, false);
    }

    /**
     * The demoMode field overrides the argument, so with it set the dialog is always dismissed.
     * The work is posted with runOnUiThread because the view and dialog must be touched on the UI
     * thread.
     */
    public final void enableDialogOld(final View vw, boolean forceDemoMode) {
        if (demoMode) {
            forceDemoMode = true;
        }

        final boolean _demoMode = forceDemoMode;
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (vw != null) {
                            vw.setEnabled(true);
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("DB031", e);
                    }
                    try {
                        if (_demoMode && pd != null) {
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("DB150", e);
                    }
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("DB218", e);
        }
    }

    public void setChanged(boolean value) {
        if (trackChanges) {
            hasChanges = value;
        }
    }

    /**
     * Every finish request, including the one from onBackPressed, goes through the save prompt.
     * quitFinish calls the parent finish directly so it does not loop back here.
     */
    @Override
    public void finish() {
        confirmExit();
    }

    public final void setChange(FrameLayout fr) {
        try {
            int count = fr.getChildCount();
            for (int index = 0; index < count; index++) {
                View object = fr.getChildAt(index);
                if (object instanceof LinearLayout) {
                    setChange((LinearLayout) object);
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("DB040", ex);
        }
    }

    /**
     * The check order matters: TabHost is a FrameLayout and TabWidget is a LinearLayout, so both
     * are tested before those general branches. Containers recurse, and leaf widgets get
     * listeners. Calling this twice on the same tree adds a second text watcher to each field.
     */
    public final void setChange(LinearLayout lv) {
        try {
            int count = lv.getChildCount();
            for (int index = 0; index < count; index++) {
                View view = lv.getChildAt(index);
                if (view instanceof TabHost) {
                    TabHost tabHost = (TabHost) view;
                    try {
                        int childCount = tabHost.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View Tab = tabHost.getChildAt(i);
                            if (Tab instanceof TabWidget) {
                                TabWidget tb = (TabWidget) Tab;
                                setElement(tb);
                            } else if (Tab instanceof FrameLayout) {
                                FrameLayout fr = (FrameLayout) Tab;
                                setChange(fr);
                            }

                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("DB041", e);
                    }
                } else if (view instanceof FrameLayout) {
                    setChange((FrameLayout) view);
                } else if (view instanceof TabWidget) {
                    TabWidget tabWidget = (TabWidget) view;
                    try {
                        int childCount = tabWidget.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View Tab = tabWidget.getChildAt(i);
                            if (Tab instanceof FrameLayout) {
                                FrameLayout fr = (FrameLayout) Tab;
                                setChange(fr);
                            }
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("DB039", e);
                    }
                } else if (view instanceof ScrollView) {
                    ScrollView scrollView = (ScrollView) view;
                    try {
                        int childCount = scrollView.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View sc = scrollView.getChildAt(i);
                            if (sc instanceof LinearLayout) {
                                setChange((LinearLayout) sc);
                            }
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("DB038", e);

                    }
                } else if (view instanceof LinearLayout) {
                    setChange((LinearLayout) view);
                } else if (view instanceof ClearableEditText) {
                    ClearableEditText et = (ClearableEditText) view;
                    try {
                        // All three callbacks mark the form changed, so even text set by code
                        // counts as an edit until resetChangedAfterDelay clears it.
                        et.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                setChanged(true);
                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                setChanged(true);
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                setChanged(true);
                            }
                        });
                    } catch (Exception e) {
                        ArbGlobal.addError("DB021", e);
                    }
                } else if (view instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) view;
                    try {
                        // setOnClickListener replaces any click listener the box already had.
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setChanged(true);
                            }
                        });
                    } catch (Exception ex) {
                    }
                } else if (view instanceof RadioButton) {
                    RadioButton radioButton = (RadioButton) view;
                    try {
                        radioButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setChanged(true);
                            }
                        });
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("DB020", ex);
        }
    }

    /**
     * Listeners are installed on the given window's layout_main, but edits there flip this
     * activity's hasChanges, because setChange and setChanged run on this.
     */
    public final void setTrackChanges(FormActivity Window) {
        try {
            LinearLayout ml = Window.findViewById(R.id.layout_main);
            setChange(ml);
            resetChangedAfterDelay();
        } catch (Exception ex) {
            ArbGlobal.addError("DB043", ex);
        }
    }

    /**
     * Passes no view and no force flag, so a dialog appears only when demoMode is set.
     */
    public final void showDialogWait(int textID) {
        ShowDialogWaitOld(null, textID, false);
    }

    // The names the screens call the two wait helpers by.
    public void showProgressDialog(int textID) { showDialogWait(textID); }
    public void showProgressDialogFor(View vw, int textID, boolean forceDemoMode) { ShowDialogWaitOld(vw, textID, forceDemoMode); }
    public void showProgress(View vw, int textID, boolean forceDemoMode) { ShowDialogWaitOld(vw, textID, forceDemoMode); }
    public void showWaitDialog(View vw, int textID, boolean forceDemoMode) { ShowDialogWaitOld(vw, textID, forceDemoMode); }
    public void showDialogWait(View vw, int textID, boolean forceDemoMode) { ShowDialogWaitOld(vw, textID, forceDemoMode); }

    /**
     * Any dialog already showing is dismissed first, so pd only ever refers to the latest one. The
     * new dialog is indeterminate with an empty title, and textID is resolved through
     * AppHelper.getResString.
     */
    public final void ShowDialogWaitOld(final View vw, final int textID, boolean forceDemoMode) {
        if (demoMode) {
            forceDemoMode = true;
        }

        final boolean _demoMode = forceDemoMode;
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (vw != null) {
                            vw.setEnabled(false);
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("DB202", e);
                    }

                    try {
                        if (_demoMode) {
                            if (pd != null && pd.isShowing()) {
                                pd.dismiss();
                            }
                        }

                        if (_demoMode) {
                            pd = ProgressDialog.show(FormActivity.this, "", AppHelper.getResString(textID), true);
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("DB202", e);
                    }
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("DB202", e);
        }
    }

    /**
     * Clears the flag now and again 500 ms later through ReenableThread, so anything that marks
     * the form changed in that first half second is wiped. The thread is always started from the
     * UI thread.
     */
    public final void resetChangedAfterDelay() {
        try {
            setChanged(false);
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new ReenableThread(FormActivity.this).start();
                    }
                });
            } else {
                new ReenableThread(FormActivity.this).start();
            }

        } catch (Exception ex) {
            ArbGlobal.addError("DB038", ex);
        }
    }

    /**
     * Without edits the parent back handling runs; with edits, finish shows the save prompt.
     */
    @Override
    public void onBackPressed() {
        try {
            if (!hasChanges) {
                super.onBackPressed();
            } else {
                finish();
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB202", e);
        }
    }

    @Override
    public boolean quit() {
        quitFinish();

        return true;
    }

    @Override
    public final void quitFinish() {
        try {
            if (reloadBalanceOnQuit) {
                AppHelper.mainActivity.reloadBalance("quit");
            }

            super.finish();
        } catch (Exception e) {
            ArbGlobal.addError("DB202", e);
        }
    }
}
