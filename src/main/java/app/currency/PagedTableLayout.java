/*
 * Splits cursor rows into fixed-height pages and draws one page per call. prepare reads the page
 * size and band heights from the items and fills pages with each page's first row and row count.
 * It then resets tables. renderPage relies on that: band 3 appears only on page 1, bands 4 and 5
 * on every page, band 7 only on the last page, and band 8 at a fixed distance from the bottom. The
 * field pageNumber holds a height reserved at the page bottom, and getAvailableHeight(true)
 * subtracts it everywhere the layout measures space.
 */
package app.currency;

import android.graphics.Bitmap;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import app.core.SettingsStore;

public final class PagedTableLayout extends ReportLayout {

    public int headerHeight = 0;
    public int paddingTop = 0;
    public int paddingBottom = 0;
    public int rowHeight = 0;
    public int footerHeight = 0;
    public int bottomMargin = 0;
    public PageSize[] pages;

    public final void prepare(ReportItem[] items, ArbDbCursor cursor) {
        try {
            this.items = items;
            this.cursor = cursor;
            cursor.moveToFirst();
            readSectionSizes();
            paginate();
            resetTables();
        } catch (Exception ex) {
            ArbGlobal.addError("DB000", ex);
        }
    }

    public final int getAvailableHeight(boolean subtractDpi) {
        // With subtractDpi, maxCols is reduced by the field pageNumber, which readSectionSizes
        // sets from the page item's margins.
        return subtractDpi ? maxCols - pageNumber : maxCols;
    }

    /**
     * The parameter hides the field of the same name; getAvailableHeight still reads the field,
     * the reserved height.
     */
    public final Bitmap renderPage(int pageNumber, CanvasWrapper canvas) {
        prepareBands();
        Bitmap bitmap = null;

        if (canvas == null) {
            // The bitmap uses the full page height and the reserve only shrinks the layout; a
            // supplied canvas makes this method return null.
            bitmap = Bitmap.createBitmap(maxRows, getAvailableHeight(false), Bitmap.Config.ARGB_8888);
            canvas = new CanvasWrapper(bitmap);
        }

        canvas.begin();

        int currentHeight = 0;
        if (pageNumber == 1) {
            currentHeight = drawBand(canvas, currentHeight, 3, false, false);
        }
        currentHeight = drawBand(canvas, currentHeight, 4, false, false);
        currentHeight = drawBand(canvas, currentHeight, 5, false, true);

        // pageNumber counts from 1, so page 1 reads pages[0], which prepare must have filled.
        int startIdx = pages[pageNumber - 1].startRow;
        int pageRowsCount = pages[pageNumber - 1].rowCount;
        cursor.moveToIndex(startIdx);
        int rowCount = 0;
        // The counter stops after pageRowsCount rows, or earlier at the end of the cursor.
        while (!cursor.isAfterLast()) {
            rowCount++;
            if (rowCount > pageRowsCount) {
                break;
            }
            currentHeight = drawBand(canvas, currentHeight, 6, false, false);
            cursor.moveToNext();
        }
        cursor.moveToFirst();

        if (pageNumber == pageCount) {
            drawBand(canvas, currentHeight, 7, false, true);
        }

        // Band 8 is pinned to the bottom: its top is the available height minus its own height,
        // wherever the rows ended.
        currentHeight = getAvailableHeight(true) - bottomMargin;
        drawBand(canvas, currentHeight, 8, false, true);

        return bitmap;
    }

