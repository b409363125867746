package app.printer;

import android.graphics.Bitmap;

import arb.mhm.arbactivity.ArbCompatActivity;
import arb.mhm.arbstandard.ArbGlobal;

/**
 * Base of the receipt and label printers. printBitmap copies each page into a slot of the print
 * queue and a background thread prints the pending slots through the device methods the
 * subclasses override (openPort, prepare, sendBitmap, finishJob, endSession, close). A slot that
 * fails stays pending and goes out with the next job.
 */
public abstract class BasePrinter {

    /**
     * One queued page: the printer's own copy of the bitmap, whether it still has to be printed,
     * whether it is the first copy of a primary document (drawer and buzzer go with it), and for
     * labels the number of labels the device prints from it.
     */
    public static final class PageSlot {
        public Bitmap bitmap;
        public boolean pending;
        public boolean autoCut;
        public boolean label;
        public int copies;
    }

    /**
     * Connection state of one printer for the printers status list: the address, whether it
     * answered and the string resource that describes the state.
     */
    public static class PrinterStatus {
        public String key = "";
        public boolean enabled;
        public int value;
    }

    public static final int MAX_SLOTS = 1000;

    // Bitmaps copied into slots and bitmaps recycled after printing (ArbDbProcessorActivity shows both)
    public static int queuedCount = 0;
    public static int recycledCount = 0;

    // Last known state of every printer that tried to connect, one entry per address
    public static PrinterStatus[] statusList = new PrinterStatus[25];

    public ArbCompatActivity activity;
    public String address = "";
    public String label = "";
    public String deviceName = "";
    public int connectionType;
    public int modelIndex;
    public int cutMode;

    // Set from the Printers row: IsOpenDrawer and IsBuzzer
    public boolean reconnectFirst;
    public boolean cutAfterPrint;

    // Label jobs: set by the caller before printBitmap
    public boolean labelMode;
    public int labelCopies;

    // The slot being sent: whether it is a label and how many labels the device prints from it
    public boolean hasPending;
    public int copies = 1;

    public boolean connected;
    // Close the port after each job; a printer that keeps its link open turns this off
    public boolean autoClose = true;

    public PageSlot[] pageSlots;
    public int lastIndex = -1;

    // A print thread is running for this printer
    public boolean printing;
    public final Object jobLock = new Object();

    public BasePrinter() {
    }

    public BasePrinter(ArbCompatActivity activity) {
        this.activity = activity;
        reset();
    }

    public static void log(String text) {
        ArbGlobal.addMes(text);
    }

    // Empties the print queue
    public void reset() {
        synchronized (this) {
            pageSlots = new PageSlot[MAX_SLOTS];
            lastIndex = -1;
        }
    }

    // Records the state of the printer at key for the printers status list
    public final void setStatus(String key, boolean enabled, int value) {
        try {
            synchronized (statusList) {
                int free = -1;
                for (int i = 0; i < statusList.length; i++) {
                    if (statusList[i] == null) {
                        if (free == -1)
                            free = i;
                    } else if (statusList[i].key.equals(key)) {
                        statusList[i].enabled = enabled;
                        statusList[i].value = value;
                        return;
                    }
                }
                if (free == -1)
                    return;
                PrinterStatus status = new PrinterStatus();
                status.key = key;
                status.enabled = enabled;
                status.value = value;
                statusList[free] = status;
            }
        } catch (Exception e) {
            ArbGlobal.addError("Printer041", e);
        }
    }

    // Shows a message from any thread
    public final void showMessage(int resId) {
        try {
            log(activity.getString(resId) + ": " + address);
            ArbGlobal.showMesC(activity, resId);
        } catch (Exception e) {
            ArbGlobal.addError("Printer042", e);
        }
    }

    /**
     * Queues a page and starts printing. A page gets one slot per copy (labelCopies for a label),
     * and only the first copy of a primary document opens the drawer or sounds the buzzer.
     */
    public void printBitmap(Bitmap page, boolean primary, int copies) {
        try {
            if (page == null || page.isRecycled())
                return;
            if (labelMode)
                copies = labelCopies;
            if (copies <= 0)
                copies = 1;
            for (int i = 0; i < copies; i++)
                addSlot(page, primary && i == 0, labelMode, 1);
            startPrinting();
        } catch (Exception e) {
            ArbGlobal.addError("Printer043", e);
        }
    }

    // Prints one test page, then closes the port
    public void testPrint(Bitmap page) {
        autoClose = true;
        labelMode = false;
        printBitmap(page, true, 1);
    }

