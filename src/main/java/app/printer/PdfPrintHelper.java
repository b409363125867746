/*
 * Prints one bitmap through the Android print framework by wrapping it in a PrintDocumentAdapter
 * that lays out a single photo page and renders it into a PDF. The media orientation follows the
 * bitmap's shape. onWrite draws the bitmap scaled to cover the page's content area and centred.
 * onWrite relies on the attributes that onLayout saves, and the framework calls onLayout first.
 */
package app.printer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public final class PdfPrintHelper {

    // Instance variable
    public final Context context;

    // Constructor
    public PdfPrintHelper(Context context) {
        this.context = context; // Setup object
    }

    // Print a Bitmap via the PrintManager
    @SuppressLint("NewApi")
    public final void printBitmapJob(final String jobName, final Bitmap bitmap) {

        // Safety check
        if (bitmap == null) {
            return;
        }

        PrintManager printManager = (PrintManager) this.context.getSystemService(Context.PRINT_SERVICE);
        // Landscape is chosen only when the bitmap is strictly wider than tall; a square bitmap
        // prints portrait.
        PrintAttributes.MediaSize mediaSize = PrintAttributes.MediaSize.UNKNOWN_PORTRAIT;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            mediaSize = PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE;
        }
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(mediaSize)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();

        // Print document adapter
        PrintDocumentAdapter adapter = new PrintDocumentAdapter() {

            // Print attributes
            public PrintAttributes pageAttributes;

            // Override of the PrintDocumentAdapter.onLayout()
            @Override // To prepare the print job
            public final void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                    CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {

                this.pageAttributes = newAttributes;

                PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO).setPageCount(1).build();

                // Reports one page and marks the layout as changed only when the new attributes
                // differ from the old ones, which tells the framework whether content must be
                // rewritten.
                callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));

            }

            // Override of the PrintDocumentAdapter.onWrite()
            @Override
            public final void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                    CancellationSignal cancellationSignal, WriteResultCallback callback) {

                // The page is built from pageAttributes, so onLayout must have run before this.
                PrintedPdfDocument pdfDocument = new PrintedPdfDocument(PdfPrintHelper.this.context,
                        this.pageAttributes);

                try {
                    PdfDocument.Page page = pdfDocument.startPage(1);

                    RectF contentRect = new RectF(page.getInfo().getContentRect());

                    Matrix matrix = new Matrix();

                    // Taking the larger ratio covers the whole content area and crops the
                    // overflow. For example, a 500 by 700 area and a 1000 by 1000 bitmap give
                    // scale 0.7 and a 700 by 700 image. translateX is then -100, so 100 units are
                    // cut from each side.
                    float scale = Math.max(contentRect.width() / bitmap.getWidth(), contentRect.height()
                            / bitmap.getHeight());

                    matrix.postScale(scale, scale);

                    float translateX = (contentRect.width() - bitmap.getWidth() * scale) / 2f;
                    float translateY = (contentRect.height() - bitmap.getHeight() * scale) / 2f;
                    matrix.postTranslate(translateX, translateY);

                    Canvas canvas = page.getCanvas();
                    canvas.drawBitmap(bitmap, matrix, null);
                    pdfDocument.finishPage(page);

                    FileOutputStream out;

                    try {
                        out = new FileOutputStream(destination.getFileDescriptor());
                        pdfDocument.writeTo(out);
                    } catch (IOException ioe) {
                        Log.e("PrintHelperKitkat", "Error writing printed content", ioe);
                        // A write failure is reported through onWriteFailed and the method
                        // returns; the finally block still closes the document and the
                        // destination.
                        callback.onWriteFailed(null);
                        return;
                    }
                    // Reports all pages as written, whatever range was requested.
                    callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
                } finally {
                    pdfDocument.close();
                    if (destination != null) {
                        try {
                            destination.close();
                        } catch (IOException ioe) {
                            // Ignore
                        }
                    }
                }
            }
        };
        printManager.print(jobName, adapter, attributes);
    }

}
