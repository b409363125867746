/*
 * Shows the POS sales chart. onCreate builds the screen and starts AmountLoader for the cash box
 * balance, then runs drawSales on a background thread. drawSales sums the sales per date into the
 * renderer and posts the resulting bitmap to imageChart on the UI thread. Errors in either step
 * are logged, not thrown.
 */
package app.pos;

import acc.app.accapp.SettingsActivity;
import acc.db.arbdatabase.BaseActivity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppHelper;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * The sales chart (the home screen's reports): the POS sales per date drawn by ChartRenderer, with
 * the cash box balance (AmountLoader) above it.
 */
public class ChartActivity extends BaseActivity {
    public ImageView imageChart;
    public ChartRenderer renderer = new ChartRenderer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.chart);
            setLayoutColorAndLang();
            ((TextView) findViewById(R.id.textTitle)).setText(getLang("Sales chart"));
            findViewById(R.id.imageMenu).setOnClickListener(new CloseClickListener());
            imageChart = (ImageView) findViewById(R.id.imageView);
            new AmountLoader(this, SettingsActivity.accountBox, AppHelper.EMPTY_GUID, (TextView) findViewById(R.id.textTotal),
                    getLang(R.string.cash)).start();
            // The width is read on the UI thread before the worker starts, and the height is two
            // thirds of it: a 1080 px screen gives a 1080x720 chart.
            final int width = getResources().getDisplayMetrics().widthPixels;
            // The query and the drawing run off the UI thread, so reading the database does not
            // block the screen.
            new Thread() {
                @Override
                public void run() {
                    drawSales(width, width * 2 / 3);
                }
            }.start();
        } catch (Exception e) {
            ArbGlobal.addError("Chart001", e);
        }
    }

    /** The sales (Pos.TotalNet, not in the recycle bin) summed per date, drawn into imageChart. */
    public void drawSales(int width, int height) {
        ArbDbCursor cursor = null;
        try {
            cursor = AppHelper.getDatabase().rawQuery("select Date, sum(TotalNet) as Total from Pos where IsRecycleBin = 0 group by Date");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                renderer.putAmount0(PosAppHelper.toDateOnly(cursor.getDate("Date")), cursor.getDouble("Total"));
            final Bitmap bitmap = renderer.drawChart(width, height);
            // Only the UI thread may touch the ImageView. The bitmap is final so that the Runnable
            // can capture it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageChart.setImageBitmap(bitmap);
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Chart002", e);
        } finally {
            // The cursor is closed even when the loop or drawChart throws. It stays null if
            // rawQuery itself failed.
            if (cursor != null)
                cursor.close();
        }
    }
}
