package app.currency;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An amount in words, the way a printed bill spells its total: getText() in English ("One Hundred
 * Twenty-Five Saudi Riyals and Fifty Halalas"), getFullText() in Arabic, framed as a cheque is
 * ("فقط مائة وخمسة وعشرون ريالاً سعودياً وخمسون هللة لا غير"). The fraction is counted in the
 * currency's subunit, rounded to its decimalPlaces. The Arabic counted noun follows the number:
 * 1 the singular alone, 2 the dual alone, 3 to 10 the plural, 11 to 99 the accusative, otherwise
 * (0, hundreds, thousands...) the singular; 3 to 10 take the gender opposite to the noun's.
 */
public final class AmountFormatter {
    private static final String[] EN_ONES = {"Zero", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine",
            "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen"};
    private static final String[] EN_TENS = {"", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety"};
    private static final String[] EN_SCALES = {"", " Thousand", " Million", " Billion", " Trillion"};

    /** 1 to 10 before a masculine noun (3 to 10 in their feminine form, as Arabic wants). */
    private static final String[] AR_MASC = {"", "واحد", "اثنان", "ثلاثة", "أربعة", "خمسة", "ستة", "سبعة", "ثمانية", "تسعة", "عشرة"};
    /** 1 to 10 before a feminine noun. */
    private static final String[] AR_FEM = {"", "واحدة", "اثنتان", "ثلاث", "أربع", "خمس", "ست", "سبع", "ثماني", "تسع", "عشر"};
    private static final String[] AR_TENS = {"", "عشرة", "عشرون", "ثلاثون", "أربعون", "خمسون", "ستون", "سبعون", "ثمانون", "تسعون"};
    private static final String[] AR_HUNDREDS = {"", "مائة", "مائتان", "ثلاثمائة", "أربعمائة", "خمسمائة", "ستمائة", "سبعمائة", "ثمانمائة", "تسعمائة"};
    /** Thousand, million, billion, trillion: singular, dual, plural, accusative. */
    private static final String[][] AR_SCALES = {
            {"ألف", "ألفان", "آلاف", "ألفاً"},
            {"مليون", "مليونان", "ملايين", "مليوناً"},
            {"مليار", "ملياران", "مليارات", "ملياراً"},
            {"ترليون", "ترليونان", "ترليونات", "ترليوناً"}};

    public final CurrencyInfo currency;
    public final boolean negative;
    /** The whole units and the subunits of the amount. */
    public final long whole;
    public final long fraction;

    public AmountFormatter(double value, CurrencyInfo currency) {
        this.currency = currency;
        int places = currency.decimalPlaces == null ? 2 : currency.decimalPlaces;
        BigDecimal amount = new BigDecimal(Double.toString(Math.abs(value))).setScale(places, RoundingMode.HALF_UP);
        negative = value < 0 && amount.signum() != 0;
        whole = amount.longValue();
        fraction = amount.subtract(new BigDecimal(whole)).movePointRight(places).longValue();
    }

    // ---------------------------------------------------------------- English

    public String getText() {
        String text = negative ? "Minus " : "";
        if (whole != 0 || fraction == 0)
            text += english(whole) + " " + (whole == 1 ? currency.name : currency.namePlural);
        if (fraction != 0) {
            if (whole != 0)
                text += " and ";
            text += english(fraction) + " " + (fraction == 1 ? currency.subunit : currency.subunitPlural);
        }
        return text;
    }

    private static String english(long n) {
        if (n == 0)
            return EN_ONES[0];
        String text = "";
        for (int scale = 0; n > 0; scale++, n /= 1000) {
            int group = (int) (n % 1000);
            if (group != 0)
                text = englishGroup(group) + EN_SCALES[scale] + (text.equals("") ? "" : " " + text);
        }
        return text;
    }

    private static String englishGroup(int n) {
        String text = n >= 100 ? EN_ONES[n / 100] + " Hundred" : "";
        int rest = n % 100;
        if (rest == 0)
            return text;
        String restText = rest < 20 ? EN_ONES[rest] : EN_TENS[rest / 10] + (rest % 10 != 0 ? "-" + EN_ONES[rest % 10] : "");
        return text.equals("") ? restText : text + " " + restText;
    }

    // ---------------------------------------------------------------- Arabic

    public String getFullText() {
        String text = "فقط " + (negative ? "سالب " : "");
        boolean subunitFeminine = currency.arabicSubunit.endsWith("ة");
        if (whole != 0 || fraction == 0)
            text += arabicCounted(whole, currency.isFeminine, currency.arabicName, currency.arabicNameDual,
                    currency.arabicNamePlural, currency.arabicNameAccusative);
        if (fraction != 0) {
            if (whole != 0)
                text += " و";
            text += arabicCounted(fraction, subunitFeminine, currency.arabicSubunit, currency.arabicSubunitDual,
                    currency.arabicSubunitPlural, currency.arabicSubunitAccusative);
        }
        return text + " لا غير";
    }

    /** n followed by its noun in the form the number calls for. */
    private static String arabicCounted(long n, boolean feminine, String singular, String dual, String plural, String accusative) {
        if (n == 0)
            return "صفر " + singular;
        if (n == 1)
            return singular;
        if (n == 2)
            return dual;
        int rest = (int) (n % 100);
        if (rest >= 3 && rest <= 10)
            return arabic(n, feminine, false) + " " + plural;
        if (rest >= 11)
            return arabic(n, feminine, false) + " " + accusative;
        return arabic(n, feminine, true) + " " + singular;
    }

    /**
     * n in words; the last group agrees with a noun of the given gender, and construct (a noun
     * follows directly) turns a closing two hundred into "مائتا".
     */
    private static String arabic(long n, boolean feminine, boolean construct) {
        String text = arabicGroup((int) (n % 1000), feminine, construct);
        n /= 1000;
        for (int scale = 0; n > 0; scale++, n /= 1000) {
            int group = (int) (n % 1000);
            if (group == 0)
                continue;
            String[] names = AR_SCALES[scale];
            String part;
            int rest = group % 100;
            if (group == 1)
                part = names[0];
            else if (group == 2)
                part = names[1];
            else if (rest >= 3 && rest <= 10)
                part = arabicGroup(group, false, false) + " " + names[2];
            else if (rest >= 11)
                part = arabicGroup(group, false, false) + " " + names[3];
            else
                part = arabicGroup(group, false, true) + " " + names[0];
            text = text.equals("") ? part : part + " و" + text;
        }
        return text;
    }

    /** 1 to 999 in words ("" for 0). */
    private static String arabicGroup(int n, boolean feminine, boolean construct) {
        int hundreds = n / 100;
        int rest = n % 100;
        String text = hundreds == 2 && rest == 0 && construct ? "مائتا" : AR_HUNDREDS[hundreds];
        if (rest == 0)
            return text;
        String[] units = feminine ? AR_FEM : AR_MASC;
        int unit = rest % 10;
        String restText;
        if (rest <= 10)
            restText = units[rest];
        else if (rest == 11)
            restText = feminine ? "إحدى عشرة" : "أحد عشر";
        else if (rest == 12)
            restText = feminine ? "اثنتا عشرة" : "اثنا عشر";
        else if (rest < 20)
            restText = units[unit] + (feminine ? " عشرة" : " عشر");
        else if (unit == 0)
            restText = AR_TENS[rest / 10];
        else
            restText = (unit == 1 && feminine ? "إحدى" : units[unit]) + " و" + AR_TENS[rest / 10];
        return text.equals("") ? restText : text + " و" + restText;
    }
}
