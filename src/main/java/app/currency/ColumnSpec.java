package app.currency;

/**
 * A column of a report: in the report grid (columnName, columnIndex, dataType, searchable, weight)
 * and in a printed form, where ReportLayout.distributeItems splits an item's width over the
 * selected columns by weight, in share order (fieldName, label, dataKind, selected, share).
 */
public final class ColumnSpec {
    public double weight = 0.0;
    public int columnIndex = 0;
    public String columnName = "";
    /** dataType 2 is none of the formatted grid types (4, 5, 8, 9), so the raw string shows. */
    public int dataType = 2;
    public boolean searchable = true;

    public String fieldName = "";
    public String label = "";
    /** 1 integer, 2 string, 4 date, 9 amount, 10 quantity (see ReportLayout.fillDataFields). */
    public int dataKind = 2;
    public boolean selected = false;
    /** Placing order, 0..100; columns of equal share keep their array order. */
    public int share = 0;
}
