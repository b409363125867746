package app.currency;

/**
 * One element of a report form (.rpg), read by ReportEngine and drawn by ReportLayout.
 *
 * type: 1 free slot (or hidden), 2 the page (width, height, sizePaper), 3..8 the bands in drawing
 * order (height is the band's height), 9 text, 10 line, 11 box, 12 special item (picture or value
 * chosen by kind), 13 data field (fieldName). Items of types 9..13 belong to the band whose type
 * is their bandId; left and top are relative to that band.
 */
public final class ReportItem {
    public int type;
    public int bandId;
    /** Special item code (type 12): 10 logo, 11 bill QR, 12 sign, 13 stamp, 14 photo, 37 QR text,
     *  40 logo image, 65 number barcode, 66/67 sign/stamp pads, 68 image field, 69..74 columns. */
    public int kind;
    public int left;
    public int top;
    public int width;
    public int height;
    /** Inner padding of text; on the page item the height kept free at the bottom. */
    public int margins;
    /** Border and line thickness. */
    public int borderWidth;

    public int textColor;
    public int backColor;
    public int borderColor;
    /** Line style of borders and lines: 1 none, 2 solid, 3 dash, 4 dot, 5 dash-dot. */
    public int borderStyle;
    /** Which sides get a border: PosAppHelper.isReportType/isSalesType/isPurchaseType/isStoreType
     *  give top/bottom/left/right (1 is all four). */
    public int borderType;
    /** 1 left, 2 centre, 3 right. */
    public int textAlign;
    /** Vertical alignment: 1 top, 2 middle, 3 bottom. */
    public int lineAlign;
    /** Format of a field's text (ReportCellRenderer.getFieldText/drawCell): 1 plain, 2/3 "F"
     *  prefix, 6 price, 11 time, 12 date and time, 13/14 amount in words, 16 translated,
     *  17 barcode, 18 QR code, 19 image. */
    public int dataType;
    /** Icon drawn in a box (type 11): 1 none. */
    public int imageBox;
    /** Paper of the page item: 1 A4 (general printer), 2 receipt roll, 3 ticket. */
    public int sizePaper;
    public int fontSize;

    public boolean fontBold;
    public boolean fontItalic;
    public boolean fontUnderline;
    public boolean fontStrikeout;
    public boolean fontRegular;
    /** No background is painted behind the text. */
    public boolean transparent;
    /** Numbers keep "0" instead of an empty text (the keepZero flag of PosAppHelper's formatters). */
    public boolean formatted;
    /** A data field with no text is hidden and the items below it move up. */
    public boolean hideIfEmpty;
    public boolean rightToLeft;
    public boolean keepTogether;
    public boolean flag;

    public String text;
    public String fieldName;
    /** Text with [Field] tokens replaced by the row's values. */
    public String textExpression;
    /** Column list "[field;label;weight]..." of the items of kind 69/70. */
    public String formula;
    /** Style rules: if (condition) { attribute=value; ... } */
    public String styleAttribute;
    /** Arithmetic on [Field] tokens, worked out by ArbCalculator. */
    public String expression;
    public String fontName;

    public ReportItem() {
        reset();
    }

    /**
     * The name a form gives a code of a coded attribute (Type, Parent, LineStyle, TextAlign,
     * LineAlign, FormatField, BorderStyle, SpecialField, ImageBox, SizePaper, the borderstyle
     * style rule, [/name] tokens). The names of the original forms were held in an obfuscated class
     * the sources do not contain, so a form writes the code itself as a decimal number: Type="9",
     * Parent="3", TextAlign="1". A name matches no code and the attribute keeps its default.
     */
    public static String codeName(int code) {
        return Integer.toString(code);
    }

    public ReportItem(ReportItem source) {
        type = source.type;
        bandId = source.bandId;
        kind = source.kind;
        left = source.left;
        top = source.top;
        width = source.width;
        height = source.height;
        margins = source.margins;
        borderWidth = source.borderWidth;
        textColor = source.textColor;
        backColor = source.backColor;
        borderColor = source.borderColor;
        borderStyle = source.borderStyle;
        borderType = source.borderType;
        textAlign = source.textAlign;
        lineAlign = source.lineAlign;
        dataType = source.dataType;
        imageBox = source.imageBox;
        sizePaper = source.sizePaper;
        fontSize = source.fontSize;
        fontBold = source.fontBold;
        fontItalic = source.fontItalic;
        fontUnderline = source.fontUnderline;
        fontStrikeout = source.fontStrikeout;
        fontRegular = source.fontRegular;
        transparent = source.transparent;
        formatted = source.formatted;
        hideIfEmpty = source.hideIfEmpty;
        rightToLeft = source.rightToLeft;
        keepTogether = source.keepTogether;
        flag = source.flag;
        text = source.text;
        fieldName = source.fieldName;
        textExpression = source.textExpression;
        formula = source.formula;
        styleAttribute = source.styleAttribute;
        expression = source.expression;
        fontName = source.fontName;
    }

    /** Makes the slot a free item with the defaults ReportEngine gives absent attributes. */
    public void reset() {
        type = 1;
        bandId = 1;
        kind = 1;
        left = 0;
        top = 0;
        width = 0;
        height = 0;
        margins = 0;
        borderWidth = 1;
        textColor = 0;
        backColor = 0;
        borderColor = 0;
        borderStyle = 1;
        borderType = 1;
        textAlign = 2;
        lineAlign = 2;
        dataType = 1;
        imageBox = 1;
        sizePaper = 2;
        fontSize = 10;
        fontBold = false;
        fontItalic = false;
        fontUnderline = false;
        fontStrikeout = false;
        fontRegular = false;
        transparent = true;
        formatted = false;
        hideIfEmpty = false;
        rightToLeft = false;
        keepTogether = false;
        flag = false;
        text = "";
        fieldName = "";
        textExpression = "";
        formula = "";
        styleAttribute = "";
        expression = "";
        fontName = "";
    }

    /**
     * Called once an item's area has been split into column cells (ReportLayout.distributeItems):
     * the item keeps only its frame, so nothing of its own is written over the cells.
     */
    public void recalculate() {
        text = "";
        textExpression = "";
        expression = "";
    }
}
