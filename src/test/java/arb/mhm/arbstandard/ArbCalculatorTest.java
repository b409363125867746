package arb.mhm.arbstandard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArbCalculatorTest {

    // Formulas as ReportCellRenderer sends them: field values already put in, formatted with
    // thousands commas or a leading point, and '' for an empty text field.
    @Test
    public void evaluatesReportFormulas() {
        ArbCalculator calc = new ArbCalculator(null);
        String[][] good = {
                {"2+3*4", "14"},
                {"(2 + 3) * 4", "20"},
                {"10-4-3", "3"},
                {"1,250.50 - .50", "1250"},
                {"-(10/4)", "-2.5"},
                {"''+5", "5"},
        };
        for (String[] c : good) {
            assertTrue(c[0], calc.getOperation(c[0]));
            assertEquals(c[0], c[1], calc.ReturnOperation);
        }
        for (String bad : new String[]{"5+", "(1+2", "2*abc", "1/0", ""}) {
            assertFalse(bad, calc.getOperation(bad));
            assertEquals("", calc.ReturnOperation);
        }
    }
}
