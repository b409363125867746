/*
 * Shows a rendered report in a preview dialog with print, share, WhatsApp and close actions. The
 * constructor builds the dialog, wires the toolbar listeners and starts PreviewLoadThread, which
 * fills pages and pagesLayout and clears rendering. recycle frees the page bitmaps from both the
 * menu button and the dismiss listener. Print starts a PrintThread with the shared print manager,
 * while share and WhatsApp call export, which starts a PdfExportThread after a storage access
 * check; all three first pass SettingsStore.checkPrintDemoLimit.
 */
package app.pos;

import acc.app.accapp.PrintManager2;
import acc.app.accapp.PrintThread;
import acc.app.accapp.SettingsActivity;
import acc.db.arbdatabase.ArbDbProcessorActivity;
import acc.db.arbdatabase.BaseActivity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.ArabicAlignDialog;
import app.core.FileHelper;
import app.core.PreviewLabels;
import app.core.SettingsStore;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class ReportPreview2 {
    public BaseActivity activity;
    public ArabicAlignDialog dialog;
    public InvoiceReport report;
    /**
     * Set by PreviewLoadThread; null before rendering finishes and again after recycle.
     */
    public Bitmap[] pages;
    public String reportName;

    public LinearLayout pagesLayout;
    /**
     * Set true before the render thread starts and cleared by it once the page views are added.
     */
    public boolean rendering = false;
    public boolean withDetails;
    public PreviewLabels header;

    public ReportPreview2(BaseActivity activity, String reportName, InvoiceReport report, PreviewLabels labels, boolean withDetails) {
        try {
            // A null labels gets a default header titled with the localized preview text, so
            // header is set below.
            if (labels == null) {
                labels = new PreviewLabels(0);
                labels.title = AppHelper.getLang(R.string.preview);
            }
            ArbGlobal.addMes("GeneralPreview");
            this.activity = activity;
            this.header = labels;
            this.report = report;

            this.reportName = reportName;
            this.withDetails = withDetails;
            dialog = new ArabicAlignDialog(this.activity, R.layout.preview, 0, true);
            String caption = header.title;
            // The caption is added after a slash only when not empty, e.g. title Sales and caption
            // Branch 1 give Sales / Branch 1.
            if (!header.caption.equals("")) {
                caption += " / " + header.caption;
            }
            TextView textTitle = (TextView) dialog.findViewById(R.id.textTitle);
            textTitle.setText(caption);
            // Title click resets the database counters and a long click shows processor messages;
            // neither touches the report.
            textTitle.setOnClickListener(new TitleClick());
            textTitle.setOnLongClickListener(new TitleLongClick());
            ImageView imageMenu = (ImageView) dialog.findViewById(R.id.imageMenu);
            imageMenu.setOnClickListener(new MenuClick());

            ImageView imagePrint = (ImageView) dialog.findViewById(R.id.imagePrint);
            imagePrint.setOnClickListener(new PrintClick());

            ImageView imageShare = (ImageView) dialog.findViewById(R.id.imageShare);
            imageShare.setOnClickListener(new ShareClick());

            ImageView imageWhatsapp = (ImageView) dialog.findViewById(R.id.imageWhatsapp);
            imageWhatsapp.setOnClickListener(new WhatsappClick());

            pagesLayout = (LinearLayout) dialog.findViewById(R.id.layoutPreview);
            // Recycling on dismiss frees the page bitmaps however the dialog is closed, including
            // a touch outside.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    recycle(ReportPreview2.this);
                }
            });
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            // The progress dialog is passed to the thread, which cancels it when rendering ends.
            if (!rendering) {
                rendering = true;
                ProgressDialog progressDialog = ProgressDialog.show(this.activity,
                        "", AppHelper.getLang(R.string.print_please_wait), true);

                new PreviewLoadThread(this, progressDialog).start();
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc875", e);
        }
    }

    public final class TitleClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ArbDbProcessorActivity.resetDbCounters();
        }
    }

    public final class TitleLongClick implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View view) {
            activity.showProcessorMes();
            return true;
        }
    }

    public final class PrintClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Nothing prints without a report; the demo print limit is checked before PrintThread
            // starts with the shared print manager.
            if (report == null)
                return;
            try {
                if (!SettingsStore.checkPrintDemoLimit(activity))
                    return;
                PrintManager2 manager = AppContext.printManager;
                if (report != null) {
                    try {
                        new PrintThread(manager, reportName, withDetails, activity, report).start();
                    } catch (Exception e1) {
                        ArbGlobal.addError("Acc892", e1);
                    }
                }
            } catch (Exception e) {
                ArbGlobal.addError("Acc1133", e);
            }
        }
    }

    /**
     * Passes false as export's whatsapp flag; WhatsappClick below is the same but passes true.
     */
    public final class ShareClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                if (!SettingsStore.checkPrintDemoLimit(activity))
                    return;
                export(ReportPreview2.this, false);
            } catch (Exception e) {
                ArbGlobal.addError("Acc359", e);
            }
        }
    }

    public final class WhatsappClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                if (!SettingsStore.checkPrintDemoLimit(activity))
                    return;
                export(ReportPreview2.this, true);
            } catch (Exception e) {
                ArbGlobal.addError("Acc359", e);
            }
        }
    }

    /**
     * Builds the title for a sent report: with isShowNameReportSend it joins title and caption
     * with '=', e.g. Sales=Branch 1; otherwise it returns the caption, or the title when the
     * caption is empty.
     */
    public static String getTitle(ReportPreview2 preview) {
        if (SettingsActivity.isShowNameReportSend) {
            String result = preview.header.title;
            if (!preview.header.caption.equals("")) {
                result += "=" + preview.header.caption;
            }
            return result;
        } else {
            if (!preview.header.caption.equals("")) {
                return preview.header.caption;
            } else {
                return preview.header.title;
            }
        }
    }

    /**
     * Does nothing without a report; when the storage check passes it shows a progress dialog and
     * starts PdfExportThread with the whatsapp flag, otherwise no export starts.
     */
    public static void export(ReportPreview2 preview, boolean whatsapp) {
        if (preview.report == null)
            return;
        BaseActivity activity = preview.activity;
        if (FileHelper.checkStorageAccess(activity, activity.getLang(R.string.export_failed), true)) {
            ProgressDialog progressDialog = ProgressDialog.show(preview.activity,
                    "", AppHelper.getLang(R.string.print_please_wait), true);
            new PdfExportThread(preview, whatsapp, progressDialog).start();
        }
    }

    public final class MenuClick implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            try {
                // The dismiss listener then calls recycle again, which does nothing because pages
                // is already null.
                recycle(ReportPreview2.this);
                dialog.dismiss();
            } catch (Exception e) {
                ArbGlobal.addError("Acc339", e);
            }
        }
    }

    /**
     * Frees each non-null page bitmap and clears its slot, then drops the array, so a second call
     * is a no-op; errors are logged.
     */
    public static void recycle(ReportPreview2 preview) {
        try {
            if (preview.pages != null) {
                for (int i = 0; i < preview.pages.length; i++) {
                    if (preview.pages[i] != null) {
                        AppHelper.recycleBitmap(preview.pages[i]);
                        preview.pages[i] = null;
                    }
                }
                preview.pages = null;
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc339", e);
        }
    }
}
