package com.raldavel.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.DatabaseDialogTest;
import app.core.ServerSyncTest;
import app.pos.MainActivity;

import arb.mhm.arbsqlserver.ArbDbStatement;

import com.Q_Link.smartpos.R;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MssqlStandIn;

/**
 * Payment notifications (com.raldavel.activation): the wallet app is chosen on the settings
 * screen; a payment it posts is captured by the listener, stored with its amount and sender and
 * shown on today's list; a notification that is no payment, or one from an app not chosen, is
 * ignored. The capture is then sent on through the app's database: refused on the local one, which
 * has no payment tables, and delivered to the SQL Server (stubs/standin/MssqlStandIn). The payment
 * variant (activation) shows its dashboard as the home, behind a loading splash at first.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentNotificationTest {
    private static final String WALLET = "com.wallet.app";
    private static final String BRANCH = "7A6B5C4D-3E2F-4A1B-8C9D-0E1F2A3B4C5D";

    private static StatusBarNotification posted(String pkg, int id, String title, String text, long time) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "pay")
                .setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, notification, Process.myUserHandle(), null, time);
    }

    /** The wallet as an installed app with a launcher activity. */
    private static void installWallet() {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = WALLET;
        app.name = "Wallet";
        app.nonLocalizedLabel = "Wallet";
        PackageInfo info = new PackageInfo();
        info.packageName = WALLET;
        info.applicationInfo = app;
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(WALLET, WALLET + ".Main");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    private static View find(View view, String text, boolean exact) {
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (exact ? shown.equals(text) : shown.contains(text))
                return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static int count(final String where) {
        PaymentNotificationStore store = new PaymentNotificationStore(RuntimeEnvironment.getApplication());
        try {
            Cursor cursor = store.getReadableDatabase().rawQuery("select count(*) from payment_notifications where " + where, null);
            try {
                cursor.moveToFirst();
                return cursor.getInt(0);
            } finally {
                cursor.close();
            }
        } finally {
            store.close();
        }
    }

    private static String value(String column) {
        PaymentNotificationStore store = new PaymentNotificationStore(RuntimeEnvironment.getApplication());
        try {
            Cursor cursor = store.getReadableDatabase().rawQuery("select " + column + " from payment_notifications", null);
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        } finally {
            store.close();
        }
    }

    @Test
    public void theActivationHomeIsTheDashboardWithThePartsInItsDrawer() throws Exception {
        // A POS sale of 40 not yet moved into bills; the app is then started again.
        DatabaseDialogTest.startApp(com.taldavik.activation.Main.class);
        ArbDbStatement st = AppHelper.getDatabase().compileStatement("insert into Pos (GUID, TotalNet) values (?, ?)");
        st.bindGuid(1, "3C1B2A09-8F7E-4D6C-9B5A-4E3D2C1B0A99");
        st.bindDouble(2, 40);
        st.executeInsert();
        final MainActivity main = DatabaseDialogTest.startApp(com.taldavik.activation.Main.class);
        final View root = main.getWindow().getDecorView();
        assertNotNull(find(root, "لوحة المؤشرات المالية", true));

        // The loading splash with its progress covers the home while the dashboard loads, then gives way.
        View splash = main.findViewById(R.id.linearLayoutSplash);
        assertTrue(splash.isShown());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(splash, "%", false));
        for (int i = 0; i < 200 && splash.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(View.GONE, splash.getVisibility());
        DatabaseDialogTest.waitFor("the figures", new Callable<Boolean>() {
            public Boolean call() {
                return find(root, "آخر تحديث", false) != null;
            }
        });
        assertNotNull(find(root, "40.00", true));

        // The home's parts are in the drawer that the menu button opens.
        assertFalse(main.layoutParts.isShown());
        main.findViewById(R.id.imageMenu).performClick();
        assertTrue(main.layoutParts.isShown());

        find(root, "سداد", true).performClick();
        assertEquals(PaymentNotificationSettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWalletPaymentIsCapturedListedAndSentOn() throws Exception {
        DatabaseDialogTest.startApp();
        installWallet();

        // The settings screen: the wallet is chosen among the installed apps and saved.
        PaymentNotificationSettingsActivity settings = Robolectric.buildActivity(PaymentNotificationSettingsActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();
        find(root, "التطبيقات المسموح بها", false).performClick();
        CheckBox wallet = (CheckBox) find(root, WALLET, false);
        assertNotNull(wallet);
        wallet.setChecked(true);
        ((Button) find(root, "حفظ التطبيقات المحددة", true)).performClick();
        assertTrue(PaymentNotificationStore.isAllowed(settings, WALLET));

        // The listener: a text that is no payment, a payment from an app not chosen, then a payment
        // (the listener handles them one after another, in that order).
        PaymentNotificationListener listener = Robolectric.buildService(PaymentNotificationListener.class).create().get();
        long now = System.currentTimeMillis();
        listener.onNotificationPosted(posted(WALLET, 1, "Wallet", "Your statement is ready", now));
        listener.onNotificationPosted(posted("com.other.bank", 2, "Bank", "تم استلام مبلغ 250 ريال سعودي رقم العملية TX-77", now));
        listener.onNotificationPosted(posted(WALLET, 3, "المحفظة",
                "أضيف ١٬٥٠٠٫٧٥ ر.ي تحويل مشترك رص: 20000 ر.ي من محمد علي - 123456789012", now));
        DatabaseDialogTest.waitFor("the capture", new Callable<Boolean>() {
            public Boolean call() {
                return count("1 = 1") > 0;
            }
        });
        assertEquals(1, count("1 = 1"));
        assertEquals("1500.75", value("amount"));
        assertEquals("محمد علي", value("sender_name"));
        assertEquals("123456789012", value("transaction_number"));
        assertEquals("Wallet", value("app_name"));

        // Today's list on the settings screen.
        settings = Robolectric.buildActivity(PaymentNotificationSettingsActivity.class).setup().get();
        assertNotNull(find(settings.getWindow().getDecorView(), "1500.75 YER — محمد علي", false));

        // Sent on through the app's database (here the local SQLite database, which has none of
        // the server's payment tables): the attempt fails there and the capture waits for a retry.
        DatabaseDialogTest.waitFor("the send", new Callable<Boolean>() {
            public Boolean call() {
                return count("attempts > 0") > 0;
            }
        });
        assertEquals("Failed", value("sync_state"));
        assertTrue(value("last_error"), value("last_error").contains("dbo.PaymentNotificationDevices"));
        assertFalse(value("next_attempt_at").equals("0"));
        listener.onDestroy();

        // On the SQL Server (its stand-in), where this device is bound to a branch, "send the
        // pending ones again" delivers it, with the logged-in user as the cashier.
        MssqlStandIn mssql = new MssqlStandIn("sa", "secret");
        MainActivity main = null;
        try {
            main = ServerSyncTest.openSqlServer(mssql);
            Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978");
            try (Connection server = mssql.connect("shop");
                 PreparedStatement st = server.prepareStatement("insert into PaymentNotificationDevices (DeviceID, BranchGUID) values (?, ?)")) {
                st.setString(1, "android:5f1e2d3c4b5a6978");
                st.setString(2, BRANCH);
                st.executeUpdate();
            }
            settings = Robolectric.buildActivity(PaymentNotificationSettingsActivity.class).setup().get();
            find(settings.getWindow().getDecorView(), "إعادة مزامنة العمليات المعلقة مع قاعدة البيانات", true).performClick();
            DatabaseDialogTest.waitFor("the delivery", new Callable<Boolean>() {
                public Boolean call() {
                    return count("sync_state = 'Synced'") > 0;
                }
            });
            try (Connection server = mssql.connect("shop");
                 ResultSet rs = server.createStatement().executeQuery("select Amount, SenderName, BranchGUID, CashierGUID from PaymentNotifications")) {
                assertTrue(rs.next());
                assertEquals(0, new BigDecimal("1500.75").compareTo(rs.getBigDecimal(1)));
                assertEquals("محمد علي", rs.getString(2));
                assertEquals(BRANCH, rs.getString(3).toUpperCase());
                assertEquals(DatabaseDialogTest.ADMIN, rs.getString(4).toUpperCase());
                assertFalse(rs.next());
            }
        } finally {
            if (main != null)
                main.closeDB();
            mssql.close();
        }
    }
}
