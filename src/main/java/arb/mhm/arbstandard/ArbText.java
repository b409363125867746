package arb.mhm.arbstandard;

import java.util.regex.Pattern;

/**
 * Text helpers.
 */
public class ArbText {

    // Splits on the literal separator and keeps trailing empty fields: "a;b;;" gives {"a", "b", "", ""}.
    public static String[] getArray(String text, String sep) {
        return text.split(Pattern.quote(sep), -1);
    }
}
