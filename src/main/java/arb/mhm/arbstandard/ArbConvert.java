/*
 * Static conversion helpers used across the library: lenient parsing of strings into numbers and
 * booleans that falls back to a default instead of throwing, plus hex, byte and Base64 transforms,
 * and a reader and a writer for a tag-length-value bill payload. getQrBill decodes Base64 into a
 * hex string and walks it record by record using hexToInt and hexToStr_B. strToHexBill builds one
 * record from intToHex and strToHex_B, so both sides share the layout of one type byte, one length
 * byte and then the value bytes. Several methods log caught exceptions through ArbGlobal.addError
 * under a fixed code and return a fallback value. The class holds no state.
 */
package arb.mhm.arbstandard;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

public class ArbConvert {

    //======== Convert >>
    public static int BoolToInt(Boolean bPara) {
        // A null Boolean throws on unboxing, since nothing here catches it.
        if (bPara) { return 1; } else { return 0; }
    }

    public static String BoolToSql(Boolean bPara) {
        if (bPara) { return "1"; } else { return "0"; }
    }

    /**
     * Ceiling division gives the number of pages of iColPage items needed for iPara items: 25
     * items at 10 per page gives 2 by integer division, and since 25 > 20 it becomes 3. A zero
     * iColPage throws ArithmeticException.
     */
    public static int GetCount(int iPara, int iColPage) {
        int pScale = iPara / iColPage;
        if (iPara > iColPage * pScale) {
            pScale++;
        }
        return pScale;
    }

    /**
     * Returns the argument unless it is empty. A null argument throws on equals inside the try, is
     * logged under ArbStandard030 and turns into an empty string.
     */
    public static String GetStr(String sPara) {
        String sRet = "";
        try {
            if (!sPara.equals("")) {
                sRet = sPara;
            }
        }
        catch (Exception txtError) {
            ArbGlobal.addError("ArbStandard030", txtError);
        }
        return sRet;
    }

    public static boolean StrToBool(String sValue) {
        return StrToBool(sValue, false);
    }

    /**
     * Input is trimmed and lower-cased first, so " TRUE " gives true. Only "1" and "true" produce
     * true; Boolean.parseBoolean in the last branch can only return false here because "true" is
     * already handled. bDefault is used only when an exception is thrown, such as for a null
     * argument.
     */
    public static boolean StrToBool(String sValue, boolean bDefault) {
        boolean bRet = false;
        try {
            sValue = sValue.trim().toLowerCase();
            if (sValue.equals("")) {
                bRet = false;
            }
            else if (sValue.equals("0")) {
                bRet = false;
            }
            else if (sValue.equals("1")) {
                bRet = true;
            }
            else if (sValue.equals("false")) {
                bRet = false;
            }
            else if (sValue.equals("true")) {
                bRet = true;
            }
            else {
                bRet = Boolean.parseBoolean(sValue.trim());
            }
        }
        catch (Exception txtError) { bRet = bDefault; }
        return bRet;
    }

    /**
     * The narrowing cast keeps only the low 8 bits, so "300" (0x12C) gives 44 (0x2C), and
     * unparsable text gives 0.
     */
    public static byte StrToByte(String txtText) {
        return (byte) ArbConvert.StrToInt(txtText, 0);
    }

    public static double StrToDouble(String txtText) {
        return StrToDouble(txtText, 0f);
    }

    public static double StrToDouble(String txtText, double txtDef) {
        double txtRet = txtDef;
        try {
            // Commas are removed as thousands separators, so "1,234.5" parses as 1234.5. Blank
            // text and parse failures both leave the default.
            txtText = txtText.trim().replace(",", "");
            if (!txtText.equals("")) {
                txtRet = Double.parseDouble(txtText);
            }
        } catch (Exception txtError) { }
        return txtRet;
    }

    public static int StrToInt(String txtText) {
        return StrToInt(txtText, 0);
    }

    public static int StrToInt(String txtText, int txtDef) {
        int txtRet = txtDef;
        try {
            // Unlike StrToDouble, commas are kept, so "1,000" fails to parse and txtDef is
            // returned.
            txtText = txtText.trim();
            if (!txtText.equals("")) {
                txtRet = Integer.parseInt(txtText);
            }
        } catch (Exception txtError) { }
        return txtRet;
    }

