package acc.app.accapp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import acc.db.arbdatabase.BaseActivity;

import app.pos.SelectLoadThread;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * Developer test screen: "load" runs the database load test (SelectLoadThread) and its messages
 * are listed on the screen as well as in the log.
 */
public class TestActivity extends BaseActivity {

    public TextView messageText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(com.Q_Link.smartpos.R.layout.test_activity);
            messageText = (TextView) findViewById(com.Q_Link.smartpos.R.id.textMes);
            Button buttonLoad = (Button) findViewById(com.Q_Link.smartpos.R.id.buttonLoad);
            buttonLoad.setText(getLang(com.Q_Link.smartpos.R.string.load_test));
            buttonLoad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SelectLoadThread(TestActivity.this).start();
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Acc7060", e);
        }
    }

    /** Logged, and added to the screen's list on the UI thread. */
    @Override
    public void addMes(final String message) {
        super.addMes(message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageText.append(message + "\n");
            }
        });
    }
}
