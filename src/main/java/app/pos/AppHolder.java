package app.pos;

import android.content.Context;
import android.graphics.Bitmap;

import acc.app.accapp.PosBillActivity;
import acc.app.accapp.PrintManager2;
import acc.app.acclva.ActivationManager;

import app.core.AppHelper;
import app.core.FileHelper;
import app.core.KeyValueItem;
import app.core.SettingsStore;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

/**
 * The registry of the app's live objects (AppContext is the same registry under the other name
 * callers use), and the small SQL and barcode helpers the POS screens share. Nothing here assigns
 * the objects: the main activity fills them when it starts, a POS bill screen sets
 * currentActivity, and CustomerDisplay sets customerDisplay.
 */
public class AppHolder {
    /**
     * The main activity, the one object under all these names; the main activity assigns every
     * one of them to itself.
     */
    public static MainActivity mainActivity, current, screen, activity, dbManager, balances;
    /** The activation manager (acclva), also reached as instance. */
    public static ActivationManager activationManager, instance;
    /** The printing manager: bills, bonds, orders, parts and the cash drawer. */
    public static PrintManager2 printManager;
    /** The customer-facing second screen, when one is shown. */
    public static CustomerDisplay customerDisplay;
    /** The application's context (resources, assets, services), under both names. */
    public static Context context, appContext;
    /** The POS bill screen in front; it is told about incoming calls. */
    public static PosBillActivity currentActivity;

    /**
     * A list of GUIDs separated by commas, e.g. "a, b", becomes "'a','b'" for an SQL in clause;
     * an empty list gives the quoted zero GUID.
     */
    public static String quoteGuids(String guids) {
        StringBuilder list = new StringBuilder();
        if (guids != null) {
            for (String guid : guids.split(",")) {
                guid = guid.trim();
                if (guid.equals(""))
                    continue;
                if (list.length() > 0)
                    list.append(",");
                list.append("'").append(guid.replace("'", "''")).append("'");
            }
        }
        if (list.length() == 0)
            return "'00000000-0000-0000-0000-000000000000'";
        return list.toString();
    }

