/*
 * Expands dynamic column items into one cell per column and draws report bands onto a canvas.
 * prepareBands runs the expansions: header and footer column sets, then columns parsed from a
 * formula. It uses the cursor to keep only columns that hold data, and distributeItems writes each
 * cell into a free type-1 entry of items. drawBand draws one band at a given y and returns the y
 * just below it, so successive calls can stack bands. For each band it copies the band's items,
 * hides empty fields, applies conditional styles, then paints boxes, lines, pictures and text in
 * that fixed order. resetTables clears the text or cell grid that drawBand fills when layoutMode
 * is 3, 4 or 6.
 */
package app.currency;

import android.graphics.Bitmap;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;

import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.pos.PosAppHelper;
import app.core.AppHelper;
import app.core.DbImages;

import java.sql.SQLException;

// Lays out and draws the items of a report, band by band.
public class ReportLayout extends ReportBase {

    /**
     * Every item of the report. An entry whose type equals a band id supplies that band's height.
     * Drawable items are tied to a band by bandId. Entries of type 1 are free slots that
     * distributeItems claims and that drawBand never draws.
     */
    public ReportItem[] items;
    /**
     * Grid sizes that resetTables uses only when it first allocates cellTexts or cells; changing
     * them later does not resize an existing grid.
     */
    public int maxRows = 265;
    public int maxCols = 0;

    public int pageNumber = 0;

    // Optional column sets. When set, prepareBands distributes them over the
    // data items of kind 71/72 (headerFields) or kind 73/74 (footerFields).
    public ColumnSpec[] headerFields = null;
    public ColumnSpec[] footerFields = null;

