/*
 * Background thread that reloads the order grid of a PosOrder screen. It connects to the database,
 * builds a RowAdapter off the UI thread, then posts one runnable that installs the adapter, queues
 * a selection task and plays a sound when new orders were found. When dismissWhenDone is set, the
 * activity's wait dialog is closed.
 */
package app.pos;

import acc.app.accapp.PosOrder;

import android.media.MediaPlayer;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

final public class OrderLoadThread extends Thread {
    public final PosOrder activity;
    public final boolean dismissWhenDone;

    public OrderLoadThread(PosOrder activity_x, boolean dismissWhenDone_x) {
        activity = activity_x;
        dismissWhenDone = dismissWhenDone_x;
    }

    @Override
    public void run() {
        try {
            if (!AppHelper.connectDatabase(activity)) {
                activity.showMes(R.string.meg_error_connecting_database);
                if (dismissWhenDone) activity.closeDialogWait(null);
                return;
            }
            // The RowAdapter constructor runs the order query, so it is built here and not inside
            // the UI runnable.
            activity.orderAdapter = new RowAdapter(activity);
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        activity.orderListView.setAdapter(activity.orderAdapter);
                        if (dismissWhenDone) {
                            activity.orderAdapter.activity.runOnUiThread(new SelectionUpdateRunnable(activity.orderAdapter));
                        } else {
                            activity.orderAdapter.activity.runOnUiThread(new SelectRowTask(activity.orderAdapter));
                        }
                        // hasNewOrder is set by the constructor when an order's day number exceeds
                        // the previous load's highest.
                        if (activity.orderAdapter.hasNewOrder) {
                            MediaPlayer player = MediaPlayer.create(activity, R.raw.sms);
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer mp) {
                                    // Releasing the player when playback ends frees it without
                                    // keeping a reference.
                                    mp.release();
                                }
                            });
                            player.start();
                        }
                    } catch (Exception ex) {
                        ArbGlobal.addError("Acc270", ex);
                    }
                }
            };
            activity.runOnUiThread(runnable);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc271", ex);
        } finally {
            // This runs as soon as the runnable is posted, so the dialog may close before the
            // adapter is installed.
            if (dismissWhenDone) activity.closeDialogWait(null);
        }
    }
}
