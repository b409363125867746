/*
 * Background thread that prints a test page on each visible printer whose Company is not 0.
 * PrinterTestPage renders each row to bitmaps, and a posted PrinterPrintRunnable prints them on
 * the UI thread, with a one-second pause between printers. A PrinterClickRunnable is posted at the
 * end.
 */
package app.pos;

import android.graphics.Bitmap;

import acc.app.accapp.PrintManager2;

import app.core.AppHelper;
import app.printer.PrinterModes;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

public final class PrinterLoadThread extends Thread {
    @Override
    public void run() {
        try {
            String query = "select " + AppHelper.getNameColumn() + " as Name," +
                    " GUID, Company, Model, Server, Contact, IsBuzzer, IsOpenDrawer, IsPrintImage, Size, Footer from" +
                    " Printers where (IsView = 1) and (Company <> 0) ";

            ArbDbCursor rs = null;
            try {
                rs = AppHelper.getDatabase().rawQuery(query);

                rs.moveToFirst();

                while (!rs.isAfterLast()) {
                    final String name = rs.getStr("Name");
                    // Company is used twice: PrintManager2.mapCompanyType maps it to pick the
                    // printer class, and the raw value indexes OptionLabels.printerTypes for the
                    // label printed on the page.
                    final int company = PrintManager2.mapCompanyType(rs.getInt("Company"));
                    final int companyIndex = rs.getInt("Company");
                    final String companyName = AppHelper.getLang(OptionLabels.printerTypes[companyIndex]);
                    final int model = rs.getInt("Model");
                    final String connect = rs.getStr("Server");
                    final int conectionType = PrinterModes.rotateConnectionType(rs.getInt("Contact"));
                    final boolean isPrintImage = rs.getBool("IsPrintImage");
                    final boolean isBuzzer = rs.getBool("IsBuzzer");
                    final boolean isOpenDrawer = rs.getBool("IsOpenDrawer");
                    final int size = rs.getInt("Size");
                    final int footer = rs.getInt("Footer");
                    final Bitmap[] images = new PrinterTestPage().printTestPage(size, footer, companyName, name, connect);

                    if (images != null)
                        AppHolder.mainActivity.runOnUiThread(new PrinterPrintRunnable(company, connect, model, conectionType,
                                isBuzzer, isOpenDrawer, images));
                    else {
                        // A null render ends run at once. The cursor is still closed in finally,
                        // but the later PrinterClickRunnable is not posted.
                        return;
                    }

                    // The one-second sleep spaces out successive posts to the UI thread.
                    Thread.sleep(1000);

                    rs.moveToNext();
                }
            } catch (Exception e) {
                ArbGlobal.addError("Acc571", e);
            } finally {
                if (rs != null)
                    rs.close();
            }

            // Reached after the loop ends, or after a row error that was logged as Acc571.
            AppHolder.mainActivity.runOnUiThread(new PrinterClickRunnable());
        } catch (Exception e) {
            ArbGlobal.addError("Acc747", e);
        }
    }
}
