package app.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A receipt is drawn band by band: the header once, the row band once per cursor row, each item
 * at its place in its band, text placed by its alignment and wrapped to its cell.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportLayoutTest {
    private static final int BLACK = 0xFF000000;

    private static ReportItem item(int type, int bandId, int left, int top, int width, int height) {
        ReportItem item = new ReportItem();
        item.type = type;
        item.bandId = bandId;
        item.left = left;
        item.top = top;
        item.width = width;
        item.height = height;
        item.textColor = BLACK;
        item.fontSize = 20;
        return item;
    }

    /** True when some pixel of the area is clearly darker than the white paper. */
    private static boolean inked(Bitmap bitmap, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void headerOnceRowBandPerRowTextAlignedAndWrapped() throws Exception {
        ReportItem[] items = new ReportItem[8];
        for (int i = 0; i < items.length; i++) {
            items[i] = new ReportItem();
        }
        items[0] = item(2, 1, 0, 0, 200, 1000);   // page: 200 wide
        items[1] = item(3, 1, 0, 0, 200, 60);     // header band, 60 high
        items[2] = item(6, 1, 0, 0, 200, 30);     // row band, 30 high
        ReportItem title = item(9, 3, 10, 5, 80, 50);
        title.text = "WWW WWW";                   // wider than 80 at size 20: two lines
        title.textAlign = 1;
        items[3] = title;
        ReportItem name = item(13, 6, 0, 0, 200, 30);
        name.fieldName = "Name";
        name.textAlign = 3;
        items[4] = name;

        ArbDbCursor cursor = new ArbDbCursor(ArbSQLClass.TypeSQL.Memory, null, null, null, null, null, "2");
        cursor.AddColumns(ArbSQLClass.TypeField.String, "Name");
        cursor.moveToFirst();
        cursor.SetValue("Name", "Tea");
        cursor.moveToNext();
        cursor.SetValue("Name", "Coffee");

        Bitmap page = new ContinuousLayout().renderBitmap(items, cursor, null);

        assertNotNull(page);
        assertEquals(200, page.getWidth());
        assertEquals(60 + 2 * 30, page.getHeight());
        // The title wraps into two lines centred in its cell (size 20: about 23 pixels a line),
        // with a blank gap between them, and nothing right of the cell.
        assertTrue(inked(page, 10, 5, 90, 20));
        assertFalse(inked(page, 10, 27, 90, 33));
        assertTrue(inked(page, 10, 40, 90, 55));
        assertFalse(inked(page, 92, 0, 200, 60));
        // Each row's name is right-aligned in its own 30-pixel band.
        assertTrue(inked(page, 150, 60, 200, 90));
        assertTrue(inked(page, 120, 90, 200, 120));
        assertFalse(inked(page, 0, 60, 100, 120));
    }
}
