package app.pos;

import app.core.PreviewLabels;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * The print choice of BillEditActivity2's merged-bill dialog: prints the bill with the POS bills
 * merged into it (the merge form, docType 6) on printerName.
 */
public final class PrintBillTask implements Runnable {
    public final BillEditActivity2 activity;
    public final String billGuid;
    public final String printerName;
    public final PreviewLabels labels;

    public PrintBillTask(BillEditActivity2 activity, String billGuid, String printerName, PreviewLabels labels) {
        this.activity = activity;
        this.billGuid = billGuid;
        this.printerName = printerName;
        this.labels = labels;
    }

    @Override
    public void run() {
        try {
            AppHolder.printManager.printBillAsync(activity, billGuid, "00000000-0000-0000-0000-000000000000", false, printerName,
                    true, false, false, false, labels);
        } catch (Exception e) {
            ArbGlobal.addError("Bil003", e);
        }
    }
}
