package arb.mhm.arbsqlserver;

import arb.mhm.arbstandard.ArbAES;
import arb.mhm.arbstandard.ArbDateTime;

import java.util.UUID;

/**
 * Static SQL text helpers shared by every back end: new GUIDs, value checks, the current date and
 * time as SQL text, the escaping of values in the text wire format (ArbCursor rows
 * "v,v,;" and ArbStatement bindings "i,type,value,;"), and the stored connection password.
 */
public class ArbSQLGlobal {
    private static final char[] hexChars = "0123456789ABCDEF".toCharArray();

    /**
     * 36 characters, upper case, e.g. "1B4E28BA-2FA1-11D2-883F-0016D3CCA427".
     */
    public static String newGuid() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * True for the 8-4-4-4-12 hex form in either case; the zero GUID counts. Callers put the
     * value straight into SQL text, so nothing else may pass.
     */
    public static boolean isValueGUID(String text) {
        return text != null && text.matches("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");
    }

    /**
     * True for ASCII digits with an optional leading '-' that fit in an int. Callers put the
     * value straight into SQL text.
     */
    public static boolean isValueInt(String text) {
        if (text == null || !text.matches("-?[0-9]+")) {
            return false;
        }
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * "yyyy-MM-dd HH:mm:ss", used as SQL text and bound as a date.
     */
    public static String getDateTimeNow() {
        return ArbDateTime.getDateTimeNowMySQL();
    }

    /**
     * Escapes a value for the text wire format, where ',' ends a field and ';' a row, frames end
     * with a line break and every field is trimmed. '%', ',', ';', every control character
     * (line breaks, tabs) and spaces at either end become %XX (two upper-case hex digits), as a
     * URL does, so the value carries none of them. restoreCurrect is the exact inverse.
     */
    public static String currectString(String text) {
        if (text == null) {
            return "";
        }
        int start = 0;
        while (start < text.length() && text.charAt(start) == ' ') {
            start++;
        }
        int end = text.length();
        while (end > start && text.charAt(end - 1) == ' ') {
            end--;
        }
        StringBuilder result = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' || c == ',' || c == ';' || c < ' ' || (c == ' ' && (i < start || i >= end))) {
                result.append('%').append(hexChars[c >> 4]).append(hexChars[c & 15]);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Turns every %XX back into its character. A '%' not followed by two hex digits is kept as
     * it is, so text that was never escaped comes back unchanged.
     */
    public static String restoreCurrect(String text) {
        if (text == null) {
            return "";
        }
        if (text.indexOf('%') < 0) {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length() && hexValue(text.charAt(i + 1)) >= 0 && hexValue(text.charAt(i + 2)) >= 0) {
                result.append((char) (hexValue(text.charAt(i + 1)) * 16 + hexValue(text.charAt(i + 2))));
                i += 2;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    // ASCII hex digits only: Character.digit would also accept Arabic-Indic digits.
    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        return -1;
    }

    /**
     * Decrypts a stored connection password (TConnection.password) with the key ArbAES holds.
     */
    public static String decrypt(String text) {
        ArbAES aes = new ArbAES();
        return aes.decrypt(text, aes.keyPass);
    }

    public static String encrypt(String text) {
        ArbAES aes = new ArbAES();
        return aes.encrypt(text, aes.keyPass);
    }
}
