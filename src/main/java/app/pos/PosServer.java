/*
 * Activity base that can host two socket SQL servers on the local SQLite database: serverSQL for
 * point-of-sale clients and hostsSQL for the order host. refreshServer reopens them according to
 * app type and settings, and wires both to the same image and operation handlers. A client names
 * an operation, and getOperation answers with a new bill number, a new day number, or by
 * scheduling a print job on the UI thread, replying with the text o@k or err@r.
 * setPrintOrderSocket and setPrintPosSocket are the client side: they send the same operation
 * names and check for o@k.
 */
package app.pos;

import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLServer;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbDateTime;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.io.ByteArrayOutputStream;

import acc.app.accapp.SettingsActivity;
import app.core.AppActivity;
import app.core.AppHelper;
import app.core.FileHelper;
import app.core.PreviewLabels;
import app.core.SettingsStore;

public class PosServer extends AppActivity {

    public ArbSQLServer serverSQL;//لمعالجة اوامر السرفر من على نقاط البيع
    public ArbSQLServer hostsSQL;//للعمل على مضيف الطلبات

    /**
     * otherData is "date,patternGuid". If the date is later than now, it is moved back one day.
     * The result is the highest NumberDay since that date plus one, e.g. 41 gives 42, taken across
     * all patterns when day numbers are consolidated. A missing comma makes substring throw, so
     * the method returns 0.
     */
    private int getNewNumDay_Delete(ArbDbSQL con, String valueGuid) {
        int num = 0;
        try {

            int index = valueGuid.indexOf(",");
            String date = valueGuid.substring(0, index).trim();
            String posPatternId = valueGuid.substring(index + 1, valueGuid.length());
            var p = AppHelper.toDateTime(date);
            if (p.compareTo(AppHelper.getDateTimeNow()) > 0)
                p = ArbDateTime.incDay(p, -1);

            if (SettingsStore.isConsolidateNumDayPOS)
                num = con.getValueMax("Pos", "NumberDay", "DateTime >= '" + p + "'") + 1;
            else
                num = con.getValueMax("Pos", "NumberDay", "DateTime >= '" + p + "' and PosPatternsGUID = '" + posPatternId.replace("'", "''") + "'") + 1;
        } catch (Exception e) {
            ArbGlobal.addError("Acc530", e);
        }
        return num;
    }

    /**
     * Next bill number: highest Number plus one, across all bills or only the given pattern.
     * Returns 0 on failure.
     */
    private int getNewNumber_Delete(ArbDbSQL con, String id) {
        int num = 0;
        try {
            if (SettingsStore.isConsolidateNumberPOS)
                num = con.getValueMax("Pos", "Number", "") + 1;
            else
                num = con.getValueMax("Pos", "Number", "PosPatternsGUID = '" + id.replace("'", "''") + "'") + 1;
        } catch (Exception e) {
            ArbGlobal.addError("Acc482", e);
        }
        return num;
    }

    /**
     * Unknown operation names and failures return err@r. Number operations return the integer as
     * text.
     */
    private String getOperation(ArbSQLClass.ClientSQL clientSQL, String operation, String otherData) {
        String result = "err@r";
        try {
            if (operation.equals("pos_number"))
                result = Integer.toString(getNewNumber_Delete(clientSQL.con, otherData));
            else if (operation.equals("pos_num_day"))
                result = Integer.toString(getNewNumDay_Delete(clientSQL.con, otherData));
            else if (operation.equals("print_order"))
                result = printOrderPosServer(otherData);
            else if (operation.equals("print_pos"))
                result = printPosServer(otherData);
        } catch (Exception e) {
            ArbGlobal.addError("Acc415", e);
        }
        return result;
    }

