package app.currency;

import android.graphics.Rect;

/** A report item and the rectangle it was drawn into (layout mode 4 collects these). */
public final class PlacedCell {
    public ReportItem item;
    public Rect rect;

    public PlacedCell(ReportItem item, Rect rect) {
        this.item = item;
        this.rect = rect;
    }
}