    public final void paginate() {
        pages = new PageSize[1000];
        int pageNo = 0;

        // With no type-6 height no rows can be placed, so one empty page entry is written and
        // pageCount is left as it was.
        if (rowHeight == 0) {
            pages[0] = new PageSize();
            pages[0].rowCount = 0;
            pages[0].startRow = 0;
            return;
        }

        pageCount = 0;

        int totalRows = cursor.getCountRow();
        boolean lastPageReached = false;
        int startIdx = 0;
        while (pageNo < pages.length) {
            pageCount = pageCount + 1;
            pageNo = pageNo + 1;
            int availableHeight = getAvailableHeight(true);
            if (pageNo == 1) availableHeight = availableHeight - headerHeight;
            availableHeight = availableHeight - paddingTop - paddingBottom;
            if (pageNo == pages.length + 1) availableHeight = availableHeight - footerHeight;
            availableHeight = availableHeight - bottomMargin;

            // Example: height 1000 with a reserve of 100, header 150, paddings 50 and 50 and
            // bottom band 50 leaves 600 on page 1; a row height of 40 fits 600 / 40 = 15 rows.
            int pageRowsCount = availableHeight / rowHeight;
            if (pageRowsCount + startIdx > totalRows) {
                pageRowsCount = totalRows - startIdx;
                lastPageReached = true;
            }
            if (rowHeight * pageRowsCount > availableHeight) {
                pageRowsCount = pageRowsCount - 1;
            }
            pages[pageNo - 1] = new PageSize();
            pages[pageNo - 1].rowCount = pageRowsCount;
            pages[pageNo - 1].startRow = startIdx;
            startIdx = startIdx + pageRowsCount;

            // On the last page the footer must fit as well, which the row count above did not
            // allow for.
            if (lastPageReached) {
                // Move the rows that leave no room for the footer to one more page
                int pageHeight = pages[pageNo - 1].rowCount * rowHeight + paddingTop + paddingBottom + footerHeight + bottomMargin;
                if (pageNo == 1) pageHeight = pageHeight + headerHeight;
                if (pageHeight > getAvailableHeight(true)) {
                    // Continuing the example with 14 remaining rows and footer 80: 14 * 40 + 50 +
                    // 50 + 80 + 50 + 150 = 940 exceeds 900, so (940 - 900 - 80) / 40 = -1, plus 1
                    // is 0, raised to 1; page 1 keeps 13 rows and page 2 gets one row starting at
                    // row 13.
                    pageRowsCount = (pageHeight - getAvailableHeight(true) - footerHeight) / rowHeight;
                    pageRowsCount = pageRowsCount + 1;
                    if (pageRowsCount == 0 && pages[pageNo - 1].rowCount > 1) {
                        pageRowsCount = 1;
                    }

                    pages[pageNo - 1].rowCount = pages[pageNo - 1].rowCount - pageRowsCount;

                    pageCount = pageCount + 1;
                    pages[pageNo] = new PageSize();
                    pages[pageNo].rowCount = pageRowsCount;
                    pages[pageNo].startRow = startIdx - pageRowsCount;
                }
                return;
            }
        }
    }

    public final void readSectionSizes() {
        // type 2 holds the page size; types 3..8 are the bands in drawing order
        for (int bandIndex = 0; bandIndex < items.length; bandIndex++) {
            if (items[bandIndex].type == 2) {
                maxRows = items[bandIndex].width;
                maxCols = items[bandIndex].height;

                if (items[bandIndex].margins > 0 && SettingsStore.reserveExtraHeight) {
                    // Only when the setting allows it. For example, margins 130 reserves 130 /
                    // 1.3 = 100.
                    pageNumber = (int) ((double) items[bandIndex].margins / 1.3);
                } else {
                    pageNumber = 0;
                }

                boolean keepTogether = items[bandIndex].keepTogether;
            }
            // A later item of the same type overwrites the height set by an earlier one.
            if (items[bandIndex].type == 3) headerHeight = items[bandIndex].height;
            if (items[bandIndex].type == 4) paddingTop = items[bandIndex].height;
            if (items[bandIndex].type == 5) paddingBottom = items[bandIndex].height;
            if (items[bandIndex].type == 6) rowHeight = items[bandIndex].height;
            if (items[bandIndex].type == 7) footerHeight = items[bandIndex].height;
            if (items[bandIndex].type == 8) bottomMargin = items[bandIndex].height;
        }
    }
}
