package app.currency;

/** One column of a dynamic report formula "[fieldName;label;weight]" (ReportLayout.fillDataFields). */
public final class ColumnDef {
    public String fieldName = "";
    public String label = "";
    public double weight = 0.0;
}
