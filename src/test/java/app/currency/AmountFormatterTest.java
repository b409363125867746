package app.currency;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The amount in words a printed bill shows (PosAppHelper.getCurrencyText): English by getText,
 * Arabic by getFullText, with the fraction in the currency's subunit.
 */
public class AmountFormatterTest {
    private static String en(double value, int currency) {
        return new AmountFormatter(value, new CurrencyInfo(currency)).getText();
    }

    private static String ar(double value, int currency) {
        return new AmountFormatter(value, new CurrencyInfo(currency)).getFullText();
    }

    @Test
    public void englishUnitsTensHundredsThousandsAndTheFraction() {
        assertEquals("One Saudi Riyal", en(1, 3));
        assertEquals("Two Thousand Seventeen Saudi Riyals", en(2017, 3));
        assertEquals("One Thousand Two Hundred Thirty-Four US Dollar and Five Cents", en(1234.05, 10));
        assertEquals("Fifty Halalas", en(0.5, 3));
        assertEquals("One Million Saudi Riyals and One Halala", en(1000000.01, 3));
    }

    @Test
    public void arabicNumberAndCountedNounAgree() {
        // the dual alone, 3 to 10 with the plural (the number takes the other gender), 11 to 99
        // with the accusative, round numbers with the singular
        assertEquals("فقط ريالان سعوديان لا غير", ar(2, 3));
        assertEquals("فقط ثلاثة ريالات سعودية لا غير", ar(3, 3));
        assertEquals("فقط ثلاث ليرات سورية لا غير", ar(3, 1));
        assertEquals("فقط أحد عشر ريالاً سعودياً لا غير", ar(11, 3));
        assertEquals("فقط إحدى وعشرون ليرة سورية لا غير", ar(21, 1));
        assertEquals("فقط مائتا ريال سعودي لا غير", ar(200, 3));
        assertEquals("فقط ثلاثة آلاف وخمسمائة ريال سعودي لا غير", ar(3500, 3));
        assertEquals("فقط ألفان ريال سعودي لا غير", ar(2000, 3));
    }

    @Test
    public void arabicFractionIsCountedInTheSubunit() {
        assertEquals("فقط مائة وخمسة وعشرون ريالاً سعودياً وخمسون هللة لا غير", ar(125.5, 3));
        // three decimals for the dinar; 0.0054 rounds to 5 fils
        assertEquals("فقط دينار أردني وخمسة فلوس لا غير", ar(1.0054, 5));
        assertEquals("فقط صفر ريال سعودي لا غير", ar(0, 3));
    }
}
