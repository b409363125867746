/*
 * Static string-joining helpers: plain concatenation, plus builder variants that append to a
 * caller's StringBuilder and return its entire contents, not just the parts added.
 */
package app.pos;

public final class Strings {
    public static String concatWithInt(String prefix, int value, String suffix) {
        // The int is written in decimal, so ("a", 5, "b") gives "a5b"; a null string shows as
        // "null".
        return prefix + value + suffix;
    }

    public static String concat(String left, String right) {
        return left + right;
    }

    /**
     * The caller's builder is changed; a builder holding "x" given "a" and "b" returns "xab" and
     * then holds "xab".
     */
    public static String appendBoth(java.lang.StringBuilder builder, String left, String right) {
        builder.append(left);
        builder.append(right);
        return builder.toString();
    }

    /**
     * As appendBoth, with four parts.
     */
    public static String appendFour(java.lang.StringBuilder builder, String first, String second, String third, String fourth) {
        builder.append(first).append(second).append(third).append(fourth);
        return builder.toString();
    }

    public static java.lang.StringBuilder newBuilder(String value) {
        return new java.lang.StringBuilder().append(value);
    }

    public static java.lang.StringBuilder newBuilderWith(String left, String right) {
        return new java.lang.StringBuilder().append(left).append(right);
    }

    public static java.lang.StringBuilder newBuilderWithTwo(String first, String second, String third) {
        return new java.lang.StringBuilder().append(first).append(second).append(third);
    }
}
