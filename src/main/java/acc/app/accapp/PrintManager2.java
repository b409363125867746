/*
 * Routes bills, bonds, orders, labels and kitchen part tickets either to a remote print command or
 * to local printers, and keeps the local printer connections it opens. Callers use the Async
 * methods, which start a thread that calls printDocument or printPartsForItem. Those resolve a
 * printer GUID through getPrinterGuid, load its row through loadPrinterRecord, build an
 * InvoiceReport subclass, then either open a preview on the UI thread or call sendToPrinter.
 * sendToPrinter renders bitmaps on the calling thread and gives them to a BasePrinter from the
 * printers array, which getOrCreatePrinter reuses until closeAll disconnects and drops them.
 */
package acc.app.accapp;

import acc.db.arbdatabase.BaseActivity;

import android.graphics.Bitmap;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import app.pos.AppContext;
import app.pos.BarcodeLabelLoader;
import app.pos.BillPrinter;
import app.pos.BillPrinter2;
import app.pos.BondPrintReport;
import app.pos.BondPrinter;
import app.pos.EntryBondAdapter;
import app.pos.EntryBondPrintReport;
import app.pos.InvoiceReport;
import app.pos.MigrateCancelReport;
import app.pos.MovementFundRenderer;
import app.pos.OrderPrintForm;
import app.pos.PartOpenRunnable;
import app.pos.PosAppHelper;
import app.pos.PosReport;
import app.pos.TaxMigrationReport;

import app.core.AppHelper;
import app.core.PreviewLabels;
import app.core.SettingsStore;

import app.printer.BasePrinter;
import app.printer.BixolonPrinter;
import app.printer.EpsonPrinter;
import app.printer.EpsonPrinter2;
import app.printer.GoldenPrinter;
import app.printer.PdfPrintHelper;
import app.printer.PrinterModes;
import app.printer.SunmiPrinter;

import app.currency.Canvas2;

import com.Q_Link.smartpos.R;

/**
 * PrintManager2 - keeps the open printer connections and sends documents to them.
 */
public final class PrintManager2 {
    
    /**
     * Initial capacity of the printers array, and also the step by which it grows when every slot
     * is taken.
     */
    private static final int MAX_PRINTERS = 25;
    /**
     * Allocated lazily by getOrCreatePrinter and set back to null by closeAll, so the next print
     * after closeAll starts with a fresh array and new connections.
     */
    public BasePrinter[] printers;
    /**
     * In the code shown, only passed to MovementFundRenderer for document types without a
     * dedicated report.
     */
    public EntryBondAdapter renderer;

    /**
     * Last branch GUID looked up in getPrinterGuid; paired with cachedPrinterGuid so that repeated
     * prints for the same GUID skip the Users query.
     */
    public String cachedBranchGuid = "00000000-0000-0000-0000-000000000000";
    public String cachedPrinterGuid = "00000000-0000-0000-0000-000000000000";

    /**
     * Map printer type from config to internal type
     */
    public static int mapCompanyType(int type) {
        // Shifts stored type codes up by one, so 1 becomes 2, 2 becomes 3, 3 becomes 4 and 4
        // becomes 5; any other value, including 0, becomes 1. getOrCreatePrinter picks the driver
        // from the result: 3 gives an Epson driver, 4 Bixolon, 5 Sunmi or Golden, anything else
        // Golden. Type 1 sends sendToPrinter down its A4 path.
        switch (type) {
            case 1: return 2;
            case 2: return 3;
            case 3: return 4;
            case 4: return 5;
            default: return 1;
        }
    }

