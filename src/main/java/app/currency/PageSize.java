package app.currency;

/**
 * A page's size in pixels (width, height), and for PagedTableLayout the cursor rows a page holds
 * (startRow, rowCount).
 */
public final class PageSize {
    public int width = 0;
    public int height = 0;
    public int startRow = 0;
    public int rowCount = 0;
}
