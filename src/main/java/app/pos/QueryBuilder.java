package app.pos;

import android.view.View;

/**
 * Small static helpers that join pieces of SQL text, give the codes of a numbered attribute, and
 * set the visibility of two views of a layout at once.
 */
public final class QueryBuilder {

    public static String concat(String part1, String value, String part2) {
        return part1 + value + part2;
    }

    public static String build(String part1, String value, String part2) {
        return concat(part1, value, part2);
    }

    /** Appends a condition with its joining word, e.g. (query, " and ", "Date >= '...'"). */
    public static String withCondition(String query, String joiner, String condition) {
        return query + joiner + condition;
    }

    public static void append(StringBuilder builder, String part1, String part2, String part3, String part4) {
        builder.append(part1);
        builder.append(part2);
        builder.append(part3);
        builder.append(part4);
    }

    /** Appends the last four pieces and returns the whole text. */
    public static String finish(StringBuilder builder, String part1, String part2, String part3, String part4) {
        append(builder, part1, part2, part3, part4);
        return builder.toString();
    }

    /** The codes 1..count of a numbered report attribute (see ReportEngine.parseLine). */
    public static int[] enumValues(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    public static void setViewsVisibility(View view, int id1, int visibility1, int id2, int visibility2) {
        view.findViewById(id1).setVisibility(visibility1);
        view.findViewById(id2).setVisibility(visibility2);
    }

    public static void setLayoutsVisible(View view, int id1, int visibility1, int id2, int visibility2) {
        setViewsVisibility(view, id1, visibility1, id2, visibility2);
    }
}