    /**
     * Get or create a printer instance
     */
    public static BasePrinter getOrCreatePrinter(PrintManager2 manager, PrinterRecord record) {
        // Allocated on first use, so callers never need to set up the array.
        if (manager.printers == null) {
            manager.printers = new BasePrinter[MAX_PRINTERS];
        }
        
        // With contact 3 a cached printer matches on connection type, model and cutMode only,
        // without comparing addresses; otherwise the address must equal record.server as well. If
        // several slots match, the loop keeps the last one.
        int index = -1;
        if (record.contact == 3) {
            for (int i = 0; i < manager.printers.length; i++) {
                if (manager.printers[i] != null && manager.printers[i].connectionType == 3
                        && manager.printers[i].modelIndex == record.model
                        && manager.printers[i].cutMode == record.company) {
                    index = i;
                }
            }
        } else {
            for (int i = 0; i < manager.printers.length; i++) {
                if (manager.printers[i] != null && manager.printers[i].address.equals(record.server)) {
                    if (manager.printers[i].modelIndex == record.model
                            && manager.printers[i].cutMode == record.company) {
                        index = i;
                    }
                }
            }
        }
        
        // No match: take the first null slot. When all slots are used, i equals the length, and
        // copyOf adds MAX_PRINTERS empty slots, so for example 25 full slots grow to 50 and slot
        // 25 is used.
        if (index == -1) {
            int i = 0;
            while (i < manager.printers.length && manager.printers[i] != null) i++;
            if (i == manager.printers.length)
                manager.printers = java.util.Arrays.copyOf(manager.printers, i + MAX_PRINTERS);
            
            ArbGlobal.addMes("--------------------------------CreateBase: " + Integer.toString(i));
            ArbGlobal.addMes("--------Server: " + record.server + 
                " model: " + Integer.toString(record.model));
            ArbGlobal.addMes("--------company: " + 
                Integer.toString(record.company));
            
            int company = record.company;
            // Settings flags choose between two drivers for the Epson and Sunmi types. The older
            // Sunmi choice reuses GoldenPrinter with a model code from SunmiPrinter.mapIndexToCode
            // instead of the raw model index.
            if (company == 3) {
                if (SettingsActivity.isUsePrinterEpsonOld) {
                    manager.printers[i] = new EpsonPrinter2(AppContext.current, record.server, record.model,
                            record.contact, company);
                } else {
                    manager.printers[i] = new EpsonPrinter(AppContext.current, record.server, record.model,
                            record.contact, company);
                }
            } else if (company == 4) {
                manager.printers[i] = new BixolonPrinter(AppContext.current, record.server, record.model,
                        record.contact, company);
            } else if (company == 5) {
                if (SettingsActivity.isUsePrinterSunmiOld) {
                    manager.printers[i] = new GoldenPrinter(AppContext.current, record.server,
                            SunmiPrinter.mapIndexToCode(record.model), record.contact, record.company);
                } else {
                    manager.printers[i] = new SunmiPrinter(AppContext.current, record.server, record.model,
                            record.contact, company);
                }
            } else {
                // Default: GoldenPrinter (Other)
                manager.printers[i] = new GoldenPrinter(AppContext.current, record.server, record.model,
                        record.contact, company);
            }
            
            // Set only when the connection is created; a reused printer keeps the flags from the
            // record that first created it.
            manager.printers[i].reconnectFirst = record.opensDrawer;
            manager.printers[i].cutAfterPrint = record.hasBuzzer;
            
            BasePrinter.log("Base: open");

            index = i;
        }
        
        return manager.printers[index];
    }

