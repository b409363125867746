package acc.app.accapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import acc.db.arbdatabase.BaseActivity;
import app.core.AppHelper;
import app.pos.ChangeTablesTask;
import app.pos.MapTableListener;
import app.pos.MapTableListener2;
import app.pos.MapTableUpdate;
import app.pos.lists.TablesView;

import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * The restaurant's table map: every table, coloured by the state of its open bill (TablesView),
 * with the total of the open table bills. Tapping a table opens its bill on the touch POS
 * (PosTouchBase: the table's open bill, or a new one for the table); a long press marks the
 * table in the title, and a tap on another table then moves the marked table's bill there. The
 * map reloads when the bill screen closes.
 */
public class MapTable extends BaseActivity {
    public static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    public ListView gridTables;
    public TablesView tablesAdapter;
    public TextView textTotal;
    public TextView textTitle;
    public String selectedGuid = EMPTY_GUID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.map_table);
            setLayoutColorAndLang();
            textTitle = (TextView) findViewById(R.id.textTitle);
            textTitle.setText(getLang("Tables map"));
            ((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new CloseClickListener());
            ((ImageView) findViewById(R.id.imageRefresh)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadTables();
                }
            });
            textTotal = (TextView) findViewById(R.id.textTotal);
            gridTables = (ListView) findViewById(R.id.listView);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7600", e);
        }
    }

    /** The map is read again each time it shows (first, and back from a table's bill). */
    @Override
    public void onResume() {
        super.onResume();
        reloadTables();
    }

    /** Loads the tables and the open bills' total off the UI thread, then shows them. */
    public void reloadTables() {
        new Thread() {
            @Override
            public void run() {
                try {
                    TablesView adapter = new TablesView();
                    adapter.loadRows(MapTable.this, null, AppHelper.getPosDb(), " select GUID, Number, Code, "
                            + AppHelper.getNameField() + " as Name from Tables where IsView = 1 order by Number ",
                            false, "", "Name", -1, false);
                    adapter.itemChosenListener = new MapTableListener(MapTable.this);
                    adapter.actionCallback = new MapTableListener2(MapTable.this);
                    tablesAdapter = adapter;
                    double total = AppHelper.getPosDb().getValueDouble("Pos", "sum(TotalFinal)",
                            "StateBill < 2 and IsRecycleBin = 0 and TableGUID <> '" + EMPTY_GUID + "'", 0);
                    runOnUiThread(new MapTableUpdate(MapTable.this, Double.toString(total)));
                } catch (Exception e) {
                    ArbGlobal.addError("Acc7601", e);
                }
            }
        }.start();
    }

    public void clearSelection() {
        selectedGuid = EMPTY_GUID;
        textTitle.setText(getLang("Tables map"));
    }

    /** A long press: the table is marked in the title. */
    public static void selectItem(MapTable map, String guid, String name) {
        map.selectedGuid = guid;
        map.textTitle.setText(map.getLang("Tables map") + ": " + name);
    }

    /** A tap: the table's bill opens; with another table marked, that table's bill moves here. */
    public static void setItem(MapTable map, String name, String latinName, String guid) {
        if (!map.selectedGuid.equals(EMPTY_GUID) && !map.selectedGuid.equals(guid)) {
            map.moveTable(map.selectedGuid, guid);
            return;
        }
        map.clearSelection();
        map.openTable(guid);
    }

    /** The open bill of the table from moves to the table to (ChangeTablesTask tells the server). */
    public void moveTable(String from, String to) {
        try {
            ArbDbStatement statement = AppHelper.getPosDb().compileStatement("update Pos set TableGUID = ?, ModifiedDate = ?"
                    + " where IsExport = 0 and IsRecycleBin = 0 and StateBill < 2 and TableGUID = ?");
            statement.bindGuid(1, to);
            statement.bindDateTime(2, AppHelper.getDateTimeNow());
            statement.bindGuid(3, from);
            statement.executeUpdate();
            new Thread(new ChangeTablesTask(from, to, false)).start();
            clearSelection();
            reloadTables();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7603", e);
        }
    }

    /**
     * The touch POS of the first shown POS pattern with the table: its open bill (not closed, not
     * in the recycle bin) in GUID, or a new bill when it has none; the table in TableGUID.
     */
    public void openTable(String tableGuid) {
        try {
            String pattern = AppHelper.getPosDb().getValueGuid("PosPatterns", "GUID", "IsView = 1 order by Number");
            String bill = AppHelper.getPosDb().getValueGuid("Pos", "GUID", "IsExport = 0 and IsRecycleBin = 0 and StateBill < 2 and TableGUID = '"
                    + tableGuid.replace("'", "''") + "'");
            Intent intent = new Intent(this, PosTouchBase.class);
            intent.putExtra("PatternsGUID", pattern);
            intent.putExtra("GUID", bill);
            intent.putExtra("TableGUID", tableGuid);
            startActivity(intent);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7602", e);
        }
    }
}
