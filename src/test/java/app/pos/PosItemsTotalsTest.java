package app.pos;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import app.core.ItemMetrics;
import app.core.StockLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The line arithmetic the POS bill totals rest on, driven through PosItemsAdapter the way the bill
 * screen drives it: lines handed over by loadItems, a price typed on a line, a unit change, a
 * removed line, then computeTotals.
 */
@RunWith(RobolectricTestRunner.class)
public class PosItemsTotalsTest {
    private static final double EPS = 1e-9;

    private static StockLine line(String lineGuid, String material, double qty, double price, double factor) {
        StockLine line = new StockLine();
        line.materialGuid = lineGuid;
        line.barcode = material;
        line.quantity = qty;
        line.minQuantity = price;
        line.conversionRate = factor;
        return line;
    }

    @Test
    public void linesGiveTheBillTotals() throws Exception {
        AppHolder.mainActivity = Robolectric.buildActivity(MainActivity.class).get();
        PosItemsAdapter adapter = new PosItemsAdapter(null, new ListView(RuntimeEnvironment.getApplication()));
        // VAT taken from the material's tax and read-only, as the pattern's isCalVat / isReadOnlyVat set it
        adapter.vatCelsiusMode = true;
        adapter.amountRounding = true;

        // 2 boxes of 12 at 100, an offer of 0.5 off each piece, 15% VAT on top
        StockLine box = line("L1", "A", 2, 100, 12);
        box.level = 1;
        box.isActive = false;
        box.adjustedQuantity = 0.5;
        box.amountOut = 15;
        // 3 pieces, 10% off, material tax of 5% of type 0 (inside the price)
        StockLine piece = line("L2", "B", 3, 0, 1);
        piece.openingQuantity = 10;
        piece.unitCost = 5;
        piece.sign = 0;
        adapter.loadItems(new StockLine[]{box, piece}, 2, "00000000-0000-0000-0000-000000000000", "", true);

        // the price typed on the piece line also fills its VAT rate from the tax: -5
        adapter.selectedIndex = 1;
        adapter.setPrice(10);
        assertEquals(-5, piece.amountOut, EPS);

        ItemMetrics m = adapter.computeTotals();
        // box: 200 - 0.5 × 2 × 12 = 188, VAT 28.2; piece: 30 - 3 = 27, VAT inside the price 27 - 27 / 1.05
        double innerVat = -(27 - 27 / 1.05);
        assertEquals(12, box.maxQuantity, EPS);
        assertEquals(28.2, box.amountIn, EPS);
        assertEquals(216.2, box.costPrice, EPS);
        assertEquals(3, piece.maxQuantity, EPS);
        assertEquals(innerVat, piece.amountIn, EPS);
        assertEquals(27, piece.costPrice, EPS);
        assertEquals(243.2, m.total, EPS);
        assertEquals(230 + innerVat, m.totalMats, EPS);
        assertEquals(28.2 + innerVat, m.vat, EPS);
        assertEquals(5, m.qtyItems, EPS);
        assertEquals(2, m.count);
        assertEquals(24, adapter.sumQtyForMaterial("A", 1, 0, false), EPS);

        // the box line switched to a pack of 6 at 50, as the unit picker does
        box.level = 2;
        box.conversionRate = 6;
        adapter.selectedIndex = 0;
        adapter.setPrice(50);
        m = adapter.computeTotals();
        // 100 - 0.5 × 2 × 6 = 94, VAT 14.1
        assertEquals(108.1, box.costPrice, EPS);
        assertEquals(135.1, m.total, EPS);
        assertEquals(12, adapter.sumQtyForMaterial("A", 2, 0, false), EPS);

        // a removed line (the remove mark of its row, as the keypad POS draws it, pressed) no longer counts
        AppHolder.currentActivity = Robolectric.buildActivity(acc.app.accapp.PosSales.class).get();
        adapter.rowLayoutId = com.Q_Link.smartpos.R.layout.box_details_sales;
        adapter.getView(0, null, adapter.listView).findViewById(com.Q_Link.smartpos.R.id.imageRemoveAdapter).performClick();
        AppHolder.currentActivity = null;
        m = adapter.computeTotals();
        assertEquals(27, m.total, EPS);
        assertEquals(30 + innerVat, m.totalMats, EPS);
        assertEquals(1, m.count);
    }
}
