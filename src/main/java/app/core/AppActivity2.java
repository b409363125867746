/*
 * Base activity with message, question and keyboard helpers. showMesDialog and showQuestion post
 * through runOnUiThread, so callers on any thread can use them. The dialog is then built on the UI
 * thread. A question's buttons report back to the QuestionCallback stored by setOnSetDBQuestion,
 * as true for accept or false for cancel, together with the caller's index. That index lets one
 * callback tell several questions apart. The callback is read when a button is pressed, so
 * replacing it while a dialog is open changes who receives the answer.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import arb.mhm.arbactivity.ArbCompatActivity;
import arb.mhm.arbstandard.ArbGlobal;

import app.pos.Strings;

import com.Q_Link.smartpos.R;

public class AppActivity2 extends ArbCompatActivity {
    /**
     * Receiver for question answers. It may be null, and then answers are dropped.
     */
    public QuestionCallback mOnSetDBQuestion;

    /**
     * Does nothing when no callback is registered.
     */
    private void setCurrentDBQuestion(boolean state, int index) {
        QuestionCallback callback = this.mOnSetDBQuestion;
        if (callback != null) {
            callback.onAnswer(state, index);
        }
    }

    /**
     * Runs on the UI thread via showMesDialog. Errors while building or showing are logged rather
     * than thrown.
     */
    private void showMesDialog2(String pMessage) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(pMessage);
            // The back key and outside touches do not dismiss it, so a button press closes it.
            builder.setCancelable(false);
            builder.setNegativeButton(AppHelper.getString(R.string.ok), new CancelClickListener());
            builder.create().show();
        } catch (Exception e) {
            ArbGlobal.addError("ArbActivity 010", e);
        }
    }

    private void showQuestion2(String pMessage, String pAccept, String pCancel, final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(pMessage);
        // Not cancelable, so the dialog closes through one of the two buttons, which report the
        // answer.
        builder.setCancelable(false);
        builder.setPositiveButton(pAccept, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                try {
                    setCurrentDBQuestion(true, index);
                } catch (Exception e) {
                    ArbGlobal.addError("ArbActivity 010", e);
                }
            }
        });
        builder.setNegativeButton(pCancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                try {
                    setCurrentDBQuestion(false, index);
                } catch (Exception e) {
                    ArbGlobal.addError("ArbActivity 010", e);
                }
            }
        });
        builder.create().show();
    }

    public void addError(String pFunction, Exception e) {
        ArbGlobal.addError(pFunction, e);
    }

    public void addMes(String pMessage) {
        ArbGlobal.addMes(pMessage);
    }

    /**
     * Hides the soft keyboard using the focused view's window token. With no focused view it does
     * nothing.
     */
    public void hideKeyboard() {
        try {
            View view = getCurrentFocus();
            if (view != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            ArbGlobal.addError("ArbActivity 001", e);
        }
    }

    /**
     * Asks the window to start with the keyboard hidden. Any failure is ignored without logging.
     */
    public void hideKeyboardStart() {
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception e) {
        }
    }

    public void setOnSetDBQuestion(QuestionCallback event) {
        this.mOnSetDBQuestion = event;
    }

    public void showMes(int pMessage) {
        try {
            AppHelper.showMessage(pMessage);
        } catch (Exception e) {
            addError("ArbActivity 001", e);
        }
    }

    public void showMes(String pMessage) {
        try {
            AppHelper.showMessageText(pMessage);
        } catch (Exception e) {
            addError("ArbActivity 001", e);
        }
    }

    /**
     * The resource ID is resolved to text first, and each overload ends in the String version
     * below.
     */
    public void showMesDialog(int pMessage) {
        showMesDialog(AppHelper.getString(pMessage));
    }

    /**
     * The resource text and the extra string are joined by a newline.
     */
    public void showMesDialog(int pMessage, String pString) {
        showMesDialog(AppHelper.getString(pMessage) + "\n" + pString);
    }

    public void showMesDialog(String pMessage) {
        final String message = pMessage;
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                showMesDialog2(message);
            }
        });
    }

    /**
     * Joins the text and the resource text on a newline, as the other two-part overloads do.
     */
    public void showMesDialog(String pMessage, int pSecond) {
        showMesDialog(Strings.newBuilderWith(pMessage, "\n").append(AppHelper.getString(pSecond)).toString());
    }

    public void showMesDialog(String pMessage, String pSecond) {
        showMesDialog(pMessage + "\n" + pSecond);
    }

    /**
     * Uses the library's OK and Cancel labels as the button texts.
     */
    public void showQuestion(String pMessage, int index) {
        showQuestion(pMessage, AppHelper.getString(arb.mhm.arbstandard.R.string.arb_ok), AppHelper.getString(arb.mhm.arbstandard.R.string.arb_cancel), index);
    }

    public void showQuestion(final String pMessage, final String pAccept, final String pCancel, final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                showQuestion2(pMessage, pAccept, pCancel, index);
            }
        });
    }

    /**
     * Empty here, so calling it does nothing unless a subclass overrides it.
     */
    public void startSetting() {
    }

    /**
     * z is true for the accept button and false for cancel. i is the index given to showQuestion.
     */
    public interface QuestionCallback {
        void onAnswer(boolean z, int i);
    }
}