    /**
     * Scales to the exact size without keeping the aspect ratio. If scaling throws, for example on
     * a null image, it returns null.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int newWidth, int newHeight) {
        Bitmap resizedBitmap = null;
        try {
            resizedBitmap = Bitmap.createScaledBitmap(image, newWidth, newHeight, false);
        } catch (Exception e) {
        }

        return resizedBitmap;
    }

    /**
     * Returns o@k as soon as the job is scheduled. Print errors on the UI thread are only logged,
     * so the client never sees them.
     */
    private String printOrderPosServer(final String sGuid) {
        try {

            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        AppHolder.printManager.printPartsAsync(PosServer.this, sGuid, null, false, SettingsActivity.isPrintPreview, false);
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc995", e);
                    }
                }
            });

        } catch (Exception e) {
            ArbGlobal.addError("Acc549", e);
            return "err@r";
        }
        return "o@k";
    }

    /**
     * Expects "guid,patternGuid,printOrder,closeBill", as built by setPrintPosSocket. A missing
     * comma throws and returns err@r.
     */
    private String printPosServer(String otherData) {
        try {
            int index = otherData.indexOf(",");
            final String sGuid = otherData.substring(0, index).trim();
            otherData = otherData.substring(index + 1, otherData.length());

            index = otherData.indexOf(",");
            final String posPatternId = otherData.substring(0, index).trim();
            otherData = otherData.substring(index + 1, otherData.length());

            index = otherData.indexOf(",");
            final boolean IsPrintOrder = ArbConvert.StrToBool(otherData.substring(0, index).trim());
            final boolean closeBill = ArbConvert.StrToBool(otherData.substring(index + 1, otherData.length()));

            runOnUiThread(new Runnable() {
                public void run() {
                    try {

                        ArbGlobal.addMes("isPrintOrder: " + ArbConvert.BoolToSql(IsPrintOrder));
                        String sql = " select IsPrintOrdersAuto from Pos " +
                                " inner join PosPatterns on Pos.PosPatternsGUID = PosPatterns.GUID " +
                                " where Pos.GUID = '" + sGuid.replace("'", "''") + "'";
                        // The pattern's IsPrintOrdersAuto, defaulting to true, is passed
                        // separately from the client's IsPrintOrder flag.
                        boolean isPrintOrder = AppHelper.getDb().getBoolSQL(sql, "IsPrintOrdersAuto", true);

                        // When closing, printing runs without the remote-system option and the
                        // bill is then marked CloseType 1. Otherwise the setting is used and
                        // CloseType is left unchanged.
                        if (closeBill) {
                            AppHolder.printManager.printOrderAsync(PosServer.this,
                                    sGuid,
                                    "00000000-0000-0000-0000-000000000000",
                                    IsPrintOrder,//isPrintOrder
                                    false,
                                    posPatternId,
                                    false,
                                    SettingsActivity.isPrintPreview,
                                    false,
                                    isPrintOrder,
                                    new PreviewLabels(0));

                            sql = "update Pos set CloseType = 1 where GUID = '" + sGuid.replace("'", "''") + "'";
                            AppHelper.getDb().execSQL(sql);
                        } else
                            AppHolder.printManager.printOrderAsync(PosServer.this,
                                    sGuid,
                                    "00000000-0000-0000-0000-000000000000",
                                    IsPrintOrder,//isPrintOrder
                                    false,
                                    posPatternId,
                                    SettingsActivity.isPrintRemoteSystem,
                                    SettingsActivity.isPrintPreview,
                                    false,
                                    isPrintOrder,
                                    new PreviewLabels(0));
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc1000", e);
                    }
                }
            });

        } catch (Exception e) {
            ArbGlobal.addError("Acc564", e);
            return "err@r";
        }
        return "o@k";
    }

    /**
     * Replies with the item image scaled to 400 by 400, saved as JPEG at quality 100 and Base64
     * text. A missing image or any failure, including a null from getResizedBitmap, returns err@r.
     */
    private String syncImageGuidServer(String itemGuid) {
        try {
            Bitmap bmpImage = FileHelper.loadImageOrAsset(itemGuid, true);
            if (bmpImage == null)
                return "err@r";
            Bitmap bmImage = getResizedBitmap(bmpImage, 400, 400);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] imgData = stream.toByteArray();
            return Base64.encodeToString(imgData, Base64.DEFAULT);
        } catch (Exception e) {
            ArbGlobal.addError("Acc312", e);
        }
        return "err@r";
    }

    @Override
    public void clickSocket() {
        super.clickSocket();
        // Either server may be null here if it was never started.
        new ServerInfoDialog(serverSQL, hostsSQL);
    }

    public void refreshServer() {
        try {
            // The point-of-sale server runs for app types 1 and 11, or for 12 and 13 while the
            // license has not expired. The hosts server runs only for 1 and 11.
            boolean isPos = PosAppHelper.appType == 1 || PosAppHelper.appType == 11;

            if (!PosAppHelper.isLicenseExpired() && (PosAppHelper.appType == 12 || PosAppHelper.appType == 13))
                isPos = true;

            boolean show = false;
            if (isPos && SettingsStore.isRunServerSQL && AppHelper.connection.type == ArbSQLClass.TypeSQL.SQLite2) {
                AppHelper.getDb().IsTransaction = false;
                // Any earlier instance is closed first, so a repeated refresh replaces the server
                // instead of opening a second one on the port.
                if (serverSQL != null)
                    serverSQL.close();
                serverSQL = new ArbSQLServer(this, AppHelper.getDb().connection, SettingsStore.portSQL);
                serverSQL.open();
                show = true;

                serverSQL.setOnGetImage(new ArbSQLServer.OnGetImage() {
                    public String onGetImage(String itemGuid) {
                        return syncImageGuidServer(itemGuid);
                    }
                });

                serverSQL.setOnGetOperation(new ArbSQLServer.OnGetOperation() {
                    public String onGetOperation(ArbSQLClass.ClientSQL clientSQL, String operation, String otherData) {
                        return getOperation(clientSQL, operation, otherData);
                    }
                });
            }

            if ((PosAppHelper.appType == 1 || PosAppHelper.appType == 11) && SettingsStore.isRunServerHosts && AppHelper.getDb().typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
                AppHelper.getDb().IsTransaction = false;
                if (hostsSQL != null)
                    hostsSQL.close();
                hostsSQL = new ArbSQLServer(this, AppHelper.getDb().connection, SettingsStore.portHosts);
                hostsSQL.open();
                show = true;

                hostsSQL.setOnGetImage(new ArbSQLServer.OnGetImage() {
                    public String onGetImage(String nameImage) {
                        return syncImageGuidServer(nameImage);
                    }
                });

                hostsSQL.setOnGetOperation(new ArbSQLServer.OnGetOperation() {
                    public String onGetOperation(ArbSQLClass.ClientSQL clientSQL, String operation, String otherData) {
                        return getOperation(clientSQL, operation, otherData);
                    }
                });
            }

            // The server icon is shown only when at least one server started. This method never
            // hides it.
            if (!show)
                return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        findViewById(R.id.imageServer).setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc993", e);
                    }
                }
            });

        } catch (Exception e) {
            ArbGlobal.addError("Acc994", e);
        }
    }

    public void restartScreen() {
        try {
            // Only customer-screen settings 1 and 4 drive customerDisplay. Every other value is a
            // silent no-op.
            if (SettingsStore.indexCustScreen != 1 && SettingsStore.indexCustScreen != 4)
                return;

            if (AppHolder.customerDisplay != null)
                AppHolder.customerDisplay.restartScreen();
        } catch (Exception e) {
            ArbGlobal.addError("Acc565", e);
        }
    }

    public void sendCustomer1(int typeMessage, String sMessage) {
        try {
            if (SettingsStore.indexCustScreen != 1 && SettingsStore.indexCustScreen != 4)
                return;

            if (AppHolder.customerDisplay != null)
                AppHolder.customerDisplay.handleUpdate(Integer.toString(typeMessage) + ";" + sMessage);
        } catch (Exception e) {
            ArbGlobal.addError("Acc565", e);
        }
    }

    /**
     * Returns true only on an exact o@k reply. Exceptions from sendOperation reach the caller.
     */
    public boolean setPrintOrderSocket(String sGuid) throws Exception {
        String result = AppHelper.getDb().sendOperation("print_order", sGuid);
        if (result.equals("o@k"))
            return true;
        else
            return false;
    }

    public boolean setPrintPosSocket(String sGuid, String posPatternId, boolean printOrder, boolean closeBill) throws Exception {
        // A comma inside the GUID or pattern id would shift the fields that printPosServer splits.
        String result = AppHelper.getDb().sendOperation("print_pos", sGuid + "," + posPatternId + "," +
                ArbConvert.BoolToSql(printOrder) + "," + ArbConvert.BoolToSql(closeBill));
        if (result.equals("o@k"))
            return true;
        else
            return false;
    }
}