    /**
     * colSpecs may contain null entries, which every loop here ignores. Example: width 300 with
     * two selected columns of weight 1 and 2 gives a unit of 100 and cells of 100 and 200 pixels,
     * placed side by side from the item's edge.
     */
    public final void distributeItems(ReportItem dynItem, ColumnSpec[] colSpecs) {
        // Splits the width of dynItem among the selected columns by weight and
        // places one new item per column in a free slot (item type 1), in
        // ascending share order. Right-to-left items are filled from the right.

        double totalWeight = 0.0;
        int selectedCount = 0;

        // Only selected, non-null columns count, both for the early return and for the weight
        // total that the unit width is based on.
        for (int col = 0; col < colSpecs.length; col++) {
            if (colSpecs[col] != null) {
                if (colSpecs[col].selected) {
                    selectedCount++;
                    totalWeight += colSpecs[col].weight;
                }
            }
        }

        // With nothing selected the dynamic item is left as it is and no free entry is consumed.
        if (selectedCount == 0) {
            return;
        }

        // Pixel width of one unit of weight, truncated to an int; the last cell gets the
        // truncation loss back at the end. Example: width 100 with three weights of 1 gives 33 per
        // cell and 1 pixel left over.
        int unitWidth = (int)(dynItem.width / totalWeight);

        // Any share outside 0 to 100 is set to 100, so every selected column falls inside the
        // range the placement loop scans and matches exactly one pass of it.
        for (int outerPass = 0; outerPass < 100; outerPass++) {
            for (int col = 0; col < colSpecs.length; col++) {
                if (colSpecs[col] != null) {
                    if (colSpecs[col].selected) {
                        if (colSpecs[col].share > 100 || colSpecs[col].share < 0) {
                            colSpecs[col].share = 100;
                        }
                    }
                }
            }
        }

        // Running edge for the next cell. It starts at the item's right edge and moves left for
        // right-to-left items; otherwise it starts at the left edge and moves right.
        int xPos = dynItem.rightToLeft ? (dynItem.left + dynItem.width) : dynItem.left;
        // lastPlacedIdx remembers the latest cell so its width can be corrected afterwards;
        // firstPlaced tells the border logic whether a cell is the leading one.
        int lastPlacedIdx = -1;
        boolean firstPlaced = true;

        // Columns are placed in ascending share order, and columns with the same share keep their
        // array order. Example: shares 50, 10, 50 place the second column first, then the first,
        // then the third.
        for (int targetShare = 0; targetShare <= 100; targetShare++) {
            for (int col = 0; col < colSpecs.length; col++) {
                if (colSpecs[col] != null) {
                    if (colSpecs[col].selected) {
                        if (colSpecs[col].share != targetShare) {
                            continue;
                        }

                        // Cell width from the column's own weight: a weight of 2 with a unit of
                        // 100 gives 200.
                        int cellW = (int)(unitWidth * colSpecs[col].weight);

                        int placeIdx = -1;

                        // Each placed cell uses the first entry whose type is 1. items must
                        // therefore hold one free entry for every selected column of every call.
                        for (int s = 0; s < items.length; s++) {
                            if (items[s].type == 1) {
                                placeIdx = s;
                                break;
                            }
                        }

                        // The slot is claimed at once, because the next column's search looks for
                        // type 1. Without this, every column would land in the same entry. The
                        // final type is set further down.
                        items[placeIdx].type = 9;

                        // Right-to-left cells end at the running edge and left-to-right cells
                        // start at it, so in both directions neighbouring cells touch without
                        // gaps.
                        if (dynItem.rightToLeft) {
                            items[placeIdx].left = xPos - cellW;
                        } else {
                            items[placeIdx].left = xPos;
                        }
                        // Top, height, band and the visual and expression properties listed here
                        // are taken from the dynamic item, so each cell looks like a slice of it.
                        items[placeIdx].top = dynItem.top;
                        items[placeIdx].width = cellW;
                        items[placeIdx].height = dynItem.height;

                        items[placeIdx].bandId = dynItem.bandId;
                        items[placeIdx].transparent = dynItem.transparent;
                        items[placeIdx].backColor = dynItem.backColor;
                        items[placeIdx].borderColor = dynItem.borderColor;
                        items[placeIdx].textColor = dynItem.textColor;
                        items[placeIdx].fontSize = dynItem.fontSize;
                        items[placeIdx].borderStyle = dynItem.borderStyle;
                        items[placeIdx].borderType = dynItem.borderType;
                        items[placeIdx].formatted = dynItem.formatted;
                        items[placeIdx].fontBold = dynItem.fontBold;
                        items[placeIdx].fontItalic = dynItem.fontItalic;
                        items[placeIdx].flag = dynItem.flag;
                        items[placeIdx].fontStrikeout = dynItem.fontStrikeout;
                        items[placeIdx].fontUnderline = dynItem.fontUnderline;
                        items[placeIdx].textExpression = dynItem.textExpression;
                        items[placeIdx].styleAttribute = dynItem.styleAttribute;
                        items[placeIdx].expression = dynItem.expression;
                        items[placeIdx].textAlign = dynItem.textAlign;
                        items[placeIdx].rightToLeft = dynItem.rightToLeft;
                        items[placeIdx].borderWidth = dynItem.borderWidth;

                        // Cells after the first get another border type,
                        // chosen by the writing direction.
                        if (dynItem.borderStyle != 1 && dynItem.borderType == 1) {
                            // The leading cell keeps border type 1 here (or 13 in the branch
                            // below). Later cells get 14 right-to-left or 15 left-to-right, and
                            // from 13 they get 9 or 10. Style 1 and every other border type are
                            // copied unchanged.
                            if (firstPlaced) {
                                items[placeIdx].borderType = 1;
                            } else {
                                if (dynItem.rightToLeft) {
                                    items[placeIdx].borderType = 14;
                                } else {
                                    items[placeIdx].borderType = 15;
                                }
                            }
                        } else if (dynItem.borderStyle != 1 && dynItem.borderType == 13) {
                            if (firstPlaced) {
                                items[placeIdx].borderType = 13;
                            } else {
                                if (dynItem.rightToLeft) {
                                    items[placeIdx].borderType = 9;
                                } else {
                                    items[placeIdx].borderType = 10;
                                }
                            }
                        }

                        // Kinds 71, 73 and 69 become fixed-text cells (type 9) that show the
                        // column label. Every other kind becomes a field cell bound to the
                        // column's field name.
                        if (dynItem.kind == 71 || dynItem.kind == 73 || dynItem.kind == 69) {
                            items[placeIdx].type = 9;
                            items[placeIdx].text = colSpecs[col].label;
                        } else {
                            // Maps the column's dataKind to the cell's dataType: 9 to 5, 10 to 6,
                            // 5 to 10, 6 to 11, 4 to 12, and anything else to 1. With the kinds
                            // set by fillDataFields, a Double column without Qty in its name (9)
                            // becomes 5, and a DateTime column (4) becomes 12.
                            int dynKind = 10;
                            if (colSpecs[col].dataKind == 9) {
                                dynKind = 5;
                            } else if (colSpecs[col].dataKind == 10) {
                                dynKind = 6;
                            } else if (colSpecs[col].dataKind != 5) {
                                dynKind = colSpecs[col].dataKind == 6 ? 11 : colSpecs[col].dataKind == 4 ? 12 : 1;
                            }

                            // Type 13 sends the cell down drawBand's field path, which reads its
                            // value from the cursor by fieldName.
                            items[placeIdx].type = 13;
                            items[placeIdx].dataType = dynKind;
                            items[placeIdx].fieldName = colSpecs[col].fieldName;
                        }

                        // Moves the running edge by the width just used, in the item's writing
                        // direction.
                        if (dynItem.rightToLeft) {
                            xPos -= items[placeIdx].width;
                        } else {
                            xPos += items[placeIdx].width;
                        }
                        lastPlacedIdx = placeIdx;
                        firstPlaced = false;
                    }
                }
            }
        }

        // Last cell absorbs trailing rounding error. RTL cells run right → left
        // (extend width and shift left if the last left edge is right of the
        // box left), LTR cells run left → right (extend width if the last
        // right edge is short of the box right).
        if (dynItem.rightToLeft) {
            // Right-to-left: xPos is now the last cell's left edge. Example: box left 0, width
            // 100, three 33-pixel cells end at xPos 1, so the last cell grows to 34 pixels and
            // moves to left 0.
            if (lastPlacedIdx != -1) {
                int boxLeft = dynItem.left;
                if (xPos > boxLeft) {
                    items[lastPlacedIdx].width += xPos - boxLeft;
                    items[lastPlacedIdx].left = boxLeft;
                }
            }
        } else {
            // Left-to-right: totalEndX is how far the cells reach from the box's left edge.
            // Example: three 33-pixel cells reach 99 of 100, so the last cell grows by 1. Nothing
            // changes when the cells already reach the full width.
            if (lastPlacedIdx != -1) {
                int totalEndX = xPos - dynItem.left;
                if (totalEndX < dynItem.width) {
                    items[lastPlacedIdx].width += dynItem.width - totalEndX;
                }
            }
        }
    }
    /**
     * Handles only the grid that matches layoutMode: the string grid for modes 3 and 6, the cell
     * grid for mode 4, and nothing for other modes. A grid is allocated once from maxRows by
     * maxCols; later calls only clear it, so its size stays as first allocated.
     */
    public final void resetTables() {
        if (layoutMode == 3 || layoutMode == 6) {
            if (cellTexts == null) {
                cellTexts = new String[maxRows][maxCols];
            }

            // Sets every slot to null; drawBand later writes into the slots its field cells land
            // on.
            for (int x = 0; x < cellTexts[0].length; x++) {
                for (int y = 0; y < cellTexts.length; y++) {
                    cellTexts[y][x] = null;
                }
            }
        }
        if (layoutMode == 4) {
            if (cells == null) {
                cells = new PlacedCell[maxRows][maxCols];
            }

            for (int x = 0; x < cells[0].length; x++) {
                for (int y = 0; y < cells.length; y++) {
                    cells[y][x] = null;
                }
            }
        }
    }
    /**
     * The band height comes from the first item whose type equals bandId. With no such item,
     * or a height of 0, the band is skipped and y is returned unchanged. Otherwise the band is
     * drawn at y, and the result is the y where the next band starts.
     */
    public final int drawBand(CanvasWrapper cw, int y, int bandId, boolean adjustLastRowsAndHideIfEmpty, boolean addOffsetRows) {
        // The band's own definition entry is found through the type field: the first item whose
        // type equals bandId gives the height.
        int height = 0;

        for (int i = 0; i < items.length; i++) {
            if (items[i].type == bandId) {
                height = items[i].height;
                break;
            }
        }

        if (height == 0) {
            return y;
        }

        // In string-grid modes, an empty non-null string goes into the grid before the band is
        // drawn. It is written at [0][y-1] if that slot is still null, otherwise at [0][y]; at y 0
        // it always goes to [0][0]. cellTexts must already be allocated by resetTables.
        if (addOffsetRows) {
            if (layoutMode == 3 || layoutMode == 6) {
                if (y > 0) {
                    if (cellTexts[0][y - 1] == null) {
                        cellTexts[0][y - 1] = "";
                    } else {
                        cellTexts[0][y] = "";
                    }
                } else {
                    cellTexts[0][y] = "";
                }
            }
        }

        // Counts the band's items so the working array can be sized exactly; numItems is then
        // reused as a fill index that starts at -1.
        int numItems = 0;

        for (int i = 0; i < items.length; i++) {
            if (items[i].bandId == bandId) {
                numItems++;
            }
        }

        ReportItem[] bandItems = null;
        int index;
        if (numItems != 0) {
            // Each band item is built with the ReportItem copy constructor. The hiding, restyling
            // and text changes below are therefore made on these new objects, not on the entries
            // of items.
            bandItems = new ReportItem[numItems];
            numItems = -1;
            for (int i = 0; i < items.length; i++) {
                if (items[i].bandId == bandId) {
                    numItems++;
                    bandItems[numItems] = new ReportItem(items[i]);
                }
            }

        }

        // diffoffset and diffheight describe the item hidden in the current pass: its top and its
        // height.
        int diffoffset = -1;
        int diffheight = -1;
        // The rest runs only if the band has items. A band without items still returns y plus its
        // height, which leaves blank space.
        if (bandItems != null) {
            // Runs only when hiding is requested. Each pass hides at most one empty field: a
            // type-13 item with hideIfEmpty whose unformatted text is empty. Hiding turns it into
            // type 1, which every later loop skips, and passes repeat until one finds nothing to
            // hide.
            while (adjustLastRowsAndHideIfEmpty) {
                diffheight = -1;
                for (int i = 0; i < bandItems.length; i++) {
                    if (bandItems[i].type != 1) {
                        if (bandItems[i].bandId == bandId) {
                            if (bandItems[i].type == 13) {
                                if (bandItems[i].hideIfEmpty) {
                                    if (getFieldText(bandItems[i].fieldName, false, 1).equals("")) {
                                        diffoffset = bandItems[i].top;
                                        diffheight = bandItems[i].height;

                                        bandItems[i].type = 1;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Items lying below the hidden one move up by its height, and the band shrinks by
                // the same amount. Example: hiding a 10-pixel field at top 20 moves an item at top
                // 40 to 30 and turns a 60-pixel band into 50. Items with the same top stay put.
                if (diffheight > 0) {
                    for (int i = 0; i < bandItems.length; i++) {
                        if (bandItems[i].type != 1) {
                            if (bandItems[i].bandId == bandId) {
                                if (bandItems[i].top > diffoffset) {
                                    bandItems[i].top -= diffheight;
                                }
                            }
                        }
                    }
                    height -= diffheight;
                }
                // -1 means the pass hid nothing. A hidden item of zero height leaves diffheight at
                // 0, so the loop runs again without moving anything.
                if (diffheight == -1) {
                    break;
                }
            }

            // Style rules have the form: if (condition) { attribute; ... }
            for (int i = 0; i < bandItems.length; i++) {
                if (bandItems[i].type != 1) {
                    if (bandItems[i].bandId == bandId) {
                        // Only items with a non-empty styleAttribute are parsed. An exception
                        // while parsing or applying is logged and ends the rules of that item
                        // only; the next item is still processed.
                        if (!bandItems[i].styleAttribute.equals("")) {
                            try {
                                String t = bandItems[i].styleAttribute;

                                // Each pass consumes one rule. The condition runs from just after
                                // 'if (' to the first ')', and t keeps the text after it, so a
                                // condition cannot itself contain ')'.
                                while (t.contains("if (") && t.indexOf(")") > 0) {
                                    t = t.substring(t.indexOf("if (") + 4, t.length());
                                    int index2 = t.indexOf(")");
                                    String testpart = t.substring(0, index2);
                                    t = t.substring(index2 + 1, t.length());

                                    boolean yesno = false;

                                    // Before testing, field references in the condition are
                                    // replaced through substituteFields and replaceFieldName. An
                                    // empty condition, or one without a recognised operator,
                                    // counts as false.
                                    if (!testpart.equals("")) {
                                        testpart = substituteFields(testpart, true, bandItems[i].fieldName);
                                        testpart = replaceFieldName(testpart, bandItems[i].fieldName);

                                        // Operators are tried in this order: ==, !=, <=, >=, >, <.
                                        // The two-character ones come first so that 'a <= b' is
                                        // not split at '<'. Each operator needs text before it
                                        // (index above 0). == and != compare the trimmed sides as
                                        // strings; the others compare them as numbers from
                                        // ArbConvert.StrToDouble. Example: '12 >= 9' is true, but
                                        // '012 == 12' is false because the strings differ.
                                        if (testpart.indexOf("==") > 0) {
                                            index = testpart.indexOf("==");
                                            if (testpart.substring(0, index).trim().equals(testpart.substring(index + 2, testpart.length()).trim())) {
                                                yesno = true;
                                            } else {
                                                yesno = false;
                                            }
                                        } else

                                        if (testpart.indexOf("!=") > 0) {
                                            index = testpart.indexOf("!=");
                                            if (testpart.substring(0, index).trim().equals(testpart.substring(index + 2, testpart.length()).trim())) {
                                                yesno = false;
                                            } else {
                                                yesno = true;
                                            }
                                        } else

                                        if (testpart.indexOf("<=") > 0) {
                                            index = testpart.indexOf("<=");
                                            if (ArbConvert.StrToDouble(testpart.substring(0, index)) <= ArbConvert.StrToDouble(testpart.substring(index + 2, testpart.length()))) {
                                                yesno = true;
                                            } else {
                                                yesno = false;
                                            }
                                        } else

                                        if (testpart.indexOf(">=") > 0) {
                                            index = testpart.indexOf(">=");
                                            if (ArbConvert.StrToDouble(testpart.substring(0, index)) >= ArbConvert.StrToDouble(testpart.substring(index + 2, testpart.length()))) {
                                                yesno = true;
                                            } else {
                                                yesno = false;
                                            }
                                        } else

                                        if (testpart.indexOf(">") > 0) {
                                            index = testpart.indexOf(">");
                                            if (ArbConvert.StrToDouble(testpart.substring(0, index)) > ArbConvert.StrToDouble(testpart.substring(index + 1, testpart.length()))) {
                                                yesno = true;
                                            } else {
                                                yesno = false;
                                            }
                                        } else

                                        if (testpart.indexOf("<") > 0) {
                                            index = testpart.indexOf("<");
                                            if (ArbConvert.StrToDouble(testpart.substring(0, index)) < ArbConvert.StrToDouble(testpart.substring(index + 1, testpart.length()))) {
                                                yesno = true;
                                            } else {
                                                yesno = false;
                                            }
                                        }
                                    }

                                    // On a true condition, the block from the next '{' to the
                                    // following '}' is lowercased and split on ';', and each piece
                                    // goes to applyStyleAttribute. Text after the last ';' is not
                                    // applied, so every attribute needs its own semicolon.
                                    // Example: '{ a; b }' applies only 'a'.
                                    if (yesno) {
                                        String setblock = t.substring(t.indexOf("{") + 1, t.length());
                                        index2 = setblock.indexOf("}");
                                        String setpart = setblock.substring(0, index2).trim().toLowerCase();
                                        // t continues after the closing brace, so the next rule is
                                        // searched from there. On a false condition the block
                                        // stays in t and the next search for 'if (' passes over
                                        // it.
                                        t = setblock.substring(index2 + 1, setblock.length());

                                        while (setpart.indexOf(";") > 0) {
                                            index2 = setpart.indexOf(";");
                                            applyStyleAttribute(bandItems[i], setpart.substring(0, index2));
                                            setpart = setpart.substring(index2 + 1, setpart.length());
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ArbGlobal.addError("DB000", ex);
                            }
                        }
                    }
                }
            }

            // Boxes (type 11) are painted first, then lines, then pictures and finally text and
            // fields, so later kinds are drawn over earlier ones. Every rect is offset vertically
            // by the band's y.
            for (int i = 0; i < bandItems.length; i++) {
                if (bandItems[i].type != 1) {
                    if (bandItems[i].bandId == bandId) {
                        if (bandItems[i].type == 11) {
                            Rect rect = cw.makeRect(bandItems[i].left, y + bandItems[i].top, bandItems[i].width, bandItems[i].height);
                            int color = bandItems[i].backColor;
                            int borderColor = bandItems[i].borderColor;
                            int borderStyle = bandItems[i].borderStyle;
                            int borderType = bandItems[i].borderType;
                            int iconIndex = bandItems[i].imageBox;
                            int borderWidth = bandItems[i].borderWidth;

                            // Style 1 is a plain fill with no border. Every other style fills the
                            // inset interior and then draws each edge chosen by the PosAppHelper
                            // checks on borderType.
                            if (borderStyle == 1) {
                                cw.fillRect(rect, color);
                            } else {
                                boolean drawTop = PosAppHelper.isReportType(borderType);
                                boolean drawBottom = PosAppHelper.isSalesType(borderType);
                                boolean drawLeft = PosAppHelper.isPurchaseType(borderType);
                                boolean drawRight = PosAppHelper.isStoreType(borderType);

                                // Working copies of the rect edges: they are moved inwards for the
                                // fill, then reassigned for each border line.
                                int left = rect.left;
                                int right = rect.right;
                                int top = rect.top;
                                int bottom = rect.bottom;

                                // Fill the interior, inset by the border width.
                                left += borderWidth;
                                top += borderWidth;
                                right -= borderWidth;
                                bottom -= borderWidth;

                                cw.fillRect(cw.makeRect(left, top, right - left, bottom - top), color);

                                // Styles 3, 4 and 5 stroke with the dash, dot and dash-dot
                                // intervals held by the canvas wrapper; any other style draws
                                // solid lines.
                                Paint p = new Paint();
                                p.setColor(borderColor);
                                p.setStrokeWidth(borderWidth);
                                DashPathEffect effect;
                                if (borderStyle == 3) {
                                    p.setStyle(Paint.Style.STROKE);
                                    effect = new DashPathEffect(cw.dashIntervals, 0);
                                    p.setPathEffect(effect);
                                } else if (borderStyle == 4) {
                                    p.setStyle(Paint.Style.STROKE);
                                    effect = new DashPathEffect(cw.dotIntervals, 0);
                                    p.setPathEffect(effect);
                                } else if (borderStyle == 5) {
                                    p.setStyle(Paint.Style.STROKE);
                                    effect = new DashPathEffect(cw.dashDotIntervals, 0);
                                    p.setPathEffect(effect);
                                } else {
                                    p.setStyle(Paint.Style.FILL);
                                }

                                // A line is centred on its stroke, so each edge is moved inwards
                                // by half the border width to keep the whole stroke inside the
                                // rect. The bottom and right edges use borderRadius, which is at
                                // least 1, because an android.graphics.Rect's right and bottom lie
                                // just outside its area. Example: width 4 puts the top line at
                                // top+2, covering top to top+4; width 1 puts the top line at top
                                // and the bottom line at bottom-1.
                                int halfBorder = borderWidth / 2;
                                int borderRadius = halfBorder;
                                if (borderRadius <= 0) {
                                    borderRadius = 1;
                                }

                                if (drawTop) {
                                    left = rect.left;
                                    right = rect.right;
                                    top = rect.top + halfBorder;
                                    cw.canvas.drawLine(left, top, right, top, p);

                                }
                                if (drawBottom) {
                                    left = rect.left;
                                    right = rect.right;
                                    bottom = rect.bottom - borderRadius;
                                    cw.canvas.drawLine(left, bottom, right, bottom, p);
                                }
                                if (drawLeft) {
                                    left = rect.left + halfBorder;
                                    top = rect.top;
                                    bottom = rect.bottom - halfBorder;
                                    cw.canvas.drawLine(left, top, left, bottom, p);
                                }
                                if (drawRight) {
                                    left = rect.right - borderRadius;
                                    top = rect.top;
                                    bottom = rect.bottom - halfBorder;
                                    cw.canvas.drawLine(left, top, left, bottom, p);
                                }
                            }

                            // Icon index 1 means no icon. Each listed index picks its own
                            // drawable, and any other value falls back to the default drawable, so
                            // every non-1 index requests an image, drawn in the same rect over the
                            // box.
                            if (iconIndex != 1) {
                                Bitmap bitmap = null;

                                if (iconIndex == 6) {
                                    bitmap = cw.loadDrawable(R.drawable.print_youtube);
                                } else if (iconIndex == 5) {
                                    bitmap = cw.loadDrawable(R.drawable.print_instagram);
                                } else if (iconIndex == 4) {
                                    bitmap = cw.loadDrawable(R.drawable.print_twitter);
                                } else if (iconIndex == 7) {
                                    bitmap = cw.loadDrawable(R.drawable.print_android);
                                } else if (iconIndex == 8) {
                                    bitmap = cw.loadDrawable(R.drawable.print_apple);
                                } else if (iconIndex == 9) {
                                    bitmap = cw.loadDrawable(R.drawable.print_web);
                                } else if (iconIndex == 11) {
                                    bitmap = cw.loadDrawable(R.drawable.print_mobile);
                                } else if (iconIndex == 10) {
                                    bitmap = cw.loadDrawable(R.drawable.print_phone);
                                } else if (iconIndex == 2) {
                                    bitmap = cw.loadDrawable(R.drawable.print_whatsapp);
                                } else { // any other value
                                    bitmap = cw.loadDrawable(R.drawable.print_facebook);
                                }

                                if (bitmap != null) {
                                    cw.drawBitmap(bitmap, rect);
                                }
                            }
                        }
                    }
                }
            }

            // Lines (type 10): the stroke is as thick as the rect's smaller side and runs along
            // the longer side through its middle. Example: a 100 by 2 rect gives a 2-pixel
            // horizontal line at top+1; a square rect gives a horizontal line.
            for (int i = 0; i < bandItems.length; i++) {
                if (bandItems[i].type != 1) {
                    if (bandItems[i].bandId == bandId) {
                        if (bandItems[i].type == 10) {
                            Rect rect = cw.makeRect(bandItems[i].left, y + bandItems[i].top, bandItems[i].width, bandItems[i].height);
                            int color = bandItems[i].backColor;
                            int borderStyle = bandItems[i].borderStyle;

                            int strokeSize;
                            if (rect.height() > rect.width()) {
                                strokeSize = rect.width();
                            } else {
                                strokeSize = rect.height();
                            }

                            // The line colour is the item's backColor, with the same dash choice
                            // by borderStyle as for boxes.
                            Paint p = new Paint();
                            p.setColor(color);
                            p.setStrokeWidth(strokeSize);
                            DashPathEffect effect;
                            if (borderStyle == 3) {
                                p.setStyle(Paint.Style.STROKE);
                                effect = new DashPathEffect(cw.dashIntervals, 0);
                                p.setPathEffect(effect);
                            } else if (borderStyle == 4) {
                                p.setStyle(Paint.Style.STROKE);
                                effect = new DashPathEffect(cw.dotIntervals, 0);
                                p.setPathEffect(effect);
                            } else if (borderStyle == 5) {
                                p.setStyle(Paint.Style.STROKE);
                                effect = new DashPathEffect(cw.dashDotIntervals, 0);
                                p.setPathEffect(effect);
                            } else {
                                p.setStyle(Paint.Style.FILL);
                            }

                            int halfWidth = rect.width() / 2;
                            int halfHeight = rect.height() / 2;

                            float y1;
                            float x1;
                            float y2;
                            float x2;
                            if (rect.height() > rect.width()) {
                                x1 = rect.left + halfWidth;
                                y1 = rect.top;
                                x2 = x1;
                                y2 = rect.bottom;
                            } else {
                                x1 = rect.left;
                                y1 = rect.top + halfHeight;
                                x2 = rect.right;
                                y2 = y1;
                            }

                            cw.canvas.drawLine(x1, y1, x2, y2, p);
                        }
                    }
                }
            }

            // Pictures and special values (type 12). Kind 1 is skipped outright. Kinds 73 and 74
            // draw nothing themselves; only the cells that applyFooterFields placed for them are
            // drawn.
            for (int i = 0; i < bandItems.length; i++) {
                if (bandItems[i].type != 1) {
                    if (bandItems[i].bandId == bandId) {
                        if (bandItems[i].type == 12) {
                            if (bandItems[i].kind != 1) {
                                Rect rect = cw.makeRect(bandItems[i].left, y + bandItems[i].top, bandItems[i].width, bandItems[i].height);

                                if (bandItems[i].kind == 73
                                        || bandItems[i].kind == 74) {
                                    continue;
                                }

                                // Each kind picks one image source. A failure in any source is
                                // logged and leaves bitmap null, and the item then falls back to
                                // text below.
                                Bitmap bitmap = null;
                                try {
                                    if (bandItems[i].kind == 10) {
                                        bitmap = loadLogoBitmap();
                                    } else if (bandItems[i].kind == 40) {
                                        // The stored logo is loaded by GUID only when logoGuid
                                        // differs from the constant GUID tested here; a load
                                        // failure is logged.
                                        if (!AppHelper.logoInfo.logoGuid.equals("00000000-0000-0000-0000-000000000000")) {
                                            try {
                                                bitmap = DbImages.loadImageOrAsset(AppHelper.logoInfo.logoGuid, true);
                                            } catch (Exception ex) {
                                                ArbGlobal.addError("DB465", ex);
                                            }
                                        }

                                    } else if (bandItems[i].kind == 11) {
                                        bitmap = loadQrBitmap();
                                    } else if (bandItems[i].kind == 12) {
                                        bitmap = loadSignBitmap();
                                    } else if (bandItems[i].kind == 13) {
                                        bitmap = loadStampBitmap();
                                    } else if (bandItems[i].kind == 14) {
                                        bitmap = loadPhotoBitmap();
                                    } else if (bandItems[i].kind == 65) {
                                        // Barcode of the current row's Number, padded with leading
                                        // zeros to at least 9 digits. Example: 123 becomes
                                        // 000000123. A Number of 0 gives no bitmap.
                                        int barcodeWidth = rect.width();
                                        int barcodeHeight = rect.height();
                                        try {
                                            int number = cursor.getInt("Number");
                                            if (number != 0) {
                                                String alpha = Integer.toString(number);
                                                while (alpha.length() < 9) {
                                                    alpha = "0" + alpha;
                                                }
                                                bitmap = createBarcodeBitmap(barcodeWidth, barcodeHeight, alpha);
                                            }
                                        } catch (Exception ex) {
                                            ArbGlobal.addError("DB000", ex);
                                        }
                                    } else if (bandItems[i].kind == 66) {
                                        int signPadWidth = rect.width();
                                        bitmap = createSignBitmap(signPadWidth);
                                    } else if (bandItems[i].kind == 67) {
                                        int stampPadWidth = rect.width();
                                        bitmap = createStampBitmap(stampPadWidth);
                                    } else if (bandItems[i].kind == 68) {
                                        // Loads the image whose GUID is held in the current row's
                                        // imageFieldName column, but only when that name is set.
                                        if (!imageFieldName.equals("")) {
                                            try {
                                                bitmap = DbImages.loadImageOrAsset(cursor.getGuid(imageFieldName), true);
                                            } catch (Exception ex) {
                                                ArbGlobal.addError("DB000", ex);
                                            }
                                        }
                                    } else if (bandItems[i].kind == 37) {
                                        // Draws a QR code of the configured qrCodeText at the
                                        // rect's width; an empty text gives no bitmap.
                                        int qrWidth = rect.width();
                                        if (!AppHelper.printSettings.qrCodeText.equals("")) {
                                            try {
                                                bitmap = createQrBitmap(qrWidth, AppHelper.printSettings.qrCodeText);
                                            } catch (Exception ex) {
                                                ArbGlobal.addError("DB000", ex);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ArbGlobal.addError("DB464", ex);
                                }

                                // A found image is drawn and recycled at once, so it must not be
                                // used after this point. Its text is cleared and transparent is
                                // set before drawCell, so no text is printed over the image.
                                // Without an image, the text comes from lookupValue for this kind
                                // instead, and drawCell runs in both cases.
                                if (bitmap != null) {
                                    cw.drawBitmap(bitmap, rect);
                                    AppHelper.recycleBitmap(bitmap);

                                    bandItems[i].text = "";
                                    bandItems[i].transparent = true;
                                } else {
                                    bandItems[i].text = lookupValue(bandItems[i].kind, bandItems[i].text);
                                }
                                drawCell(cw, rect, bandItems[i]);
                            }
                        }
                    }
                }
            }

            // Text cells (type 9): a non-empty textExpression is filled in with field values, and
            // a non-empty expression is evaluated after it. When both are set, the expression's
            // result is what gets drawn.
            for (int i = 0; i < bandItems.length; i++) {
                if (bandItems[i].type != 1) {
                    if (bandItems[i].bandId == bandId) {
                        if (bandItems[i].type == 9) {
                            Rect rect = cw.makeRect(bandItems[i].left, y + bandItems[i].top, bandItems[i].width, bandItems[i].height);
                            if (!bandItems[i].textExpression.equals("")) {
                                bandItems[i].text = substituteFields(bandItems[i].textExpression, bandItems[i].formatted, bandItems[i].fieldName);
                            }
                            if (!bandItems[i].expression.equals("")) {
                                bandItems[i].text = evaluateExpression(bandItems[i].expression, bandItems[i].formatted, bandItems[i].dataType, bandItems[i].fieldName);
                            }
                            drawCell(cw, rect, bandItems[i]);
                        }
                        // Field cells (type 13) take their value from the cursor's current row.
                        if (bandItems[i].type == 13) {
                            Rect rect = cw.makeRect(bandItems[i].left, y + bandItems[i].top, bandItems[i].width, bandItems[i].height);
                            ReportItem item = bandItems[i];
                            String result;

                            try {
                                // Image-type columns are drawn straight from the cursor and skip
                                // the text path.
                                if (cursor.isFieldFound(item.fieldName)) {
                                    if (cursor.getFieldType(item.fieldName) == ArbSQLClass.TypeField.Image) {
                                        Bitmap bitmap = null;
                                        if (cursor.isFieldFound(item.fieldName)) {
                                            bitmap = cursor.getBitmap(item.fieldName);
                                        } else {
                                            ArbGlobal.addMes("Not Found Report = " + item.fieldName);
                                        }

                                        cw.drawBitmap(bitmap, rect);
                                        continue;
                                    }
                                    // Text comes from getFieldText using the item's formatted flag
                                    // and dataType.
                                    result = getFieldText(item.fieldName, item.formatted, item.dataType);

                                    // The grid modes record the value at the cell's pixel
                                    // position, first index left and second index top. The grids
                                    // from resetTables must therefore be large enough for those
                                    // coordinates.
                                    if (layoutMode == 3 || layoutMode == 6) {
                                        cellTexts[rect.left][rect.top] = result;
                                    }
                                    if (layoutMode == 4) {
                                        cells[rect.left][rect.top] = new PlacedCell(item, rect);
                                    }
                                } else {
                                    // A field missing from the cursor is logged, and its cell
                                    // still goes through the drawing below with an empty result.
                                    ArbGlobal.addMes("Not Found Report = " + item.fieldName);
                                    result = "";
                                }

                                // Field kinds 17 (barcode), 18 (QR code) and 19 (image)
                                // are drawn as pictures instead of text.
                                boolean painted = false;
                                // drawBarcode reports whether it drew. If it did not, or if the QR
                                // bitmap is null, the value falls through to plain text. Kind 19
                                // always counts as drawn. A field named FormBarcode with any other
                                // dataType is still tried as a barcode.
                                if (item.dataType == 17) {
                                    painted = drawBarcode(cw, rect, result);
                                } else if (item.dataType == 18) {
                                    Bitmap qrImage = createQrBitmap(rect.width(), result);
                                    if (qrImage != null) {
                                        cw.drawBitmap(qrImage, rect);
                                        AppHelper.recycleBitmap(qrImage);
                                        painted = true;
                                    }
                                } else if (item.dataType == 19) {
                                    drawImageFromDb(cw, rect, result);
                                    painted = true;
                                } else if (item.fieldName.equals("FormBarcode") && drawBarcode(cw, rect, result)){
                                    painted = true;
                                }
                                if (painted) continue;

                                int textColor = item.textColor;
                                int backColor = item.backColor;
                                int borderColor = item.borderColor;
                                int borderStyle = item.borderStyle;
                                int borderType = item.borderType;
                                int textAlign = item.textAlign;
                                int margins = item.margins;
                                int fontSize = item.fontSize;
                                boolean fontBold = item.fontBold;
                                boolean fontItalic = item.fontItalic;
                                boolean fontUnderline = item.fontUnderline;
                                boolean fontStrikeout = item.fontStrikeout;
                                boolean transparent = item.transparent;
                                int borderWidth = item.borderWidth;

                                // Everything else is drawn as text with the item's own colours,
                                // border, alignment, margins and font, including any changes made
                                // by the style rules above.
                                cw.drawText(rect, result, textColor, backColor, borderColor, borderStyle, borderType, textAlign, margins, fontSize, fontBold, fontItalic, fontUnderline, fontStrikeout, transparent, borderWidth);
                                continue;
                            } catch (Exception ex) {
                                ArbGlobal.addError("DB475", ex);
                            }
                        }
                    }
                }
            }
        }

        // The next band starts below this one. When fields were hidden the height is already
        // reduced, so following bands move up.
        return y + height;
    }

    /**
     * Expands the dynamic column pair from the same column list: the type-12 item of kind 69 gets
     * label cells and the kind-70 item gets field cells. Both share weights and order, so captions
     * and values line up when the two items have the same width. If several items share a kind the
     * last one wins, and if either kind is missing nothing happens.
     */
    public final void fillDataFields() throws SQLException {
        int dynHeaderIdx = -1;
        int dynContentIdx = -1;
        for (int i = 0; i < items.length; i++) {
            if (items[i].type == 12) {

                if (items[i].kind == 69) {
                    dynHeaderIdx = i;
                }
                if (items[i].kind == 70) {
                    dynContentIdx = i;
                }
            }
        }
        if (dynHeaderIdx == -1 || dynContentIdx == -1) {
            return;
        }

        // Columns are read from the content item's formula, or from the header item's when the
        // content formula is empty.
        String formula = items[dynContentIdx].formula;
        if (formula.equals("")) {
            formula = items[dynHeaderIdx].formula;
        }

        // Columns are written as [fieldName;label;weight].
        ColumnDef[] columns = new ColumnDef[100];
        // Holds up to 100 columns; numColumns is the index of the last filled entry, and -1 while
        // there are none.
        int numColumns = -1;

        // Each pass takes the text between the next '[' and the following ']'. Example:
        // '[Price;Unit price;2][Qty;Quantity;1]' yields two columns with weights 2 and 1.
        while (formula.indexOf("[") >= 0 && formula.indexOf("]") > 0) {
            formula = formula.substring(formula.indexOf("[") + 1, formula.length());
            int index = formula.indexOf("]");
            String part = formula.substring(0, index);
            formula = formula.substring(index + 1, formula.length());

            // A part needs a non-empty field name before its first ';' and a second ';' after the
            // label, or it is skipped. Whatever follows the second ';' becomes the weight through
            // ArbConvert.StrToDouble.
            if (part.indexOf(";") > 0) {
                index = part.indexOf(";");
                String fieldName = part.substring(0, index);
                part = part.substring(index + 1, part.length());
                index = part.indexOf(";");
                if (index < 0) {
                    continue;
                }
                String labelValue = part.substring(0, index);
                part = part.substring(index + 1, part.length());

                double weight = ArbConvert.StrToDouble(part);

                numColumns++;
                columns[numColumns] = new ColumnDef();
                columns[numColumns].fieldName = fieldName;
                columns[numColumns].label = labelValue;
                columns[numColumns].weight = weight;
            }
        }

        // One ColumnSpec per parsed column, each starting unselected. Its dataKind comes from the
        // cursor's column type, and a column missing from the cursor counts as a string.
        ColumnSpec[] colSpecs = new ColumnSpec[100];
        int numSpecs = -1;
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] != null) {
                numSpecs++;
                colSpecs[numSpecs] = new ColumnSpec();
                colSpecs[numSpecs].fieldName = columns[i].fieldName;
                colSpecs[numSpecs].label = columns[i].label;
                colSpecs[numSpecs].weight = columns[i].weight;
                colSpecs[numSpecs].selected = false;

                ArbSQLClass.TypeField t = ArbSQLClass.TypeField.String;
                if (cursor.isFieldFound(columns[i].fieldName)) {
                    t = cursor.getFieldType(columns[i].fieldName);
                }

                // Integer gives 1, DateTime 4, and every other type 2. Double gives 10 when the
                // field name contains Qty and 9 otherwise. distributeItems later maps these kinds
                // to cell data types.
                if (t == ArbSQLClass.TypeField.Integer) {
                    colSpecs[numSpecs].dataKind = 1;
                } else if (t == ArbSQLClass.TypeField.DateTime) {
                    colSpecs[numSpecs].dataKind = 4;
                } else if (t == ArbSQLClass.TypeField.Double) {
                    if (columns[i].fieldName.contains("Qty")) {
                        colSpecs[numSpecs].dataKind = 10;
                    } else {
                        colSpecs[numSpecs].dataKind = 9;
                    }
                } else {
                    colSpecs[numSpecs].dataKind = 2;
                }
            }
        }

        // A column is shown only if some row has a non-empty value in it.
        cursor.moveToFirst();
        // Scans every row. Double kinds count as having data when non-zero, integers likewise, and
        // all others when their string is non-empty. A selected column stays selected, and a
        // column missing from the cursor is never selected.
        while (!cursor.isAfterLast()) {
            for (int i = 0; i < colSpecs.length; i++) {
                if (colSpecs[i] != null) {
                    if (!colSpecs[i].fieldName.equals("")) {
                        if (cursor.isFieldFound(colSpecs[i].fieldName)) {
                            if (colSpecs[i].dataKind == 9 || colSpecs[i].dataKind == 10) {
                                if (cursor.getDouble(colSpecs[i].fieldName) != 0) {
                                    colSpecs[i].selected = true;
                                }
                            } else if (colSpecs[i].dataKind == 1) {
                                if (cursor.getInt(colSpecs[i].fieldName) != 0) {
                                    colSpecs[i].selected = true;
                                }
                            } else {
                                if (!cursor.getStr(colSpecs[i].fieldName).equals("")) {
                                    colSpecs[i].selected = true;
                                }
                            }
                        }
                    }
                }
            }

            cursor.moveToNext();
        }
        // Rewinds so that drawing starts from the first row again.
        cursor.moveToFirst();

        // With both formulas cleared, a repeated call parses no columns, so distributeItems
        // returns early and claims no further free entries.
        items[dynHeaderIdx].formula = "";
        items[dynContentIdx].formula = "";

        // The header item has kind 69, so it receives label cells; the content item receives field
        // cells bound to the same columns.
        distributeItems(items[dynHeaderIdx], colSpecs);
        distributeItems(items[dynContentIdx], colSpecs);

        items[dynHeaderIdx].recalculate();
        items[dynContentIdx].recalculate();
    }

    /**
     * Runs three expansions in a fixed order: header fields, footer fields, then the formula
     * columns, each taking free type-1 entries from items in turn. An exception in any step is
     * logged under one code and stops the steps after it.
     */
    public final void prepareBands() {
        try {
            applyHeaderFields();
            applyFooterFields();

            fillDataFields();
        } catch (Exception ex) {
            ArbGlobal.addError("DB467", ex);
        }
    }

    /**
     * Distributes {@code headerFields} over every data item of kind 71 or 72.
     */
    public final void applyHeaderFields() {
        // Without a header set nothing is expanded.
        if (headerFields == null) return;
        // Only type-12 items qualify, and each one of kind 71 or 72 is split on its own, so two
        // such items produce two separate sets of cells.
        for (int i = 0; i < items.length; i++) {
            if (items[i].type == 12 &&
                    (items[i].kind == 71 ||
                    items[i].kind == 72)) {
                // Kind 71 items receive label cells and kind 72 items receive field cells,
                // following the kind test in distributeItems.
                distributeItems(items[i], headerFields);
                items[i].recalculate();
            }
        }
    }

    /**
     * Same as {@link #applyHeaderFields} but with {@code footerFields}
     * for the data items of kind 73 or 74.
     */
    public final void applyFooterFields() {
        // Without a footer set nothing is expanded.
        if (footerFields == null) return;
        for (int i = 0; i < items.length; i++) {
            if (items[i].type == 12 &&
                    (items[i].kind == 73 ||
                     items[i].kind == 74)) {
                // Kind 73 items receive label cells and kind 74 items receive field cells.
                // drawBand skips the 73 and 74 items themselves and draws only these cells.
                distributeItems(items[i], footerFields);
                items[i].recalculate();
            }
        }
    }
}