    public final synchronized void addSlot(Bitmap page, boolean autoCut, boolean label, int copies) {
        int index = -1;
        int start = 0;
        for (int i = 0; i <= lastIndex; i++) {
            if (pageSlots[i] != null && pageSlots[i].pending)
                start = i + 1;
        }
        for (int i = start; i < pageSlots.length; i++) {
            if (pageSlots[i] == null || (!pageSlots[i].pending && pageSlots[i].bitmap == null)) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            log("Print queue full: " + address);
            return;
        }
        PageSlot slot = pageSlots[index] == null ? new PageSlot() : pageSlots[index];
        slot.bitmap = page.copy(Bitmap.Config.ARGB_8888, false);
        slot.autoCut = autoCut;
        slot.label = label;
        slot.copies = copies;
        slot.pending = true;
        pageSlots[index] = slot;
        synchronized (BasePrinter.class) {
            queuedCount++;
        }
        if (index > lastIndex)
            lastIndex = index;
    }

    public final synchronized boolean hasPendingSlots() {
        for (int i = 0; i <= lastIndex; i++) {
            if (pageSlots[i] != null && pageSlots[i].pending)
                return true;
        }
        return false;
    }

    // Frees a printed slot and its bitmap
    public void recycleSlot(int index) {
        try {
            PageSlot slot = pageSlots[index];
            if (slot == null)
                return;
            slot.pending = false;
            if (slot.bitmap != null) {
                if (!slot.bitmap.isRecycled())
                    slot.bitmap.recycle();
                slot.bitmap = null;
                synchronized (BasePrinter.class) {
                    recycledCount++;
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Printer044", e);
        }
    }

    /**
     * Starts the print thread unless one is running. The thread prints the pending slots until
     * none is left; when a pass fails the slots stay pending for the next job.
     */
    public final void startPrinting() {
        synchronized (this) {
            if (printing)
                return;
            printing = true;
        }
        new Thread() {
            @Override
            public final void run() {
                try {
                    while (true) {
                        boolean ok;
                        synchronized (jobLock) {
                            ok = printAllSlots();
                        }
                        synchronized (BasePrinter.this) {
                            if (!ok || !hasPendingSlots()) {
                                printing = false;
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    ArbGlobal.addError("Printer045", e);
                    printing = false;
                }
            }
        }.start();
    }

    /**
     * Opens the port and prints every pending slot in queue order. It stops at the first page that
     * fails, leaving it and the later ones pending; with autoClose the port is closed afterwards.
     */
    public boolean printAllSlots() {
        boolean ok = true;
        try {
            if (!openPort())
                return false;
            for (int i = 0; i <= lastIndex; i++) {
                PageSlot slot = pageSlots[i];
                if (slot == null || !slot.pending)
                    continue;
                hasPending = slot.label;
                copies = slot.copies;
                if (!printPage(slot.bitmap, slot.autoCut)) {
                    ok = false;
                    break;
                }
                recycleSlot(i);
            }
            if (autoClose)
                close();
        } catch (Exception e) {
            ArbGlobal.addError("Printer046", e);
            return false;
        }
        return ok;
    }

    /**
     * Sends one page: the drawer pulse first for a primary page when the printer opens the drawer,
     * then the image, the cut and buzzer (finishJob) and the end of the job.
     */
    public boolean printPage(Bitmap page, boolean autoCut) {
        try {
            if (page == null || page.isRecycled())
                return true;
            buzzerPage = autoCut;
            prepare();
            if (autoCut && reconnectFirst)
                openCashDrawer();
            sendBitmap(page);
            finishJob();
            endSession();
            return true;
        } catch (Exception e) {
            ArbGlobal.addError("Printer047", e);
            log("printPage: " + address);
        }
        return false;
    }

    // Opens the drawer as a job of its own
    public void openDrawerInBackground() {
        new Thread() {
            @Override
            public final void run() {
                try {
                    synchronized (jobLock) {
                        if (!openPort())
                            return;
                        try {
                            prepare();
                            openCashDrawer();
                            endSession();
                        } finally {
                            if (autoClose)
                                close();
                        }
                    }
                } catch (Exception e) {
                    ArbGlobal.addError("Printer048", e);
                }
            }
        }.start();
    }

    public boolean openPort() {
        return false;
    }

    public boolean close() {
        disconnect();
        return true;
    }

    public void disconnect() {
        connected = false;
    }

    // Before a page: clears what an earlier job left in the device
    public void prepare() {
    }

    // After a page: sends what the device collected
    public void endSession() {
    }

    // The page being sent is the first copy of a primary document
    public boolean buzzerPage;

    public void finishJob() {
        cutPaper();
        if (cutAfterPrint && buzzerPage)
            sendBuzzer();
    }

    public void sendBitmap(Bitmap page) {
    }

    public void cutPaper() {
    }

    public void openCashDrawer() {
    }

    public void sendBuzzer() {
    }
}
