/*
 * Turns report items and the current cursor row into drawn cells and evaluated text. drawCell uses
 * an item's dataType to choose its output: localized captions, amounts in words, barcodes, QR
 * codes, stored images, or plain text with an optional prefix. Field values come from cursor
 * through getFieldText. substituteFields builds expressions from them, and a lazily created
 * ArbCalculator computes the result. arabicMode is shared state that picks translateText over
 * localizeText and sets the base language for words. layoutMode decides whether drawCell also
 * records the cell in cellTexts or cells.
 */
package app.currency;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbCalculator;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbImage;

import com.Q_Link.smartpos.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import app.core.AppHelper;
import app.core.FileHelper;
import app.core.SettingsStore;
import app.pos.PosAppHelper;
import app.pos.Strings;

import java.util.EnumMap;
import java.util.Map;

public class ReportCellRenderer {
    /**
     * 3 or 6 records raw texts in cellTexts and 4 records PlacedCell objects, both indexed by the
     * rect's left and top, so those arrays must be allocated and large enough before drawCell runs
     * in these modes.
     */
    public int layoutMode = 1;
    public int pageCount = 1;
    public int currentRow = 0;
    public String[][] cellTexts = null;
    public PlacedCell[][] cells = null;
    public String hBillPetrol = "";
    /**
     * Column read from cursor and passed to getCurrencyText; while it is empty numberToWords
     * returns an empty string.
     */
    public String numberFieldName = "";
    public boolean arabicMode = false;
    public ArbCalculator calculator;
    public ArbDbCursor cursor;

    // ── Cell text drawing ─────────────────────────────────────────────────────

    public final void drawCell(CanvasWrapper canvas, Rect rect, ReportItem item) {
        boolean skipDraw = false;

        if (layoutMode == 3 || layoutMode == 6) {
            // The raw item.text is recorded before any of the conversions below.
            cellTexts[rect.left][rect.top] = item.text;
        } else if (layoutMode == 4) {
            cells[rect.left][rect.top] =
                    new PlacedCell(item, rect);
        }

        String text = item.text;
        // dataType 16 is a caption, 13 and 14 spell the number in the current or the other
        // language, 2 and 3 may get the prefix, and 17 to 19 draw pictures.
        if (item.dataType == 16) {
            text = arabicMode
                    ? Localizer.translateText(text)
                    : Localizer.localizeText(text);
        } else if (item.dataType == 13) {
            text = numberToWords(ArbConvert.StrToDouble(text), false);
        } else if (item.dataType == 14) {
            text = numberToWords(ArbConvert.StrToDouble(text), true);
        } else if (item.dataType == 2 || item.dataType == 3) {
            if (AppHelper.useLtrPrefix) {
                text = Strings.concat("F", text);
            }
        } else if (item.dataType == 17) {
            // Only a drawn barcode suppresses the text; empty content or an encoding error falls
            // through to drawing the text.
            skipDraw = drawBarcode(canvas, rect, text);
        } else if (item.dataType == 18) {
            Bitmap qrBitmap = createQrBitmap(rect.width(), text);
            if (qrBitmap != null) {
                canvas.drawBitmap(qrBitmap, rect);
                AppHelper.recycleBitmap(qrBitmap);
                skipDraw = true;
            }
        } else if (item.dataType == 19) {
            // Type 19 never draws text, even when no image was drawn.
            drawImageFromDb(canvas, rect, text);
            skipDraw = true;
        }

        if (skipDraw) return;

        canvas.drawText(rect, text, item.textColor, item.backColor,
                item.borderColor, item.borderStyle, item.borderType, item.textAlign,
                item.margins, item.fontSize, item.fontBold, item.fontItalic,
                item.fontUnderline, item.fontStrikeout, item.transparent, item.borderWidth);
    }

    // ── Barcode / QR bitmap generation ────────────────────────────────────────

