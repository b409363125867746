package acc.app.accapp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.pos.OrderLoadThread;
import app.pos.OrderSyncStarter;
import app.pos.PrintListScreen;
import app.pos.RowAdapter;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Incoming orders board (kitchen / preparation screen): a grid of the open POS orders that still
 * have unprinted items (RowAdapter, SettingsActivity.screenCountOrder columns; a new order plays a
 * sound), the items of the chosen order below it (PrintListScreen's print list), and a print
 * button that marks the chosen item, or the whole order, printed; an order all printed leaves the
 * board. Every
 * SettingsActivity.updateTime seconds the board syncs (OrderSyncStarter, which loads it again with
 * OrderLoadThread).
 */
public class PosOrder extends PrintListScreen {

    public RowAdapter orderAdapter;
    public ListView orderListView;
    /**
     * Seconds since the last sync: the timer counts it up each second and starts a sync at
     * SettingsActivity.updateTime; OrderSyncStarter sets it back to 0.
     */
    public int syncStatus = 0;
    public Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.pos_order);
            setLayoutColorAndLang();
            ((TextView) findViewById(R.id.textTitle)).setText(getLang(R.string.orders_screen));
            ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
            imageMenu.setOnClickListener(new CloseClickListener());
            ImageView imageRefresh = (ImageView) findViewById(R.id.imageRefresh);
            imageRefresh.setOnClickListener(new RefreshClickListener());
            Button buttonPrint = (Button) findViewById(R.id.buttonPrint);
            buttonPrint.setText(getLang(R.string.print));
            buttonPrint.setOnClickListener(new PrintClickListener());
            Button buttonClose = (Button) findViewById(R.id.buttonClose);
            buttonClose.setText(getLang(R.string.close));
            buttonClose.setOnClickListener(new CloseClickListener());
            orderListView = (ListView) findViewById(R.id.listView);
            printList = (ListView) findViewById(R.id.listDetails);
            reload(true);
            startTimer();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7010", e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (timer != null)
                timer.cancel();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7011", e);
        }
        super.onDestroy();
    }

    /** Reloads the board; with showWait a wait message shows until the load ends. */
    public void reload(boolean showWait) {
        try {
            if (showWait)
                showProgress(R.string.loading_please_wait);
            new OrderLoadThread(this, showWait).start();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7012", e);
        }
    }

    /** The wait message of the board (no view is disabled). */
    public void showProgress(int textID) {
        showDialogWait(textID);
    }

    /** Shows the items of an order under the board (the details button, or the first order). */
    public void showOrderDetails(String guid) {
        loadPrintList(guid);
    }

    public void startTimer() {
        try {
            int seconds = SettingsActivity.updateTime;
            if (seconds <= 0)
                return;
            final Handler handler = new Handler(Looper.getMainLooper());
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    syncStatus++;
                    if (SettingsActivity.updateTime > 0 && syncStatus >= SettingsActivity.updateTime) {
                        syncStatus = 0;
                        handler.post(new OrderSyncStarter(PosOrder.this, false));
                    }
                }
            }, 1000L, 1000L);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7014", e);
        }
    }

    public final class RefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                new OrderSyncStarter(PosOrder.this, true).run();
            } catch (Exception e) {
                ArbGlobal.addError("Acc7015", e);
            }
        }
    }

    /** The chosen order's items all marked printed (PrintItemsThread): it leaves the board. */
    @Override
    public void onDataLoaded() {
        reload(false);
    }
}
