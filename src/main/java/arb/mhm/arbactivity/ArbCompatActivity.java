package arb.mhm.arbactivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * The root of the app's activities. A long press on a view that carries show_mes_dialog shows the
 * app's message log (ArbGlobal.messageMain and messageError).
 */
public class ArbCompatActivity extends Activity {

    public static class show_mes_dialog implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            try {
                new AlertDialog.Builder(view.getContext())
                        .setTitle("Log")
                        .setMessage(ArbGlobal.messageError + "\n" + ArbGlobal.messageMain)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } catch (Exception e) {
                ArbGlobal.addError("ArbActivity001", e);
            }
            return true;
        }
    }
}
