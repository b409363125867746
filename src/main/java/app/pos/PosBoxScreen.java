package app.pos;

import acc.db.arbdatabase.BaseActivity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.core.SaleTotals;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * The cashiers' totals (sales box): per user, the closed POS sales not yet exported by payment
 * type and the POS bonds (PosAppHelper.getUserSalesTotals, shown by PosBoxAdapter), and the sum of
 * them. A user who may not merge the users' billing sees only his own row.
 */
public class PosBoxScreen extends BaseActivity {
    public ListView boxList;
    public TextView totalText;
    public PosBoxAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            TextView titleText = new TextView(this);
            titleText.setText(getLang(R.string.total));
            root.addView(titleText);
            boxList = new ListView(this);
            root.addView(boxList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            totalText = new TextView(this);
            root.addView(totalText);
            setContentView(root);
            loadTotals();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7401", e);
        }
    }

    public final void loadTotals() {
        try {
            SaleTotals[] totals = new PosAppHelper().getUserSalesTotals();
            adapter = new PosBoxAdapter(this, totals);
            boxList.setAdapter(adapter);
            totalText.setText(getLang(R.string.total) + ": " + PosAppHelper.formatAmountWithSettings(adapter.totalAmount(), false));
        } catch (Exception e) {
            ArbGlobal.addError("Acc7402", e);
        }
    }
}
