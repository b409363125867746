/*
 * Mutable holder for three arrays and an integer position starting at zero.
 */
package app.core;

public final class ColumnData {
    public int[] codes;
    public String[] labels;
    public String[] names;
    public int position = 0;

    public ColumnData() {
    }
}
