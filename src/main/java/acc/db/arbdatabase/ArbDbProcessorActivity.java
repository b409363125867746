/*
 * Provides a diagnostic screen for the app database. onCreate fills two tabs with counters from
 * the main database, and from the offline database when sync is on, together with their SQL logs,
 * and wires nine tagged views to one click listener. That listener dispatches on each view's
 * Integer tag to run a script, a single statement or a query from the edit box, to scan a script
 * from a barcode, to share text, or to reset the counters and close. Results and errors go to
 * messageText, which the static helpers reach through the activity they are given.
 */
package acc.db.arbdatabase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.SettingsStore;
import app.printer.BasePrinter;

import arb.mhm.arbactivity.ArbCompatActivity;
import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbInternet;

import acc.app.accapp.TestActivity;

import com.Q_Link.smartpos.R;

public class ArbDbProcessorActivity extends BaseActivity {

    /**
     * Holds the SQL typed by the user; every run button reads its text, and onCreate seeds it with
     * the last query that succeeded.
     */
    public ArbDBEditText sqlEditText;
    /**
     * Output area for run results and errors; assigned at the end of onCreate, after the listeners
     * are attached, and read by the static helpers through their activity argument.
     */
    public TextView messageText;

    /**
     * Zeros the global message, the search query count, the cursor open/close count, and every
     * processor and transaction counter plus the SQL log of the main database. The offline
     * database gets the same treatment only when sync is enabled, so the next visit to this screen
     * starts from zero. Called by the clear and share buttons just before finish; an exception is
     * logged as DB146 and leaves the remaining fields untouched.
     */
    public static void resetDbCounters() {

        try {

            ArbGlobal.messageMain = "";
            SearchEditText.queryCount = 0;
            ArbGlobal.indexOpenCloseCursor = 0;

            if(AppHelper.getDb()!=null) {
                AppHelper.getDb().mesSQL = "";
                AppHelper.getDb().indexProcessorTotal = 0;
                AppHelper.getDb().indexProcessorExecute = 0;
                AppHelper.getDb().indexProcessorQuery = 0;
                AppHelper.getDb().indexProcessorSelect = 0;
                AppHelper.getDb().indexProcessorStatement = 0;
                AppHelper.getDb().indexTransactionBegin = 0;
                AppHelper.getDb().indexTransactionSuccessful = 0;
                AppHelper.getDb().indexTransactionRollback = 0;
            }

            if (AppHelper.offlineDb != null && AppHelper.isSyncEnabled) {
                AppHelper.offlineDb.mesSQL = "";
                AppHelper.offlineDb.indexProcessorTotal = 0;
                AppHelper.offlineDb.indexProcessorExecute = 0;
                AppHelper.offlineDb.indexProcessorQuery = 0;
                AppHelper.offlineDb.indexProcessorSelect = 0;
                AppHelper.offlineDb.indexProcessorStatement = 0;
                AppHelper.offlineDb.indexTransactionBegin = 0;
                AppHelper.offlineDb.indexTransactionSuccessful = 0;
                AppHelper.offlineDb.indexTransactionRollback = 0;
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB146", e);
        }
    }

    public final void executeSqlFile(String sql) {
        try{
            // Cleared first so that any text found afterwards was recorded while this script ran;
            // without it an older error would make a successful run look failed.
            ArbGlobal.messageError = "";
            AppHelper.getDb().executeFileStr(sql);
            if(ArbGlobal.messageError.equals("")){
                messageText.setText(getLang(R.string.successfully));
            }
            else {
                messageText.setText(ArbGlobal.messageError);
            }

        } catch (Exception e) {
            ArbGlobal.addError("DB018", e);
            messageText.setText(ArbGlobal.messageError);
        }
    }

    /**
     * Runs one statement on the main database. On failure the exception message is shown followed
     * by the statement itself, so the user sees exactly what was sent.
     */
    public static void executeSql(ArbDbProcessorActivity processorActivity, String sql) {
        try{
            AppHelper.getDb().execSQL(sql);
            processorActivity.messageText.setText(processorActivity.getLang(R.string.successfully));
        } catch (Exception e) {
            ArbGlobal.addError("DB018", e);
            processorActivity.messageText.setText(e.getMessage() + "\n" + sql);
        }
    }

    /**
     * Runs a query and lists its rows in messageText: the columns of a row are joined with tab,
     * bar, tab, and rows are separated by a blank line. For example, the rows (1, Cash) and (2,
     * Bank) display as 1 | Cash, an empty line, then 2 | Bank.
     */
    public static void querySql(ArbDbProcessorActivity processorActivity, String sql) {
        try{
            // Cleared so the append logic below starts a fresh listing; each row is added by
            // reading the current text back and extending it.
            processorActivity.messageText.setText("");
            ArbDbCursor c = AppHelper.getDb().rawQuery(sql);
            try {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String message = "";
                    for (int index = 0; index < c.getColumnCount(); index++) {
                        // The separator is skipped while the row text is still empty, so an empty
                        // leading value leaves no separator before the next column.
                        if (!message.equals("")) {
                            message += "\t|\t";
                        }
                        message += c.getStr(index);
                    }
                    // A row whose joined text is empty adds nothing, not even a blank line.
                    if (!message.equals("")) {
                        String old = processorActivity.messageText.getText().toString();
                        if (!old.equals("")) {
                            processorActivity.messageText.setText(old + "\n\n" + message);
                        } else {
                            processorActivity.messageText.setText(message);
                        }
                    }
                    c.moveToNext();
                }
            } finally {
                // The cursor is closed in finally so it is released even when reading a row
                // throws.
                if (c != null) {
                    c.close();
                }
            }
            // Saved only after the rows were read without error; onCreate restores this text into
            // the edit box on the next visit.
            SettingsStore.setStr("select_sql_last", sql);
        } catch (Exception e) {
            ArbGlobal.addError("DB018", e);
            processorActivity.messageText.setText(e.getMessage());
        }
    }

