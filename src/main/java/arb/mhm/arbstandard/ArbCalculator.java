package arb.mhm.arbstandard;

import android.content.Context;

import java.math.BigDecimal;

/**
 * Evaluates the arithmetic of a report formula after its fields were replaced by their values:
 * + - * / with the usual precedence, unary signs and parentheses. Numbers may carry thousands
 * commas or start with the point (".50"); a quoted value ('' for an empty field) counts as its
 * number, or 0. getOperation puts the result in ReturnOperation as plain digits.
 */
public class ArbCalculator {
    public String ReturnOperation = "";

    private String exp = "";
    private int pos = 0;

    public ArbCalculator(Context context) {
    }

    public boolean getOperation(String expression) {
        ReturnOperation = "";
        try {
            exp = expression;
            pos = 0;
            double value = parseSum();
            skipSpaces();
            if (pos < exp.length())
                throw new IllegalArgumentException("Unexpected '" + exp.charAt(pos) + "' at " + pos);
            if (Double.isNaN(value) || Double.isInfinite(value))
                throw new ArithmeticException("No finite result");
            ReturnOperation = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
            return true;
        } catch (Exception e) {
            ArbGlobal.addError("ArbCalculator001", e, expression);
            return false;
        }
    }

    private void skipSpaces() {
        while (pos < exp.length() && Character.isWhitespace(exp.charAt(pos)))
            pos++;
    }

    // The next non-space character is c: it is consumed.
    private boolean take(char c) {
        skipSpaces();
        if (pos < exp.length() && exp.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private double parseSum() {
        double value = parseProduct();
        while (true) {
            if (take('+'))
                value += parseProduct();
            else if (take('-'))
                value -= parseProduct();
            else
                return value;
        }
    }

    private double parseProduct() {
        double value = parseFactor();
        while (true) {
            if (take('*'))
                value *= parseFactor();
            else if (take('/'))
                value /= parseFactor();
            else
                return value;
        }
    }

    private double parseFactor() {
        if (take('-'))
            return -parseFactor();
        if (take('+'))
            return parseFactor();
        if (take('(')) {
            double value = parseSum();
            if (!take(')'))
                throw new IllegalArgumentException("Missing ')' at " + pos);
            return value;
        }
        if (take('\'')) {
            int end = exp.indexOf('\'', pos);
            if (end < 0)
                throw new IllegalArgumentException("Missing closing quote");
            String text = exp.substring(pos, end);
            pos = end + 1;
            return ArbConvert.StrToDouble(text);
        }
        int start = pos;
        while (pos < exp.length() && (Character.isDigit(exp.charAt(pos)) || exp.charAt(pos) == '.' || exp.charAt(pos) == ','))
            pos++;
        if (start == pos)
            throw new IllegalArgumentException("Number expected at " + pos);
        return Double.parseDouble(exp.substring(start, pos).replace(",", ""));
    }
}
