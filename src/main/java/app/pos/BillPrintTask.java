/*
 * Prints one bill on its own thread. The constructor captures everything needed, and run hands it
 * to PrintManager2.printDocument along with a tax-bill preview label and the current remote-print
 * setting. Nothing happens until a caller starts the thread. Any exception is logged rather than
 * thrown, so a failed print ends the thread quietly.
 */
package app.pos;

import acc.app.accapp.PrintManager2;
import acc.app.accapp.SettingsActivity;
import acc.db.arbdatabase.BaseActivity;
import app.core.AppHelper;
import app.core.PreviewLabels;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class BillPrintTask extends Thread {
    public final PrintManager2 activity;
    public final BaseActivity database;
    public final int billNumber;
    public final String reference;
    public final boolean printTax;
    public final String title;
    public final boolean showHeader;
    /**
     * Fixed to false by the only constructor, so printDocument always receives false here.
     */
    public final boolean hideLogo;

    public BillPrintTask(PrintManager2 activity, BaseActivity database, int billNumber, String reference, boolean printTax, String title, boolean showHeader) {
        this.activity = activity;
        this.database = database;
        this.billNumber = billNumber;
        this.reference = reference;
        this.printTax = printTax;
        this.title = title;
        this.showHeader = showHeader;
        this.hideLogo = false;
    }

    @Override
    public void run() {
        try {
            PreviewLabels texts = new PreviewLabels(0);
            // The preview label is the localized tax-bill string, independent of the title field
            // passed separately below.
            texts.title = AppHelper.getLang(R.string.tax_bill);
    
            PrintManager2.printDocument(
                activity,
                database,
                Integer.toString(billNumber),
                reference,
                10,
                printTax,
                title,
                SettingsActivity.isPrintRemoteSystem,
                showHeader,
                hideLogo,
                texts,
                1
            );
        } catch (Exception ex) {
            ArbGlobal.addError("Acc512", ex);
        }
    }
}
