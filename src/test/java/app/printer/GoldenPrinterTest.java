package app.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import arb.mhm.arbactivity.ArbCompatActivity;
import arb.mhm.arbstandard.ArbGlobal;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.NetworkPrinterStandIn;

/**
 * The network receipt printer: pages queued on a GoldenPrinter go as ESC/POS raster data and a
 * cut over TCP to the address in the printer's settings (here stubs/standin/NetworkPrinterStandIn on a port of this machine).
 */
@RunWith(RobolectricTestRunner.class)
public class GoldenPrinterTest {

    // What a 16 x 8 all-black page becomes: GS v 0 with 2 bytes x 8 rows, all dots set, then ESC i
    private static byte[] blackPageJob() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{29, 118, 48, 0, 2, 0, 8, 0}, 0, 8);
        for (int i = 0; i < 16; i++)
            out.write(0xFF);
        out.write(new byte[]{27, 105}, 0, 2);
        return out.toByteArray();
    }

    private static Bitmap blackPage() {
        Bitmap page = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.BLACK);
        return page;
    }

    private static void waitIdle(BasePrinter printer) {
        for (int i = 0; i < 2000 && printer.printing; i++)
            ArbGlobal.sleepThread(10);
    }

    @Test
    public void pagePrintsAtTheAddressInTheSettings() throws Exception {
        ArbCompatActivity activity = Robolectric.buildActivity(ArbCompatActivity.class).setup().get();
        try (NetworkPrinterStandIn server = new NetworkPrinterStandIn(0, null)) {
            GoldenPrinter printer = new GoldenPrinter(activity, "127.0.0.1:" + server.getPort(), 0, 2, 2);

            printer.printBitmap(blackPage(), true, 1);

            assertArrayEquals(blackPageJob(), server.job(0, 20000));
            assertFalse(printer.hasPendingSlots());
        }
    }

    @Test
    public void pageKeptWhilePrinterIsOfflineGoesOutWithTheNextJob() throws Exception {
        ArbCompatActivity activity = Robolectric.buildActivity(ArbCompatActivity.class).setup().get();
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        GoldenPrinter printer = new GoldenPrinter(activity, "127.0.0.1:" + port, 0, 2, 2);

        // Nothing listens yet: the job fails and its page stays queued
        printer.printBitmap(blackPage(), true, 1);
        waitIdle(printer);
        assertTrue(printer.hasPendingSlots());

        try (NetworkPrinterStandIn server = new NetworkPrinterStandIn(port, null)) {
            printer.printBitmap(blackPage(), true, 1);

            ByteArrayOutputStream both = new ByteArrayOutputStream();
            both.write(blackPageJob());
            both.write(blackPageJob());
            assertArrayEquals(both.toByteArray(), server.job(0, 20000));
            assertFalse(printer.hasPendingSlots());
        }
    }
}
