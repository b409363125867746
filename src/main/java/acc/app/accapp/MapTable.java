package acc.app.accapp;

import android.os.Bundle;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import acc.db.arbdatabase.BaseActivity;
import app.core.AppHelper;
import app.pos.MapTableListener;
import app.pos.MapTableListener2;
import app.pos.MapTableUpdate;
import app.pos.lists.TablesView;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * The restaurant's table map: every table in a grid, coloured by the state of its open bill, with
 * the total of the open bills. A long press selects a table; choosing one opens its bill.
 */
public class MapTable extends BaseActivity {
    public GridView gridTables;
    public TablesView tablesAdapter;
    public TextView textTotal;
    public String selectedGuid = "00000000-0000-0000-0000-000000000000";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            LinearLayout layout = new LinearLayout(this);
            layout.setId(R.id.layout_main);
            layout.setOrientation(LinearLayout.VERTICAL);
            textTotal = new TextView(this);
            gridTables = new GridView(this);
            layout.addView(textTotal);
            layout.addView(gridTables, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            setContentView(layout);
            setTitle(getLang(R.string.table));
            reloadTables();
        } catch (Exception e) {
            ArbGlobal.addError("Acc700", e);
        }
    }

    /** Loads the tables and the open bills' total off the UI thread, then shows them. */
    public void reloadTables() {
        new Thread() {
            @Override
            public void run() {
                try {
                    TablesView adapter = new TablesView();
                    adapter.itemChosenListener = new MapTableListener(MapTable.this);
                    adapter.actionCallback = new MapTableListener2(MapTable.this);
                    adapter.loadRows(MapTable.this, null, AppHelper.getPosDb(),
                            "select GUID, Number, Code, Name, LatinName from Tables", false, "", "Number", -1, false);
                    tablesAdapter = adapter;
                    double total = AppHelper.getPosDb().getValueDouble("Pos", "sum(TotalFinal)",
                            "StateBill < 2 and IsRecycleBin = 0 and TableGUID <> '00000000-0000-0000-0000-000000000000'", 0);
                    runOnUiThread(new MapTableUpdate(MapTable.this, Double.toString(total)));
                } catch (Exception e) {
                    ArbGlobal.addError("Acc701", e);
                }
            }
        }.start();
    }

    public void clearSelection() {
        selectedGuid = "00000000-0000-0000-0000-000000000000";
        setTitle(getLang(R.string.table));
    }

    public static void selectItem(MapTable map, String guid, String name) {
        map.selectedGuid = guid;
        map.setTitle(map.getLang(R.string.table) + ": " + name);
    }

    public static void setItem(MapTable map, String name, String latinName, String guid) {
        selectItem(map, guid, name);
    }
}
