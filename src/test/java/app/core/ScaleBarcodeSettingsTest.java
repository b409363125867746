package app.core;

import static org.junit.Assert.assertEquals;

import acc.app.accapp.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The scale barcode settings: the prefix and the part lengths stored by the settings
 * screen (barcodeBegin, barcodeCode, barcodeQty) decide which digits of a scanned scale label are
 * the material code; with no lengths set the code is looked up whole.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleBarcodeSettingsTest {

    @After
    public void reset() {
        SettingsActivity.barcodeBegin = "";
        SettingsActivity.barcodeCode = 0;
        SettingsActivity.barcodeQty = 0;
    }

    @Test
    public void theMaterialCodeIsTheDigitsAfterThePrefix() {
        SettingsActivity.barcodeBegin = "20";
        SettingsActivity.barcodeCode = 5;
        SettingsActivity.barcodeQty = 5;
        assertEquals("12345", BarcodeParser.parse("2012345012507").barcode);

        SettingsActivity.barcodeBegin = "2";
        SettingsActivity.barcodeCode = 6;
        assertEquals("012345", BarcodeParser.parse("2012345012507").barcode);
    }

    @Test
    public void withoutLengthsTheCodeIsLookedUpWhole() {
        SettingsActivity.barcodeBegin = "20";
        assertEquals("", BarcodeParser.parse("2012345012507").barcode);
    }
}
