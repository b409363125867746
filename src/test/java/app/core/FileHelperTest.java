package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Form names: the name a form is designed and imported under must be the one printing loads
 * (ReportPrinter adds the language and A4 suffixes through appendAssetSuffix).
 */
@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {

    @Before
    public void setUp() {
        AppHelper.appContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void billNamesCarryTypeLanguageAndPaper() {
        assertEquals("Bill2", FileHelper.getBillReportName(2, -1, false));
        assertEquals("Bill1_ar_a4", FileHelper.getBillReportName(1, 1, true));
        assertEquals("Bill1_de", FileHelper.getBillReportName(1, 3, false));
        assertEquals("Bill1_tr", FileHelper.getBillReportName(1, 4, false));
        assertEquals("Bill1", FileHelper.getBillReportName(1, 0, false));
        assertEquals("PosReturn3", FileHelper.getPosReportName(3, 0, 1));
    }

    @Test
    public void aVariantIsUsedOnlyOnceItsFormExists() {
        assertEquals("Pos1", FileHelper.appendAssetSuffix("Pos1", "_de"));
        assertEquals("Pos1", FileHelper.getPosReportName(1, 3, 0));

        // A form received from the server or imported by the user lands where printing looks.
        FileHelper.saveReportFile("<Information VersionCode=\"2\"/>".getBytes(), "Pos1_de.rpg");
        FileHelper.saveReportFile("<Information VersionCode=\"2\"/>".getBytes(), "Pos1_3.rpg");

        assertEquals("Pos1_de", FileHelper.appendAssetSuffix("Pos1", "_de"));
        assertEquals("Pos1", FileHelper.appendAssetSuffix("Pos1", "_tr"));
        assertEquals("Pos1_3", FileHelper.getPosReportName(1, 3, 0));
        assertEquals("Pos1_3_de", FileHelper.getReportFile(1, 3, 0, 3, false));
    }
}
