/*
 * Finds the first credit-transfer line in a block of text and extracts a positive amount, the
 * sender name and an optional numeric reference. Western, Arabic-Indic and extended Arabic-Indic
 * digits are all accepted. parse runs the regex, then passes the captured digits through normalize
 * before building a BigDecimal.
 */
package com.raldavel.activation;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses Arabic credit-transfer confirmation messages. */
final class ArabicCreditPattern {
    /**
     * Group 1 is the credited amount and group 3 the sender name, which stops before a line break
     * or dash. Group 4 is an optional 8 to 20 digit reference after a dash. The match must end at
     * a line break or at the end of the text.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "(?:أضيف|اضيف)\\s*([0-9٠-٩۰-۹,.٬٫]+)\\s*ر\\.ي\\s*تحويل\\s+مشترك\\s+رص\\s*:\\s*"
                    + "([0-9٠-٩۰-۹,.٬٫]+)\\s*ر\\.ي\\s*من\\s+([^\\r\\n-]+?)"
                    + "(?:\\s*-\\s*([0-9٠-٩۰-۹]{8,20}))?\\s*(?:\\r?\\n|$)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    static final class Fields {
        final BigDecimal amount;
        final String senderName;
        final String reference;

        Fields(BigDecimal amount, String senderName, String reference) {
            this.amount = amount;
            this.senderName = senderName;
            this.reference = reference;
        }
    }

    static Fields parse(String raw) {
        Matcher match = PATTERN.matcher(raw == null ? "" : raw);
        if (!match.find()) return null;
        try {
            BigDecimal amount = new BigDecimal(normalize(match.group(1)));
            // A zero amount, or digits BigDecimal cannot read such as 1.2.3, yields null just like
            // a failed match.
            if (amount.signum() <= 0) return null;
            return new Fields(amount, match.group(3).trim(), match.group(4) == null ? "" : normalize(match.group(4)));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String normalize(String value) {
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            int digit = Character.digit(ch, 10);
            if (digit >= 0) ch = (char) ('0' + digit);
            out.append(ch);
        }
        // Example: the captured text ١٬٢٣٤٫٥٠ becomes 1٬234٫50 after digit mapping and 1234.50
        // once the separators are handled. A plain comma is always dropped as a thousands
        // separator.
        return out.toString().replace(",", "").replace("٬", "").replace("٫", ".");
    }
}
