/*
 * Replaces PdfDocument under Robolectric wherever this class is registered as a shadow. startPage
 * gives each page a Canvas over a fresh ARGB bitmap, and finishPage records the page's PageInfo.
 * writeTo copies the drawn bitmaps into the static pages list and emits a minimal PDF with one
 * empty page object per finished page, sized from its PageInfo.
 */
package acc.app.accapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's native PDF writer, which Robolectric does not have: each page is drawn on
 * a bitmap of the page's size (kept in {@link #pages} for the test to look at) and writeTo writes
 * a PDF with one empty page of that size per page drawn.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /** The pages of the documents written last, drawn as bitmaps. */
    public static final List<Bitmap> pages = new ArrayList<Bitmap>();

    /**
     * Holds the PageInfo of each finished page, in finish order; writeTo sizes the PDF pages from
     * it.
     */
    private final List<PdfDocument.PageInfo> infos = new ArrayList<PdfDocument.PageInfo>();
    /**
     * Holds the bitmap of each started page, in start order, whether or not the page was finished.
     */
    private final List<Bitmap> drawn = new ArrayList<Bitmap>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        drawn.add(bitmap);
        // The Page is built by reflection with setAccessible and handed a Canvas over the bitmap,
        // so whatever the caller draws lands in drawn.
        Constructor<PdfDocument.Page> constructor =
                PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        constructor.setAccessible(true);
        return constructor.newInstance(new Canvas(bitmap), info);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        infos.add(page.getInfo());
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return infos;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // pages is static and replaced on every writeTo, so it holds only the document written
        // last, across all instances.
        pages.clear();
        pages.addAll(drawn);
        int count = infos.size();
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<Integer>();
        // offsets collects the start of each object, in object order, for the xref table;
        // ISO-8859-1 and the ASCII-only text keep character positions equal to byte positions.
        offsets.add(pdf.length());
        pdf.append("1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        offsets.add(pdf.length());
        pdf.append("2 0 obj << /Type /Pages /Count ").append(count).append(" /Kids [");
        for (int i = 0; i < count; i++)
            pdf.append(' ').append(3 + i).append(" 0 R");
        pdf.append(" ] >> endobj\n");
        // Page objects are numbered from 3, after the catalog (1) and the page tree (2). With two
        // pages the kids are 3 and 4, offsets holds four entries, and the xref covers objects 0 to
        // 4, hence Size 5.
        for (int i = 0; i < count; i++) {
            offsets.add(pdf.length());
            pdf.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 ")
                    .append(infos.get(i).getPageWidth()).append(' ').append(infos.get(i).getPageHeight())
                    .append("] >> endobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer << /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    @Implementation
    protected void close() {
    }
}