    public static String base64Encode_Hex(String txt) {
        byte[] data = hexToBytes(txt);
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first: "0aff" gives {0x0A, 0xFF}. The
     * input must have even length, otherwise charAt throws on the last pair. A non-hex character
     * yields -1 from Character.digit, which is folded into the byte without an exception.
     */
    public static byte[] hexToBytes(String txt) {
        int len = txt.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(txt.charAt(i), 16) << 4)
                    + Character.digit(txt.charAt(i + 1), 16));
        }
        return data;
    }

    public static String byteToHex(byte[] txt) {
        String recTemp = "";
        for (int j = 0; j < txt.length; j++) {
            // Masking with 0xF after the shift keeps the sign extension of negative bytes out, so
            // (byte)0xAB gives "ab". Character.forDigit emits lowercase letters.
            char[] chars = new char[]{Character.forDigit((txt[j] >> 4) & 0xF, 16), Character.forDigit((txt[j] & 0xF), 16)};
            String xChar = new String(chars);
            if (xChar.length() == 1) {
                xChar = "0" + xChar;
            }
            recTemp = recTemp + xChar;
        }
        return recTemp;
    }

    /**
     * For a non-negative colour, the value is rebuilt as eight hex digits whose top digit is
     * forced to C. For example, 0x00FF00 becomes "00ff00", is padded to "FF00ff00", loses its
     * first digit to give "F00ff00", and is prefixed to give "CF00ff00". Negative inputs are
     * returned unchanged.
     */
    public static int getColorHexTrans(int iColor) {
        int iRet = iColor;
        try {
            if (iRet >= 0) {
                String xColor = Integer.toHexString(iColor);
                while (xColor.length() < 6) {
                    xColor = "0" + xColor;
                }
                while (xColor.length() < 8) {
                    xColor = "F" + xColor;
                }
                xColor = xColor.substring(1);
                xColor = "C" + xColor;
                // Parsed as a long because eight hex digits starting with C exceed
                // Integer.MAX_VALUE; the int cast keeps the bit pattern.
                iRet = (int) Long.parseLong(xColor, 16);
            }
        }
        catch (Exception txtError) {
            ArbGlobal.addError("ArbStandard031", txtError);
        }
        return iRet;
    }

    /**
     * Returns the empty TFullQR for empty input, for a payload whose first byte is not 01, or
     * after a caught exception. isEnable becomes true once at least one record is read. A null
     * argument throws on equals before the try.
     */
    public static ArbClass.TFullQR getQrBill(String txt) {
        ArbClass.TFullQR fullQR = new ArbClass.TFullQR();
        if (txt.equals("")) {
            return fullQR;
        }
        try {

            byte[] data = Base64.decode(txt, Base64.DEFAULT);
            BigInteger getBigInteger = new BigInteger(1, data);
            // The width of twice the byte count keeps leading zero bytes that BigInteger would
            // drop; 3 bytes use "%06x".
            String hexData = String.format("%0" + (data.length << 1) + "x", getBigInteger);
            if (!hexData.substring(0, 2).equals("01")) {
                return fullQR;
            }
            int iQrLoop = 0;
            while (!hexData.equals("")) {
                iQrLoop++;
                // guard against malformed data
                if (iQrLoop >= 25)
                    return fullQR;

                // iLength counts hex characters for the two header bytes plus the value, so a
                // length byte of 0x05 gives 5*2+4 = 14. A length running past the end throws from
                // substring and lands in the catch.
                int iType = ArbConvert.hexToInt(hexData.substring(0, 2));
                int iLenHex = ArbConvert.hexToInt(hexData.substring(2, 4));
                int iLength = (iLenHex * 2) + 4;
                String xFull = hexData.substring(0, iLength);
                String xFullHex = hexData.substring(4, iLength);
                // The value is decoded as UTF-8 for every record, but types 7 to 9 store the raw
                // value hex instead. The *Hex fields always hold the whole record, including its
                // two header bytes.
                String xFullStr = ArbConvert.hexToStr_B(hexData.substring(4, iLength));

                if (iType == 1) {
                    fullQR.companyNameHex = xFull;
                    fullQR.companyName = xFullStr;
                }
                if (iType == 2) {
                    fullQR.taxNumberHex = xFull;
                    fullQR.taxNumber = xFullStr;
                }
                if (iType == 3) {
                    fullQR.datetimeHex = xFull;
                    fullQR.datetime = xFullStr;
                }
                if (iType == 4) {
                    fullQR.totalFinalHex = xFull;
                    fullQR.totalFinal = ArbConvert.StrToDouble(xFullStr);
                }
                if (iType == 5) {
                    fullQR.totalVatHex = xFull;
                    fullQR.totalVat = ArbConvert.StrToDouble(xFullStr);
                }
                if (iType == 6) {
                    fullQR.hashHex = xFull;
                    fullQR.hash = xFullStr;
                }
                if (iType == 7) {
                    fullQR.signatureHex = xFull;
                    fullQR.signature = xFullHex;
                }
                if (iType == 8) {
                    fullQR.keyHex = xFull;
                    fullQR.key = xFullHex;
                }
                if (iType == 9) {
                    fullQR.zatcaHex = xFull;
                    fullQR.zatca = xFullHex;
                }
                if (iType == 10) {
                    fullQR.billGUIDHex = xFull;
                    fullQR.billGUID = xFullStr;
                }
                // Consumes the record; unknown types are skipped, and the loop ends when the whole
                // string has been read.
                hexData = hexData.substring(iLength);
                fullQR.isEnable = true;
            }
            // When there is a type 6 record but no type 7 or type 10 record, the type 6 value is
            // moved into the billGUID fields and the hash fields are cleared.
            if ((!fullQR.hashHex.equals("")) &&
                (fullQR.signatureHex.equals("")) &&
                (fullQR.billGUIDHex.equals(""))) {
                fullQR.billGUIDHex = fullQR.hashHex;
                fullQR.billGUID = fullQR.hash;
                fullQR.hashHex = "";
                fullQR.hash = "";
            }
            return fullQR;
        }
        catch (Exception txtError) {
            ArbGlobal.addError("ArbStandard006", txtError);
        }
        return fullQR;
    }

    public static int hexToInt(String txt) {
        // Only the first two hex digits are read, so "0aff" gives 10; fewer than two characters
        // throws.
        long Temp = Long.parseLong(txt.substring(0, 2), 16);
        return (int) Temp;
    }

    public static String hexToStr(String txt) {
        StringBuilder output = new StringBuilder();
        char[] hexChars = txt.toCharArray();
        // Each hex pair becomes one char by its code value, without UTF-8 decoding, so multi-byte
        // characters come out as several chars. The loop bound ignores a trailing odd digit.
        for (int i = 0; i < hexChars.length - 1; ) {
            char iChar = (char) (Character.digit(hexChars[i++], 16) * 16 + Character.digit(hexChars[i++], 16));
            output.append(iChar);
        }
        return output.toString();
    }

    public static String hexToStr_B(String txt) throws UnsupportedEncodingException {
        // Dashes are removed first, so dash-separated hex such as "48-69" also works. The bytes
        // are decoded together as UTF-8, so "c3a9" gives "é", and an odd trailing digit is dropped
        // by the length/2 count.
        txt = txt.replace("-", "");
        byte[] val = new byte[txt.length() / 2];
        for (int i = 0; i < val.length; i++) {
            int index = i * 2;
            val[i] = (byte) Long.parseLong(txt.substring(index, index + 2), 16);
        }
        return new String(val,"UTF-8");
    }

    public static String intToHex(int iNumber) {
        // Pads to an even number of digits up to eight: 5 gives "05", and 256 gives "100" and then
        // "0100". Output is lowercase.
        String xPrint = Integer.toString(iNumber, 16);
        if (xPrint.length() == 1) {
            xPrint = "0" + xPrint;
        }
        if (xPrint.length() == 3) {
            xPrint = "0" + xPrint;
        }
        if (xPrint.length() == 5) {
            xPrint = "0" + xPrint;
        }
        if (xPrint.length() == 7) {
            xPrint = "0" + xPrint;
        }
        return xPrint;
    }

    public static double round(double value, double scale) {
        // Rounds to the nearest multiple of scale. For round(2.346, 0.01), 234.6 rounds to 235,
        // and 235 times 0.01 gives about 2.35, subject to binary floating-point error.
        return Math.round(value / scale) * scale;
    }

    public static float strToFloat(String string) {
        return strToFloat(string, 0f);
    }

    public static float strToFloat(String string, float float_default) {
        float float_return = float_default;

        try {
            // Blank text makes parseFloat throw, so the default is returned. Commas are not
            // removed here.
            float_return = Float.parseFloat(string.trim());
        } catch (Exception e) {  }
        return float_return;
    }

    public static String strToHex(String textPara) {
        String hex = "";
        try {
            // On a null argument the caught exception leaves an empty string.
            hex = byteToHex(textPara.getBytes("UTF-8"));
            hex = hex.replace("-", "");
        }
        catch (Exception txtError) { }
        return hex;
    }

    /**
     * Builds one record in the layout getQrBill reads: strToHexBill(1, "AB") gives "01" + "02" +
     * "4142" = "01024142". The length counts UTF-8 bytes, not characters, and intToHex gives
     * exactly two digits only for lengths up to 255.
     */
    public static String strToHexBill(int type, String txt) {
        String text = "";
        txt = txt.trim();
        ArbClass.THexRes thisRes = strToHex_B(txt);
        text = text + intToHex(type);
        text = text + intToHex(thisRes.len);
        text = text + thisRes.text;
        return text.toLowerCase();
    }

    public static ArbClass.THexRes strToHex_B(String txt) {
        ArbClass.THexRes thisRes = new ArbClass.THexRes();
        try {

            String hex = "";
            txt = txt.trim();
            // Steps by code point, so a surrogate pair is encoded as one character rather than two
            // halves. len adds the UTF-8 byte count of each character, so "é" appends "c3a9" and
            // adds 2.
            for (int iRec = 0; iRec < txt.length(); iRec += Character.charCount(txt.codePointAt(iRec))) {

                String iText = txt.substring(iRec, iRec + Character.charCount(txt.codePointAt(iRec)));
                byte[] byteValue = iText.getBytes("UTF-8");
                hex = byteToHex(byteValue);
                hex = hex.replace("-", "");
                thisRes.text = thisRes.text + hex;
                thisRes.len = thisRes.len + byteValue.length;
            }
            thisRes.text = thisRes.text.toLowerCase();
        }
        catch (Exception error) {
        }
        return thisRes;
    }

    /**
     * Joins the two parts with an underscore only when File is non-empty, then maps dashes and
     * spaces to underscores and lower-cases: ("Main", "Save-All") gives "main_save_all".
     */
    public static String textToID(String File, String Text) {
        String textRet = "";
        if (!File.equals("")) {
            textRet = File + "_" + Text;
        } else {
            textRet = Text;
        }
        textRet = textRet.replace("-", "_").replace(" ", "_").toLowerCase().trim();
        return textRet;
    }

    /**
     * Trims, drops a leading byte order mark (U+FEFF, whose UTF-8 bytes are EF BB BF) and trims
     * again. A null input throws inside the try, is logged, and null is returned.
     */
    public static String trimAll(String text) {
        String textRet = text;
        try {
            textRet = textRet.trim();
            if (textRet.length() == 0) {
                return textRet;
            }
            String text_check = textRet.substring(0, 1);
            byte[] bytes = text_check.getBytes("UTF-8");

            // strip a leading UTF-8 byte order mark
            if (bytes.length == 3) {
                if ((bytes[0] == (byte) 0xef) && (bytes[1] == (byte) 0xbb) && (bytes[2] == (byte) 0xbf)) {
                    textRet = textRet.substring(1, textRet.length());
                    textRet = textRet.trim();
                }
            }
        }
        catch (Exception txtError) {
            ArbGlobal.addError("ArbStandard031", txtError);
        }
        return textRet;
    }
}