    /**
     * The parts (departments) listed in partGuids, quoted for an in clause, followed, when
     * withSubParts is set, by their sub parts (Parts.ParentGUID), whose printers take the parent's
     * orders.
     */
    public static String getPartGuids(String partGuids, boolean withSubParts) {
        String list = quoteGuids(partGuids);
        if (!withSubParts)
            return list;
        ArbDbCursor cursor = null;
        try {
            cursor = AppHelper.getDatabase().rawQuery("select GUID from Parts where ParentGUID in (" + list + ")");
            StringBuilder builder = new StringBuilder(list);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                builder.append(",'").append(cursor.getGuid("GUID")).append("'");
            list = builder.toString();
        } catch (Exception e) {
            ArbGlobal.addError("Reg001", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * The order's number of the day as printed on slips: 7 gives "007"; 0 (none yet) gives "".
     */
    public static String formatNumberDay(int numberDay) {
        if (numberDay <= 0)
            return "";
        return String.format(java.util.Locale.ENGLISH, "%03d", numberDay);
    }

    /**
     * Two header values on one line of an exported report, e.g. "2024-01-01 - 2024-01-31".
     */
    public static String formatPair(String first, String second) {
        return first + " - " + second;
    }

    /**
     * The name of a POS order's type (Pos.TypeBill: internal, external, hospitality, delivery),
     * shown on the delivery map; "" for a value out of range.
     */
    public static String getDeliveryName(int typeBill) {
        if (typeBill < 0 || typeBill >= OptionLabels.orderTypes.length)
            return "";
        return AppHelper.getLang(OptionLabels.orderTypes[typeBill]);
    }

    /**
     * Hands a job to the MSSQL server's service, which runs it there: server printing ("order",
     * "cash_drawer", the document actions of PrintManager2), backups ("backup_time",
     * "backup_date") and change tracking ("change_tables"). One call of the server's procedure
     * proOperationAndroid with the operation, three GUIDs (or a table name) and a flag.
     */
    public static void sendRemoteCommand(String operation, String guid, String guid2, String guid3, boolean flag) {
        try {
            ArbDbStatement statement = AppHelper.getDatabase().compileStatement(" exec proOperationAndroid ?, ?, ?, ?, ? ");
            statement.bindStr(1, operation);
            statement.bindStr(2, guid);
            statement.bindStr(3, guid2);
            statement.bindStr(4, guid3);
            statement.bindBool(5, flag);
            statement.executeUpdate();
            statement.close();
        } catch (Exception e) {
            ArbGlobal.addError("Reg002", e);
        }
    }

    /**
     * True when kitchen orders are printed by the server and this device is a client of the app's
     * own LAN server, so an order goes over the socket (PosServer.setPrintOrderSocket).
     */
    public static boolean usePrintSocket() {
        try {
            return SettingsStore.isPrintOrdersServer && AppHelper.getDatabase().connection.isClientSQL();
        } catch (Exception e) {
            ArbGlobal.addError("Reg003", e);
        }
        return false;
    }

    /**
     * The GUID of the material shown on the POS whose barcode (any of its five) is barcode, with
     * addWhere appended to the condition; the zero GUID when there is none.
     */
    public static String findMaterialByBarcode(String barcode, String addWhere) {
        try {
            String text = barcode.replace("'", "''");
            return AppHelper.getReadDb().getValueGuid("Materials", "GUID", "(IsView = 1) and (IsViewPos = 1) and (Barcode = '" + text
                    + "' or Barcode2 = '" + text + "' or Barcode3 = '" + text + "' or Barcode4 = '" + text
                    + "' or Barcode5 = '" + text + "')" + addWhere);
        } catch (Exception e) {
            ArbGlobal.addError("Reg004", e);
        }
        return "00000000-0000-0000-0000-000000000000";
    }

    /**
     * Splits a scale or fashion barcode. Positions count from 1. The code starts at codeStart and
     * is codeLength long (0: up to the size and colour parts at the end); the size code follows it
     * (sizeLength) and then the colour code (colorLength). The quantity is the weight in grams at
     * qtyStart (qtyLength), given in kilograms: "01250" gives "1.25". Parts that do not fit the
     * barcode stay "".
     */
    public static KeyValueItem parseScaleBarcode(String barCode, int codeStart, int codeLength, int qtyStart, int qtyLength,
                                                 int sizeLength, int colorLength) {
        KeyValueItem parts = new KeyValueItem();
        try {
            String text = barCode.trim();
            int start = Math.max(codeStart - 1, 0);
            int codeEnd = codeLength > 0 ? start + codeLength : text.length() - sizeLength - colorLength;
            if (codeEnd <= start || codeEnd > text.length())
                return parts;
            parts.code = text.substring(start, codeEnd);
            if (sizeLength > 0 && codeEnd + sizeLength <= text.length())
                parts.sizeCode = text.substring(codeEnd, codeEnd + sizeLength);
            int colorStart = codeEnd + sizeLength;
            if (colorLength > 0 && colorStart + colorLength <= text.length())
                parts.colorCode = text.substring(colorStart, colorStart + colorLength);
            int qtyFrom = Math.max(qtyStart - 1, 0);
            if (qtyLength > 0 && qtyFrom + qtyLength <= text.length())
                parts.qty = Double.toString(ArbConvert.StrToDouble(text.substring(qtyFrom, qtyFrom + qtyLength)) / 1000.0);
        } catch (Exception e) {
            ArbGlobal.addError("Reg005", e);
        }
        return parts;
    }

    /**
     * Reads a POS bill back inside the transaction that saved it: the Pos row must be there and,
     * unless the bill was merged into an open one, hold its lines.
     */
    public static boolean verifySavedBill(String posGuid, boolean merged) {
        try {
            String guid = posGuid.replace("'", "''");
            if (AppHelper.getWriteDb().getCount("Pos", "GUID = '" + guid + "'") == 0)
                return false;
            return merged || AppHelper.getWriteDb().getCount("PosItems", "ParentGUID = '" + guid + "'") > 0;
        } catch (Exception e) {
            ArbGlobal.addError("Reg006", e);
        }
        return false;
    }

    /**
     * Reads a bill back inside the transaction that saved it: true when its Bills row is there.
     */
    public static boolean processSavedBill(String billGuid) {
        try {
            return AppHelper.db().getCount("Bills", "GUID = '" + billGuid.replace("'", "''") + "'") > 0;
        } catch (Exception e) {
            ArbGlobal.addError("Reg007", e);
        }
        return false;
    }

    /**
     * The company logo, the picture the POS shows when a material has none; withAsset as in
     * FileHelper.loadImageOrAsset. Null when there is no logo.
     */
    public static Bitmap getDefaultBitmap(boolean withAsset) {
        try {
            return FileHelper.loadImageOrAsset(AppHelper.logoInfo.logoGuid, withAsset);
        } catch (Exception e) {
            ArbGlobal.addError("Reg008", e);
        }
        return null;
    }
}