    public final Bitmap createBarcodeBitmap(int width, int height, String content) {
        try {
            if (content.equals("")) {
                return null;
            }
            MultiFormatWriter writer = new MultiFormatWriter();
            // CODE_128 with no hints; encoding errors such as unsupported characters reach the
            // catch and give null.
            BitMatrix matrix = writer.encode(content, BarcodeFormat.CODE_128, width, height, null);
            if (matrix == null) return null;
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    // Row-major fill: with w = 200, module (5, 2) goes to index 2 * 200 + 5 = 405,
                    // matching the stride w passed to setPixels.
                    pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, w, 0, 0, w, h);
            return bmp;
        } catch (Exception ex) {
            ArbGlobal.addError("DB000", ex);
            return null;
        }
    }

    public final Bitmap createQrBitmap(int size, String content) {
        try {
            if (content.equals("")) return null;
            // Once the licence has expired a fixed drawable is returned instead of an encoded
            // code, and drawCell draws that in the cell.
            if (PosAppHelper.isLicenseExpired()) {
                return ArbImage.getDrawable(AppHelper.activity, R.drawable.qr_android);
            }
            Map<EncodeHintType, Object> hints =
                    new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            // Without this hint ZXing encodes in ISO-8859-1, so characters outside that set would
            // not survive.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            MultiFormatWriter mfWriter = new MultiFormatWriter();
            BitMatrix matrix = mfWriter.encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, w, 0, 0, w, h);
            return bmp;
        } catch (Exception ex) {
            ArbGlobal.addError("DB000", ex);
            return null;
        }
    }

    // ── Color helpers ─────────────────────────────────────────────────────────

    /** Maps a color name (e.g. "red", "white") to an ARGB color integer; unknown names give white. */
    public final int parseColor(String sColor) {

        if (sColor.equals("white")) {
            return 0xffffffff;
        } else if (sColor.equals("red")) {
            return 0xffff0000;
        } else if (sColor.equals("blue")) {
            return 0xff0000ff;
        } else if (sColor.equals("green")) {
            return 0xff00ff00;
        } else if (sColor.equals("slategray")) {
            return 0xff708090;
        } else if (sColor.equals("gainsboro")) {
            return 0xffdcdcdc;
        } else {
            return 0xffffffff;
        }
    }

    // ── Cell rendering helpers ────────────────────────────────────────────────

    public final void drawImageFromDb(CanvasWrapper canvas, Rect bounds, String recKey) {
        // Keys that fail the GUID check draw nothing; loading failures are logged.
        if (ArbSQLGlobal.isValueGUID(recKey) &&
                !recKey.equals("00000000-0000-0000-0000-000000000000")) {
            try {
                Bitmap qrMap = FileHelper.loadImageOrAsset(recKey, true);
                if (qrMap != null) {
                    canvas.drawBitmap(qrMap, bounds);
                    AppHelper.recycleBitmap(qrMap);
                }
            } catch (Exception ex) {
                ArbGlobal.addError("DB465", ex);
            }
        }
    }

    public final boolean drawBarcode(CanvasWrapper canvas, Rect bounds, String content) {
        // Returns true only when a bitmap was drawn, which tells drawCell to skip the text.
        Bitmap barcodeMp = createBarcodeBitmap(bounds.width(), bounds.height(), content);
        if (barcodeMp != null) {
            canvas.drawBitmap(barcodeMp, bounds);
            AppHelper.recycleBitmap(barcodeMp);
            return true;
        }
        return false;
    }

    // ── Style resolver ────────────────────────────────────────────────────────

    public final ReportItem applyStyleAttribute(ReportItem item, String attribString) {
        int gap_pos = attribString.indexOf("=");
        // No '=' (index -1) or '=' as the first character (index 0) leaves the item unchanged.
        if (gap_pos <= 0) {
            return item;
        }
        // Both sides are lowercased and trimmed, then non-breaking spaces, which trim does not
        // strip, are removed; e.g. ' Font = Bold' gives name 'font' and value 'bold'.
        String attribName = attribString.substring(0, gap_pos)
                .toLowerCase()
                .trim()
                .toLowerCase().replace("\u00a0", "");
        String attribValue = attribString.substring(gap_pos + 1, attribString.length())
                .toLowerCase()
                .trim()
                .toLowerCase().replace("\u00a0", "");

        // One attribute sets one flag per call, so several font styles need several attributes.
        if (attribName.equals("font")) {
            if (attribValue.equals("bold")) {
                item.fontBold = true;
                ArbGlobal.addMes("IsFontBold: " + item.text);
            }
            if (attribValue.equals("underline")) {
                item.fontUnderline = true;
            }
            if (attribValue.equals("strikeout")) {
                item.fontStrikeout = true;
            }
            if (attribValue.equals("italic")) {
                item.fontItalic = true;
            }
            if (attribValue.equals("regular")) {
                item.fontRegular = true;
            }
        }

        if (attribName.equals("visible")) {
            if (attribValue.equals("false")) {
                // type 1 hides the item
                item.type = 1;
            }
        }

        if (attribName.equals("borderstyle")) {
            int newBorderStyle = item.borderType;
            // The value is compared with codeName of each value from enumValues(15); without a
            // match borderType stays as it was.
            int[] styles = app.pos.QueryBuilder.enumValues(15);
            for (int s = 0; s < styles.length; s++) {
                if (attribValue.equals(ReportItem.codeName(styles[s]))) {
                    newBorderStyle = styles[s];
                    break;
                }
            }
            item.borderType = newBorderStyle;
        }

        if (attribName.equals("backcolor")) {
            // Setting a colour also clears transparent so the background gets painted. Unknown
            // colour names paint white.
            item.transparent = false;
            // parseColor compares against lowercase names, which the lowercasing above supplies
            // whatever case the input used.
            item.backColor = parseColor(attribValue);
        }

        if (attribName.equals("fontsize")) {
            item.fontSize = ArbConvert.StrToInt(attribValue, 10);
        }

        if (attribName.equals("textcolor")) {
            item.textColor = parseColor(attribValue);
        }
        return item;
    }

    // ── Field name substitution ───────────────────────────────────────────────

    public final String replaceFieldName(String expr, String fieldName) {
        String result = "";
        String realText = expr;

        try {
            // Only fieldname tags, in any case, are replaced and other tags are dropped; e.g.
            // 'a<FieldName>b<x>c' with fieldName Qty gives a'Qty'bc.
            while (realText.contains("<") && realText.indexOf(">") > 0) {
                int a = realText.indexOf("<");
                if (a > 0) {
                    result = result + realText.substring(0, a);
                }

                String text2 = realText.substring(a + 1, realText.length());
                a = text2.indexOf(">");
                // A '<' with no '>' after it makes indexOf return -1 and substring throw; the
                // catch then returns an empty string.
                String code = text2.substring(0, a);
                realText = text2.substring(a + 1, text2.length());

                if (code.toLowerCase().equals("fieldname")) {
                    result = result + "'" + fieldName + "'";
                }
            }

            return result + realText;
        } catch (Exception ex) {
            ArbGlobal.addError("DB463", ex);
            return "";
        }
    }

    // ── Field value formatting ────────────────────────────────────────────────

    public final String getFieldText(String fieldName, boolean efFlag, int dtType) {
        try {
            // A missing column gives an empty string instead of an exception, and the name is
            // logged.
            if (!cursor.isFieldFound(fieldName)) {
                ArbGlobal.addMes(fieldName + " Not Found");
                return "";
            }
            String result = cursor.getStr(fieldName);
            ArbSQLClass.TypeField fieldType = cursor.getFieldType(fieldName);

            if (fieldType == ArbSQLClass.TypeField.DateTime) {
                // dtType 12 keeps date and time, 11 only the time, any other only the date; dashes
                // become slashes in every case.
                if (dtType == 12) {
                    result = PosAppHelper.truncateToSixteen(result).replace("-", "/");
                } else if (dtType == 11) {
                    result = PosAppHelper.extractTime(result).replace("-", "/");
                } else {
                    result = PosAppHelper.toDateOnly(result).replace("-", "/");
                }
            } else if (fieldType == ArbSQLClass.TypeField.Double) {
                // Doubles are formatted from getDouble, not from the string read above: 6 as a
                // price, 13 and 14 in words, anything else as an amount.
                double dVal = cursor.getDouble(fieldName);
                if (dtType == 6) {
                    result = PosAppHelper.formatPriceWithFlag(dVal, efFlag);
                } else if (dtType == 13) {
                    result = numberToWords(dVal, false);
                } else if (dtType == 14) {
                    result = numberToWords(dVal, true);
                } else {
                    result = PosAppHelper.formatAmountWithSettings(dVal, efFlag);
                }
            } else if (fieldType == ArbSQLClass.TypeField.String && dtType == 16) {
                result = arabicMode
                        ? Localizer.translateText(result)
                        : Localizer.localizeText(result);
            }
            // Applied after the type-specific formatting, whatever the field type.
            if ((dtType == 2 || dtType == 3) && AppHelper.useLtrPrefix) {
                result = "F" + result;
            }
            return result;
        } catch (Exception ex) {
            ArbGlobal.addError("DB472", ex, fieldName);
            return "";
        }
    }

    // ── Resource text / translation helpers ───────────────────────────────────

    public final String getResourceText(int resID) {
        return arabicMode ? Localizer.getTranslatedById(resID)
                : Localizer.getLocalizedById(resID);
    }

    // ── Expression evaluation ─────────────────────────────────────────────────

    public final String evaluateExpression(String expr, boolean efFlag,
                                           int precision, String amountFieldName) {
        try {
            String result = "";
            String newExp = substituteFields(expr, efFlag, amountFieldName);
            if (calculator == null) {
                calculator = new ArbCalculator(AppHelper.activity);
            }
            // When the calculator rejects the expression the result stays an empty string.
            if (calculator.getOperation(newExp)) {
                String operResult = calculator.ReturnOperation;
                if (precision == 6) {
                    result = PosAppHelper.formatPriceWithFlag(ArbConvert.StrToDouble(operResult), efFlag);
                } else {
                    result = PosAppHelper.formatAmountWithSettings(ArbConvert.StrToDouble(operResult), efFlag);
                }
            }
            return result;
        } catch (Exception ex) {
            ArbGlobal.addError("DB471", ex);
            return "";
        }
    }

    public final String numberToWords(double value, boolean otherLanguage) {
        if (numberFieldName.equals("")) {
            return "";
        }
        try {
            boolean arabic = arabicMode;
            if (otherLanguage) {
                // XOR with true flips the flag.
                arabic ^= true;
            }
            String fieldValue = cursor.getStr(numberFieldName);
            boolean userArabic = SettingsStore.indexLangDB == 1;
            // Arabic words are used when exactly one of arabic and the database language flag
            // (indexLangDB 1) holds; e.g. arabicMode false, otherLanguage true and indexLangDB 1
            // give non-Arabic words.
            boolean useArabic = arabic ? !userArabic : userArabic;
            // round through the amount formatter before spelling it out
            double rounded = ArbConvert.StrToDouble(PosAppHelper.formatAmountWithSettings(value, false));
            return new PosAppHelper().getCurrencyText(fieldValue, rounded, useArabic);
        } catch (Exception ex) {
            ArbGlobal.addError("DB000", ex);
            return "";
        }
    }

    public String lookupValue(int type, String value) {
        throw null;
    }

    public final String substituteFields(String expr, boolean efFlag, String fieldNameText) {
        try {
            String result = "";
            String realText = expr;
            String newCode;
            String code;
            String code2;
            String text2;

            // Each bracketed code is replaced and text outside brackets is copied; e.g. '[Qty]*2'
            // becomes the Qty field text followed by '*2'.
            while (realText.contains("[") && realText.indexOf("]") > 0) {
                int a = realText.indexOf("[");
                if (a > 0) {
                    result = result + realText.substring(0, a);
                }

                text2 = realText.substring(a + 1, realText.length());
                a = text2.indexOf("]");
                code = text2.substring(0, a);
                realText = text2.substring(a + 1, text2.length());

                // Empty brackets add nothing to the result.
                if (!code.equals("")) {
                    // A leading '/' names a code compared with codeName of each value from
                    // enumValues(74); a match goes through lookupValue and no match gives ''.
                    if (code.indexOf("/") == 0) {
                        code2 = code.substring(1, code.length());
                        // 1 means no matching type was found
                        int typeFld = 1;
                        int[] types = app.pos.QueryBuilder.enumValues(74);
                        for (int s = 0; s < types.length; s++) {
                            if (code2.equals(ReportItem.codeName(types[s]))) {
                                typeFld = types[s];
                                break;
                            }
                        }

                        if (typeFld != 1) {
                            newCode = lookupValue(typeFld, "");
                        } else {
                            newCode = "";
                        }

                        // Empty substitutions become '' so the expression handed to the calculator
                        // still has an operand there.
                        if (newCode.equals("")) {
                            newCode = "''";
                        }
                    } else if (code.indexOf("\\") == 0) {
                        code2 = code.substring(1, code.length());
                        if (code2.equals("FieldName")) {
                            newCode = "'" + fieldNameText + "'";
                        } else {
                            newCode = "";
                        }

                        if (newCode.equals("")) {
                            newCode = "''";
                        }
                    } else {
                        // dtType 1 formats numbers with the amount settings and dates as date
                        // only.
                        newCode = getFieldText(code, efFlag, 1);
                        // Only empty string fields become ''; an empty value of another type
                        // inserts nothing.
                        if (newCode.equals("") && cursor.getFieldType(code) == ArbSQLClass.TypeField.String) {
                            newCode = "''";
                        }
                    }
                    result = result + newCode;
                }
            }

            return result + realText;
        } catch (Exception ex) {
            ArbGlobal.addError("DB476", ex, expr);
            return "";
        }
    }
}
