/*
 * Screen base that fills printList with order items on a worker thread. loadPrintList shows a wait
 * dialog, checks the database connection, builds an OrderItemsAdapter for the given cashier off
 * the UI thread and then sets it on the list from the UI thread. Without a connection it shows an
 * error message and clears the list adapter instead. The wait dialog is closed in finally whatever
 * the outcome. PrintClickListener starts a PrintItemsThread for this screen behind the same wait
 * message.
 */
package app.pos;

import android.view.View;
import android.widget.ListView;

import arb.mhm.arbstandard.ArbGlobal;

import app.core.AppHelper;

import com.Q_Link.smartpos.R;

public class PrintListScreen extends PosMenuBase{
    /**
     * Replaced on each successful load; printList must already be set before loadPrintList runs,
     * since both the adapter constructor and the UI-thread step use it.
     */
    public OrderItemsAdapter printAdapter;
    public ListView printList;

    public final void loadPrintList(final String cashier) {
        showDialogWait(R.string.print_please_wait);
        new Thread() {

            @Override
            public void run() {
                try {
                    boolean conn = AppHelper.checkConnection(PrintListScreen.this);
                    if (conn) {
                        printAdapter = new OrderItemsAdapter(PrintListScreen.this, cashier, printList);
                        // setAdapter changes a view, so it is posted to the UI thread instead of
                        // running on this worker.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    printList.setAdapter(printAdapter);
                                }
                                catch (Exception e) {
                                    ArbGlobal.addError("Acc270", e);
                                }
                            }
                        });
                    }
                    else {
                        showMes(R.string.meg_error_connecting_database);
                        closeDialogWait(null);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    printList.setAdapter(null);
                                }
                                catch (Exception e) {
                                    ArbGlobal.addError("Acc270", e);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    ArbGlobal.addError("Acc271", e);
                } finally {
                    closeDialogWait(null);
                }
            }
        }.start();
    }

    public void onDataLoaded() {
    }

    public final class PrintClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                showDialogWait(R.string.print_please_wait);
                new PrintItemsThread(PrintListScreen.this).start();
            } catch (Exception e) {
                ArbGlobal.addError("Acc298", e);
            }
        }
    }
}
