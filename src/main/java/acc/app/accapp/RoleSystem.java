package acc.app.accapp;

import acc.db.arbdatabase.BaseActivity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.DbRowAdapter;
import app.core.SettingsStore;
import app.pos.LoadingDialogListener;
import app.pos.SetAdapterTask;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * The queue (RoleSystem): the customers, those waiting first in the order they came with the
 * time they joined. Tapping a customer who is not waiting puts them in the queue
 * (LoadingDialogListener, RoleSystemInserter: a RoleSystem row with the customer's GUID, State 0
 * and the time), and the list is built again.
 */
public class RoleSystem extends BaseActivity {
    public ListView list;
    public DbRowAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.role_system);
            setLayoutColorAndLang();
            findViewById(R.id.imageMenu).setOnClickListener(new CloseClickListener());
            ((TextView) findViewById(R.id.textTitle)).setText(getLang("Queue"));
            list = (ListView) findViewById(R.id.listRole);
            refreshList(this);
        } catch (Exception e) {
            ArbGlobal.addError("Crd801", e);
        }
    }

    /**
     * Builds the list again on the calling thread and hands it to the list on the UI thread.
     */
    public static void refreshList(RoleSystem screen) {
        try {
            String sql = " select Customers.Number as Number, Customers.Code as Code, Customers." + AppHelper.getNameField() + " as Name, Customers.GUID as GUID,"
                    + " RoleSystem.DateTime as Date, RoleSystem.DateTime as Time "
                    + " from Customers left join RoleSystem on RoleSystem.GUID = Customers.GUID "
                    + " where Customers.IsView = 1 "
                    + " order by case when RoleSystem.GUID is null then 1 else 0 end, RoleSystem.DateTime, Customers.Number ";
            DbRowAdapter rows = new DbRowAdapter();
            rows.columnCount = 1;
            rows.loadRows(screen, null, AppHelper.getDb(), sql, SettingsStore.isShowCode, "", "", -1, false);
            rows.itemChosenListener = new LoadingDialogListener(screen);
            screen.adapter = rows;
            screen.runOnUiThread(new SetAdapterTask(screen));
        } catch (Exception e) {
            ArbGlobal.addError("Crd802", e);
        }
    }
}