    /**
     * Dispatches on the Integer tag that onCreate sets on each view. 8 opens TestActivity, 7
     * shares the result text, 6 runs the box as a script, 5 as one statement and 4 as a query. 3
     * starts a barcode scan, 2 shares the logs then resets and closes, 1 resets and closes, and
     * any other tag, such as 0 from the cancel button, just closes.
     */
    public final class ButtonClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                // Unboxing fails if a view has no tag; the exception is caught and logged as
                // DB084.
                int index = (Integer) v.getTag();
                if(index==8){
                    startActivity(new Intent(ArbDbProcessorActivity.this, TestActivity.class));
                }
                else if(index==7){
                    ArbInternet.shareText(AppHelper.appContext,"",messageText.getText().toString());
                }
                else if(index==6){
                    executeSqlFile(sqlEditText.getText().toString());
                }
                else if(index==5){
                    executeSql(ArbDbProcessorActivity.this,sqlEditText.getText().toString());
                }
                else if(index==4){
                    querySql(ArbDbProcessorActivity.this,sqlEditText.getText().toString());
                }
                else if(index==3){
                    // Request code 6 is the one onActivityResult checks before running the scanned
                    // text.
                    AppHelper.startBarcodeScan(ArbDbProcessorActivity.this,6);
                }
                else if(index==2){
                    TextView text_mes = (TextView) findViewById(R.id.textMes);
                    TextView text_sql = (TextView) findViewById(R.id.textSql);
                    TextView text_offline = (TextView) findViewById(R.id.textOffline);

                    // The message log and the SQL log are shared as separate texts; the offline
                    // log is shared only under the same condition that made its panel visible in
                    // onCreate.
                    ArbInternet.shareText(AppHelper.appContext,"",text_mes.getText().toString());
                    ArbInternet.shareText(AppHelper.appContext,"",text_sql.getText().toString());
                    if (AppHelper.offlineDb != null && AppHelper.isSyncEnabled) {
                        ArbInternet.shareText(AppHelper.appContext,"",text_offline.getText().toString());
                    }
                    // Counters are reset only after the logs were shared, so the shared text still
                    // holds the current values.
                    resetDbCounters();
                    finish();
                }
                else if(index==1){
                    resetDbCounters();
                    finish();
                }
                else {
                    finish();
                }
            } catch (Exception e) {
                ArbGlobal.addError("DB084", e);
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for other request codes are left to the superclass call above, and result codes
        // other than OK or CANCELED are ignored.
        if (requestCode == 6) {
            try{
                // the scanned text is run as an SQL script
                if (resultCode == Activity.RESULT_OK) {
                    executeSqlFile(intent.getStringExtra("SCAN_RESULT"));
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                    showMes(AppHelper.lang(R.string.cancel_barcode));
                }
            } catch (Exception e) {
                ArbGlobal.addError("DB018", e);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.arb_db_processor);

        try{
            // Sets up the main and SQL tabs from the layout's content views. A failure here is
            // logged as DB153, and the counter and button setup below still runs because it sits
            // in its own try block.
            TabHost tabHost = (TabHost)findViewById(R.id.tab_host);
            tabHost.setup();

            TabHost.TabSpec spec = tabHost.newTabSpec("tabProcessor");
            spec.setIndicator(getLang(R.string.main));
            spec.setContent(R.id.tabProcessor);
            tabHost.addTab(spec);

            spec = tabHost.newTabSpec("tabSQL");
            spec.setIndicator(getLang(R.string.sql));
            spec.setContent(R.id.tabSQL);
            tabHost.addTab(spec);

        } catch (Exception e) {
            ArbGlobal.addError("DB153", e);
        }

        try{

            // The dimension from the barcode library's resources is logged next to the counters,
            // in pixels as getDimension returns it.
            float dimens =  AppHelper.appContext.getResources().getDimension(arb.mhm.arbbarcode.R.dimen.arb_dimens);
            ArbGlobal.addMes("----------------------------------------------");
            ArbGlobal.addMes("Dimens: " + Float.toString(dimens));

            ArbGlobal.addMes("indexOpenCloseCursor: " + Integer.toString(ArbGlobal.indexOpenCloseCursor));

            if(AppHelper.getDb()!=null){
                ArbGlobal.addMes("IndexBmpPrint: " + Integer.toString(BasePrinter.queuedCount));
                ArbGlobal.addMes("IndexBmpRecycle: " + Integer.toString(BasePrinter.recycledCount));
                // Bitmaps still in memory are derived as queued minus recycled; for example, 10
                // queued and 7 recycled gives 3.
                ArbGlobal.addMes("IndexBmpMemory: " + Integer.toString(BasePrinter.queuedCount - BasePrinter.recycledCount));

                ArbGlobal.addMes("ProcessorTotal: " + Integer.toString(AppHelper.getDb().getTotalProcessor()));
                ArbGlobal.addMes("ProcessorEdit: " + Integer.toString(SearchEditText.queryCount));
                ArbGlobal.addMes("ProcessorExecute: " + Integer.toString(AppHelper.getDb().indexProcessorExecute));
                ArbGlobal.addMes("ProcessorQuery: " + Integer.toString(AppHelper.getDb().indexProcessorQuery));
                ArbGlobal.addMes("ProcessorSelect: " + Integer.toString(AppHelper.getDb().indexProcessorSelect));
                ArbGlobal.addMes("ProcessorStatement: " + Integer.toString(AppHelper.getDb().indexProcessorStatement));
                ArbGlobal.addMes("TransactionBegin: " + Integer.toString(AppHelper.getDb().indexTransactionBegin));
                ArbGlobal.addMes("TransactionSuccessful: " + Integer.toString(AppHelper.getDb().indexTransactionSuccessful));
                ArbGlobal.addMes("TransactionRollback: " + Integer.toString(AppHelper.getDb().indexTransactionRollback));

                // The offline panel stays hidden unless an offline database exists and sync is
                // enabled, the same condition used in resetDbCounters and the share handler.
                if (AppHelper.offlineDb != null && AppHelper.isSyncEnabled) {
                    findViewById(R.id.scrollOffline).setVisibility(View.VISIBLE);
                    ArbGlobal.addMes("ProcessorSyncTotal: " + Integer.toString(AppHelper.offlineDb.getTotalProcessor()));
                    ArbGlobal.addMes("ProcessorSyncExecute: " + Integer.toString(AppHelper.offlineDb.indexProcessorExecute));
                    ArbGlobal.addMes("ProcessorSyncQuery: " + Integer.toString(AppHelper.offlineDb.indexProcessorQuery));
                    ArbGlobal.addMes("ProcessorSyncSelect: " + Integer.toString(AppHelper.offlineDb.indexProcessorSelect));
                    ArbGlobal.addMes("ProcessorSyncStatement: " + Integer.toString(AppHelper.offlineDb.indexProcessorStatement));
                    TextView text_offline = (TextView) findViewById(R.id.textOffline);
                    text_offline.setText(AppHelper.offlineDb.mesSQL);
                }
                TextView text_sql = (TextView) findViewById(R.id.textSql);
                text_sql.setText(AppHelper.getDb().mesSQL);
            }
            else {
                // With no main database only this line is logged, and the SQL log view and the
                // default query are left unset.
                ArbGlobal.addMes("con Master: NULL");
            }

            TextView text_mes = (TextView) findViewById(R.id.textMes);
            text_mes.setText(ArbGlobal.messageMain);

            // Each clickable view gets its own listener instance; the tags set here are the codes
            // the listener switches on, so a new button needs both a tag and a branch there.
            Button butShareSQL = (Button) findViewById(R.id.butShareSQL);
            butShareSQL.setTag(7);
            butShareSQL.setOnClickListener(new ButtonClickListener());

            Button butTest = (Button) findViewById(R.id.buttonTest);
            butTest.setTag(8);
            butTest.setOnClickListener(new ButtonClickListener());

            Button butFileSql = (Button) findViewById(R.id.buttonFileSQL);
            butFileSql.setTag(6);
            butFileSql.setOnClickListener(new ButtonClickListener());

            Button butExecuteSql = (Button) findViewById(R.id.buttonExecuteSQL);
            butExecuteSql.setTag(5);
            butExecuteSql.setOnClickListener(new ButtonClickListener());

            Button butSelectSql = (Button) findViewById(R.id.buttonSelectSQL);
            butSelectSql.setTag(4);
            butSelectSql.setOnClickListener(new ButtonClickListener());

            ImageView imageBarcode = (ImageView) findViewById(R.id.imageBarcode);
            imageBarcode.setTag(3);
            imageBarcode.setOnClickListener(new ButtonClickListener());

            Button butShare = (Button) findViewById(R.id.butShare);
            butShare.setTag(2);
            butShare.setOnClickListener(new ButtonClickListener());

            Button butClear = (Button) findViewById(R.id.butClear);
            butClear.setTag(1);
            butClear.setOnClickListener(new ButtonClickListener());

            Button butCancel = (Button) findViewById(R.id.buttonCancel);
            butCancel.setTag(0);
            butCancel.setOnClickListener(new ButtonClickListener());

            // A long press on cancel opens the messages dialog instead of closing the screen.
            butCancel.setOnLongClickListener(new ArbCompatActivity.show_mes_dialog());

            ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
            imageMenu.setOnClickListener(new BaseActivity.CloseClickListener());

            messageText = (TextView) findViewById(R.id.textMesSQL);
            sqlEditText = (ArbDBEditText) findViewById(R.id.textSelectSql);
            if(AppHelper.getDb()!=null) {
                // Restores the last successful query, falling back to select * from Groups on
                // first use; nothing is loaded when there is no database.
                sqlEditText.setText(SettingsStore.getStr("select_sql_last", "select * from Groups"));
            }

        } catch (Exception e) {
            ArbGlobal.addError("DB153", e);
        }
    }
}