    /**
     * Escapes a value for a single-quoted SQL literal by doubling quotes, so O'Neil becomes
     * O''Neil. String.valueOf turns null into the text "null".
     */
    private static String sqlText(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Reads one Printers row into a PrinterRecord. If there is no row, or the query or a read
     * throws, the caller still gets the record's defaults (company 1, contact 2, footer 3, drawer
     * on). A missing row also shows a toast, while an exception is only logged.
     */
    public final PrinterRecord loadPrinterRecord(String printerGuid) {
        PrinterRecord record = new PrinterRecord();
        ArbDbCursor cursor = null;
        
        try {
            try {
                String sql = "select GUID, Company, Model, Server, Contact, IsBuzzer, IsOpenDrawer, Size, Footer from Printers where GUID = '"
                        + sqlText(printerGuid) + "'";

                cursor = AppHelper.getLocalDatabase().rawQuery(sql);
                cursor.moveToFirst();
                
                if (!cursor.isAfterLast()) {
                    cursor.getGuid("GUID");
                    // The raw Company column goes through mapCompanyType, so record.company holds
                    // the shifted code that the other methods test.
                    record.company = mapCompanyType(cursor.getInt("Company"));
                    record.model = cursor.getInt("Model");
                    record.server = cursor.getStr("Server");
                    record.contact = PrinterModes.rotateConnectionType(cursor.getInt("Contact"));
                    record.hasBuzzer = cursor.getBool("IsBuzzer");
                    record.opensDrawer = cursor.getBool("IsOpenDrawer");
                    record.size = cursor.getInt("Size");
                    record.footer = cursor.getInt("Footer");
                    
                    // A size of -1 marks records of type 1, which sendToPrinter prints through its
                    // A4 route instead of as rendered bitmaps.
                    if (record.company == 1) {
                        record.size = -1;
                    }
                } else {
                    AppHelper.showToast(R.string.mes_record_record_print);
                }
            } finally {
                // Closed in finally so the cursor is released even when a column read throws; the
                // outer catch then logs the error and the defaults are returned.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc346", e);
        }
        
        return record;
    }

    /**
     * Get printer guid assigned to a user
     */
    public final String getPrinterGuid(String branchGuid, boolean isMaster) {
        // Caches one lookup: only a GUID different from cachedBranchGuid queries
        // Users.PrinterGUID. An all-zero result is cached too, so later calls with the same GUID
        // skip both the query and the return and fall through to the settings default. The
        // isMaster flag chooses printerLatinBillsDef over printersDef, and that default is also
        // used after an exception.
        try {
            if (!cachedBranchGuid.equals(branchGuid)) {
                String guid = AppHelper.getLocalDatabase().getValueGuid("Users", "PrinterGUID",
                        "GUID = '" + sqlText(branchGuid) + "'");
                this.cachedBranchGuid = branchGuid;
                this.cachedPrinterGuid = guid;
                
                if (!guid.equals("00000000-0000-0000-0000-000000000000"))
                    return guid;
            } else if (!cachedPrinterGuid.equals("00000000-0000-0000-0000-000000000000"))
                return cachedPrinterGuid;
        } catch (Exception e) {
            ArbGlobal.addError("Acc734", e);
        }

        if (isMaster)
            return SettingsStore.printerLatinBillsDef;
        return SettingsStore.printersDef;
    }

    public final boolean shouldForceSync(boolean forceSync) {
        boolean shouldForce = forceSync;
        // Forces the preview path for appType 12 when PosAppHelper reports the license expired,
        // whatever the caller asked for.
        if (PosAppHelper.appType == 12 && PosAppHelper.isLicenseExpired()) {
            shouldForce = true;
        }
        return shouldForce;
    }

    /**
     * Open cash drawer
     */
    public final void openCashDrawer(final BaseActivity activity, String userGuid) {
        // Tells the server to open the drawer when server-side bill printing is on with an MSSQL
        // database. Otherwise it loads the user's printer record and runs OpenDrawerTask on the UI
        // thread, where getOrCreatePrinter and the printer calls run in this class.
        try {
            final String printerGuid = this.getPrinterGuid(userGuid, false);

            // This remote path, like the ones in printDocument and printPartsForItem, applies only
            // while the database type is MSSQL.
            if (SettingsStore.isPrintBillServer && AppHelper.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                final String SERVER_GUID = "00000000-0000-0000-0000-000000000000";
                AppContext.sendRemoteCommand("cash_drawer", printerGuid, printerGuid, SERVER_GUID, false);
                return;
            }

            final PrinterRecord record = loadPrinterRecord(printerGuid);

            try {
                activity.runOnUiThread(new OpenDrawerTask(this, record));
            } catch (Exception e) {
                ArbGlobal.addError("Acc346", e);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc883", e);
        }
    }

    /**
     * Print Bill Async
     */
    public final void printBillAsync(final BaseActivity activity, final String invGUID, final String defaultGuidX, final boolean isForeign, final String branchGuid,
                    final boolean isPartial, final boolean isTransfer, final boolean isManual, final boolean isLabel,
                    final PreviewLabels labelInfo) {
        // Runs the print on a new thread, so the database reads and bitmap rendering in
        // printDocument stay off the caller's thread. docType 6 is used for partial bills and 9
        // for transfers, each printing one copy; other bills use docType 2 with
        // SettingsActivity.countPrint copies. By position, isPrintRemoteSystem, isManual and
        // isLabel fill printDocument's cutAfterPrint, forceSync and isBillOne parameters.
        try {
            new Thread() {
                @Override
                public final void run() {
                    try {
                        if (isPartial) {
                            printDocument(PrintManager2.this, activity, invGUID, defaultGuidX, 6,
                                    isForeign, branchGuid, SettingsActivity.isPrintRemoteSystem, isManual, isLabel, labelInfo, 1);
                        } else if (isTransfer) {
                            printDocument(PrintManager2.this, activity, invGUID, defaultGuidX, 9,
                                    isForeign, branchGuid, SettingsActivity.isPrintRemoteSystem, isManual, isLabel, labelInfo, 1);
                        } else {
                            printDocument(PrintManager2.this, activity, invGUID, defaultGuidX, 2,
                                    isForeign, branchGuid, SettingsActivity.isPrintRemoteSystem, isManual, isLabel, labelInfo,
                                    SettingsActivity.countPrint);
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc512", e);
                    }
                }
            }.start();
        } catch (Exception e) {
            ArbGlobal.addError("Acc890", e);
        }
    }

    /**
     * Print Bond Async
     */
    public final void printBondAsync(final BaseActivity activity, final String invGUID, final String defaultGuidX, final boolean isForeign, final String branchGuid,
                    final boolean isManual, final boolean isLabel, final PreviewLabels labelInfo) {
        // Same thread pattern as printBillAsync, fixed to docType 3 and one copy.
        try {
            new Thread() {
                @Override
                public final void run() {
                    try {
                        printDocument(PrintManager2.this, activity, invGUID, defaultGuidX, 3,
                                isForeign, branchGuid, SettingsActivity.isPrintRemoteSystem, isManual, isLabel, labelInfo, 1);
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc255", e);
                    }
                }
            }.start();
        } catch (Exception e) {
            ArbGlobal.addError("Acc884", e);
        }
    }

    /**
     * Print POS Async
     */
    public final void printOrderAsync(final BaseActivity activity, final String invGUID, final String defaultGuidX, final boolean isImportant, final boolean isForeign,
                    final String branchGuid, final boolean printRemote, final boolean isManual, final boolean isLabel,
                    final boolean isPartial, final PreviewLabels labelInfo) {
        // Prints the order as docType 1, then, only for important partial orders with order
        // printing enabled, sends the part tickets. These go either through AppContext's print
        // socket or through printPartsForItem on this same thread, so part tickets start after the
        // order print call returns.
        try {
            new Thread() {
                @Override
                public final void run() {
                    try {
                        printDocument(PrintManager2.this, activity, invGUID, defaultGuidX, 1,
                                isForeign, branchGuid, printRemote, isManual, isLabel, labelInfo, SettingsActivity.countPrint);
                        
                        if (isImportant && isPartial && SettingsStore.isPrintOrders()) {
                            if (AppContext.usePrintSocket()) {
                                AppContext.current.setPrintOrderSocket(invGUID);
                            } else {
                                printPartsForItem(PrintManager2.this, activity, invGUID, null, isForeign, isManual, isLabel);
                            }
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc495", e);
                    }
                }
            }.start();
        } catch (Exception e) {
            ArbGlobal.addError("Acc886", e);
        }
    }

    /**
     * Print Parts Async
     */
    public final void printPartsAsync(final BaseActivity activity, final String invGUID, final PosBillActivity billScreen, final boolean isForeign,
                    final boolean isLabel, final boolean isManual) {
        // Runs printPartsForItem on a new thread. Passing billScreen lets it reload the bill items
        // once the printed flags are updated.
        try {
            new Thread() {
                @Override
                public final void run() {
                    try {
                        printPartsForItem(PrintManager2.this, activity, invGUID, billScreen, isForeign, isLabel, isManual);
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc470", e);
                    }
                }
            }.start();
        } catch (Exception e) {
            ArbGlobal.addError("Acc879", e);
        }
    }

    /**
     * Print a document to printer(s)
     * Main print operation for all invoice types
     */
    public static void printDocument(PrintManager2 manager, BaseActivity activity, String guid, String printerGuid,
                    int docType, boolean isForeign, String userGuid, boolean cutAfterPrint, boolean forceSync,
                    boolean isBillOne, PreviewLabels parentLabel, int copies) {
        // An all-zero printerGuid means the caller chose no printer, so the user's printer or the
        // settings default from getPrinterGuid is used instead.
        String printGuid = printerGuid;
        if (printerGuid.equals("00000000-0000-0000-0000-000000000000")) {
            printGuid = manager.getPrinterGuid(userGuid, isForeign);
        }

        // Printing through the server is skipped when a preview is requested
        if (SettingsStore.isPrintBillServer && !forceSync && docType != 11
                && AppHelper.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
            // Maps the document type to a server action name. For docType 1 the cutAfterPrint flag
            // chooses between "pos" and "pos_and_remote", and appType 5 with that flag sends only
            // "remote". A type with no action here, such as 7, makes the method return without
            // printing anywhere.
            final String SERVER_GUID = "00000000-0000-0000-0000-000000000000";
            String action;
            if (docType == 1) {
                action = PosAppHelper.appType == 5 && cutAfterPrint
                        ? "remote"
                        : (cutAfterPrint ? "pos_and_remote" : "pos");
            } else if (docType == 2) {
                action = "bill";
            } else if (docType == 6) {
                action = "marge";
            } else if (docType == 3) {
                action = "bond";
            } else if (docType == 4) {
                action = "entrybond";
            } else if (docType == 8) {
                action = "bondpos";
            } else if (docType == 5) {
                action = "fund";
            } else if (docType == 9) {
                action = "transfer";
            } else {
                if (docType != 10) {
                    return;
                }
                action = "taxID";
            }

            AppContext.sendRemoteCommand(action, guid, printGuid, SERVER_GUID, isForeign);
        } else if (SettingsActivity.isPrintBill || forceSync) {
            // Printing locally happens only when bill printing is enabled or a preview is forced;
            // when neither holds and the server route is not taken, nothing is printed.
            try {
                PrinterRecord record = manager.loadPrinterRecord(printGuid);

                InvoiceReport report;

                // Chooses the report class from docType: 1 POS bill (none is built for appType 5),
                // 7 cancel, 2, 6 and 9 BillPrinter2 with partial and transfer flags, 10 tax
                // migration keyed by an integer parsed from guid, 3, 4 and 8 bond reports, 11
                // barcode labels. Every other value, such as 5, falls to MovementFundRenderer.
                if (docType == 1) {
                    report = PosAppHelper.appType == 5
                            ? null
                            : new BillPrinter(guid, isForeign, record.size, record.footer, isBillOne);
                } else if (docType == 7) {
                    report = new MigrateCancelReport(guid, isForeign, record.size, record.footer, isBillOne);
                } else if (docType == 2 || docType == 6 || docType == 9) {
                    report = new BillPrinter2(guid, isForeign, record.size, record.footer,
                            docType == 6, docType == 9, isBillOne);
                } else if (docType == 10) {
                    report = new TaxMigrationReport(ArbConvert.StrToInt(guid), isForeign, record.size, record.footer, isBillOne);
                } else if (docType == 3) {
                    report = new BondPrintReport(guid, isForeign, record.size, record.footer, isBillOne);
                } else if (docType == 4) {
                    report = new EntryBondPrintReport(guid, isForeign, record.size, record.footer, isBillOne);
                } else if (docType == 8) {
                    report = new BondPrinter(guid, isForeign, record.size, record.footer, isBillOne);
                } else if (docType == 11) {
                    report = new BarcodeLabelLoader(guid, isForeign, record.size);
                } else {
                    report = new MovementFundRenderer(manager.renderer, guid, isForeign, record.size, record.footer, isBillOne);
                }

                // Preview path: PrintPreviewTask runs on the UI thread with the record and report.
                // Otherwise the report is printed directly on this thread, in label mode only for
                // docType 11.
                if (manager.shouldForceSync(forceSync)) {
                    activity.runOnUiThread(new PrintPreviewTask(manager, activity, printGuid, report, parentLabel,
                            isBillOne, docType, cutAfterPrint, guid, record));
                } else {
                    manager.sendToPrinter(activity, report, record, true, copies, docType == 11);
                    // For a POS order with cutAfterPrint set, a second PosReport ticket follows as
                    // a single copy with primary set to false.
                    if (docType == 1 && cutAfterPrint) {
                        manager.sendToPrinter(activity, new PosReport(guid, record.size, record.footer, isBillOne),
                                record, false, 1, false);
                    }
                }
            } catch (Exception e) {
                ArbGlobal.addError("Acc365", e);
            }
        }
    }

    /**
     * Send the rendered pages of a report to a printer
     */
    public final void sendToPrinter(final BaseActivity activity, InvoiceReport report, final PrinterRecord record,
                    final boolean primary, final int copies, final boolean isLabel) {
        // Type 1 records bypass BasePrinter. With isPrintImageA4 each rendered page becomes a
        // separate PdfPrintHelper job, repeated per copy, so 2 copies of 3 pages make 6 jobs.
        // Without it the report renders itself through render after context and jobName are set,
        // and copies is not used there.
        try {
            if (record.company == 1) {
                if (SettingsStore.isPrintImageA4) {
                    ArbGlobal.addMes("isPrintImageA4_00: " + SettingsStore.isPrintImageA4);
                    Bitmap[] bitmaps = report.renderDefault();
                    if (bitmaps != null) {
                        PdfPrintHelper helper = new PdfPrintHelper(activity);
                        try {
                            for (int copy = 0; copy < copies; copy++) {
                                for (int page = 0; page < bitmaps.length; page++) {
                                    helper.printBitmapJob("Page_" + page, bitmaps[page]);
                                }
                            }
                        } catch (Exception e) {
                            ArbGlobal.addError("Acc346", e);
                            return;
                        }
                        return;
                    }
                } else {
                    ArbGlobal.addMes("isPrintImageA4_01: " + SettingsStore.isPrintImageA4);
                    ArbGlobal.addMes("printA4");
                    report.context = activity;
                    report.jobName = "Print";
                    report.render(Canvas2.General);
                }
                return;
            }

            // Other types render on the calling thread; a null or empty result, or any recycled
            // bitmap, stops the job before anything is sent.
            final Bitmap[] pages = report.renderDefault();
            if (pages == null) {
                return;
            }
            if (pages.length == 0) {
                return;
            }
            for (int i = 0; i < pages.length; i++) {
                if (pages[i].isRecycled()) {
                    return;
                }
            }

            // The printer work is posted to the UI thread and runs after this method returns;
            // pages, record and copies are captured final for that reason.
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        for (int i = 0; i < pages.length; i++) {
                            // Looked up per page, but for the same record the lookup returns the
                            // cached instance after the first page.
                            BasePrinter printer = getOrCreatePrinter(PrintManager2.this, record);
                            // In label mode the copy count is handed to the printer as labelCopies
                            // and each page is sent once; for example 3 copies of 2 pages make 2
                            // printBitmap calls with labelCopies 3. Otherwise each page is sent
                            // with the copy count directly.
                            if (isLabel) {
                                printer.labelMode = true;
                                printer.labelCopies = copies;
                                printer.printBitmap(pages[i], primary, 1);
                            } else {
                                printer.labelMode = false;
                                printer.printBitmap(pages[i], primary, copies);
                            }
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc345", e);
                    }
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Acc346", e);
        }
    }

    /**
     * Queue parts print
     */
    public final void queuePartsPrint(final BaseActivity activity, final String invGUID, final boolean isForeign, 
                    final String[] filter, final boolean forceSync, final boolean isManual) {
        // Prints one ticket for the whole order on the default orders printer, skipping it when
        // that setting is all-zero or no PosItems row of the invoice has Printer equal to 0.
        try {
            if (SettingsStore.printerOrdersDef.equals("00000000-0000-0000-0000-000000000000")) {
                return;
            }
            
            if (AppHelper.getDatabase().getCount("PosItems", 
                    "ParentGUID = '" + sqlText(invGUID) + "' and Printer = 0") == 0) {
                return;
            }

            String printerGuid = SettingsStore.printerOrdersDef;
            AppHelper.getLocalizedString(R.string.master);

            PrinterRecord record = loadPrinterRecord(printerGuid);
            // The all-zero part GUID asks OrderPrintForm for the whole order instead of a single
            // part. The shared filter array is passed along and read later by printPartsForItem.
            OrderPrintForm report = new OrderPrintForm(invGUID, 
                "00000000-0000-0000-0000-000000000000", isForeign, record.size, 
                record.footer, filter, isManual);

            if (shouldForceSync(forceSync)) {
                // The preview path shows the order ticket through PrintOrderTask; otherwise
                // countPrintOrder copies are printed directly.
                activity.runOnUiThread(new PrintOrderTask(activity, printerGuid, report, isManual));
            } else {
                sendToPrinter(activity, report, record, true, 
                    SettingsActivity.countPrintOrder, false);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc311", e);
        }
    }

    /**
     * Print parts for item
     */
    public static void printPartsForItem(PrintManager2 manager, BaseActivity activity, String invGUID, PosBillActivity billScreen,
                    boolean isForeign, boolean forceSync, boolean isManual) {
        // Sends kitchen tickets for an invoice's unprinted items, one per part group and printer,
        // then marks those items printed. With server-side order printing on MSSQL, a single
        // "order" command replaces all of this.
        try {
            if (SettingsStore.isPrintOrdersServer && AppHelper.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                final String SERVER_GUID = "00000000-0000-0000-0000-000000000000";
                AppContext.sendRemoteCommand("order", invGUID, SERVER_GUID, SERVER_GUID, isForeign);
                return;
            }

            // isPrintLatinOrderDef swaps the language, so foreign bills get local names on tickets
            // and local bills get foreign names. The result also picks the name column used in the
            // queries below.
            boolean filterForeign = SettingsActivity.isPrintLatinOrderDef ? !isForeign : isForeign;
            // A one-element array shared by the OrderPrintForm instances below. After the loop,
            // filter[0] must be a comma-separated list fit for an SQL IN clause, because it is
            // pasted into the update unchanged.
            final String[] filter = {""};

            // Queues the whole-order ticket before the per-part tickets.
            manager.queuePartsPrint(activity, invGUID, filterForeign, filter, forceSync, isManual);

            String field = AppHelper.getLocalNameColumn();
            if (filterForeign) {
                field = AppHelper.getForeignNameColumn();
            }

            // Lists the distinct parts of items with Printer = 0, joining items to materials to
            // parts, grouped so each part appears once however many items use it.
            String sql1 = " select Parts.GUID as PartGUID, Parts.PrinterGUID, Parts." + field + " as PartName from PosItems ";
            sql1 += " inner join Materials on Materials.GUID = PosItems.MaterialGUID ";
            sql1 += " inner join Parts on Parts.GUID = Materials.PartGUID ";
            sql1 += " where PosItems.ParentGUID = '" + sqlText(invGUID) + "'";
            sql1 += " and PosItems.Printer = 0 ";
            sql1 += " group by Parts.GUID, Parts.PrinterGUID, Parts." + field;

            ArbDbCursor cursor1 = AppHelper.getDatabase().rawQuery(sql1);
            
            try {
                cursor1.moveToFirst();
                
                while (!cursor1.isAfterLast()) {
                    String partGUID = cursor1.getGuid("PartGUID");
                    String partName = cursor1.getStr("PartName");
                    String printerGUID = cursor1.getGuid("PrinterGUID");

                    int count = AppHelper.getLocalDatabase().getCount("Parts", 
                            "ParentGUID = '" + sqlText(partGUID) + "'");

                    // A part that has sub-parts also prints on each matching sub-part's printer.
                    // Its own printer is used too, but only when set to a non-zero GUID. A part
                    // without sub-parts prints only on its own printer.
                    if (count > 0) {
                        if (!printerGUID.equals("00000000-0000-0000-0000-000000000000")) {
                            manager.printPartsOnPrinter(activity, invGUID, filterForeign, partGUID, 
                                    partName, printerGUID, filter, forceSync, isManual);
                        }
                        
                        // Sub-parts come from the local database, while the outer query above
                        // reads the main database.
                        String sql2 = " select GUID as PartGUID, PrinterGUID, BranchGUID, " 
                                + field + " as PartName from Parts ";
                        sql2 += " where ParentGUID = '" + sqlText(partGUID) + "'";

                        ArbDbCursor cursor2 = null;
                        
                        try {
                            cursor2 = AppHelper.getLocalDatabase().rawQuery(sql2);
                            cursor2.getCountRow();
                            cursor2.moveToFirst();
                            
                            while (!cursor2.isAfterLast()) {
                                cursor2.getGuid("PartGUID");
                                String partName2 = cursor2.getStr("PartName");
                                String printerGUID2 = cursor2.getGuid("PrinterGUID");
                                String branchGUID2 = cursor2.getGuid("BranchGUID");

                                // Sub parts of the current branch, or all of them when no branch is set
                                if (PosAppHelper.currentUser.branchGuid.equals(branchGUID2) ||
                                    PosAppHelper.currentUser.branchGuid.equals("00000000-0000-0000-0000-000000000000")) {
                                    // The ticket uses the sub-part's name and printer but keeps
                                    // the outer partGUID, so its content is filtered by the parent
                                    // part.
                                    manager.printPartsOnPrinter(activity, invGUID, filterForeign, partGUID, 
                                            partName2, printerGUID2, filter, forceSync, isManual);
                                }
                                
                                cursor2.moveToNext();
                            }
                        } finally {
                            if (cursor2 != null) {
                                cursor2.close();
                            }
                        }
                    } else {
                        if (!printerGUID.equals("00000000-0000-0000-0000-000000000000")) {
                            manager.printPartsOnPrinter(activity, invGUID, filterForeign, partGUID, 
                                    partName, printerGUID, filter, forceSync, isManual);
                        }
                    }
                    
                    cursor1.moveToNext();
                }
            } catch (Throwable e) {
                // Closes the cursor and rethrows, so the outer catch still logs the error. The
                // close after the loop covers normal completion.
                if (cursor1 != null) {
                    cursor1.close();
                }
                throw e;
            }
                
            cursor1.close();
                
            // An empty filter skips the update. Otherwise each listed item's Printer count is
            // raised from 0, so the items leave the Printer = 0 queries on the next call and are
            // not printed again.
            if (!filter[0].equals("")) {
                String sqlUpdate = " update PosItems set ";
                sqlUpdate += " Printer = Printer + 1 ";
                sqlUpdate += " where GUID in (" + filter[0] + ")";
                
                AppHelper.getDatabase().execSQL(sqlUpdate);
            }
                
            // Refreshes the bill screen so it shows the updated printed counts.
            if (billScreen != null) {
                billScreen.loadBillItems(true);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc116", e);
        }
    }

    /**
     * Print parts on specific printer
     */
    public final void printPartsOnPrinter(BaseActivity activity, String invGUID, boolean isForeign,
                    String partGUID, String partName, String printerGUID, String[] filter,
                    boolean forceSync, boolean isManual) {
        // Loads the record for one part's printer and prints that part's ticket, either as a
        // preview through PartOpenRunnable on the UI thread or directly with countPrintOrder
        // copies.
        try {
            PrinterRecord record = loadPrinterRecord(printerGUID);
            OrderPrintForm report = new OrderPrintForm(invGUID, partGUID, isForeign, record.size, 
                    record.footer, filter, isManual);

            if (shouldForceSync(forceSync)) {
                activity.runOnUiThread(new PartOpenRunnable(activity, printerGUID, report, isManual));
            } else {
                sendToPrinter(activity, report, record, true, 
                    SettingsActivity.countPrintOrder, false);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc116", e);
        }
    }
    
    public final void closeAll() {
        // Disconnects every cached printer and drops the array, so the next getOrCreatePrinter
        // call opens new connections.
        try {
            ArbGlobal.addMes("closeAll Printer");
            if (printers != null) {
                for (int i = 0; i < printers.length; i++) {
                    if (printers[i] != null)
                        printers[i].disconnect();
                }
                printers = null;
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc893", e);
        }
    }

    /**
     * PrinterRecord data class
     */
    public final class PrinterRecord {
        /**
         * Defaults returned by loadPrinterRecord when the row is missing or reading fails. Company
         * 1 routes the print to sendToPrinter's A4 path.
         */
        public int company = 1;
        public int contact = 2;
        public String server = "";
        public int model = 0;
        public int size = 0;
        public boolean hasBuzzer = false;
        public boolean opensDrawer = true;
        public int footer = 3;
    }
}
