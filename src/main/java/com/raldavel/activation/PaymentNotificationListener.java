/*
 * Receives posted notifications and drops those from packages not on the stored allow list. The
 * rest go to a background thread that parses them, stores them and, for new rows, schedules a
 * sync.
 */
package com.raldavel.activation;

import android.content.pm.PackageManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PaymentNotificationListener extends NotificationListenerService
{
    /**
     * One worker thread, so notifications are parsed and saved one at a time in the order they
     * were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override public void onNotificationPosted(final StatusBarNotification sbn)
    {
        if (sbn == null || !PaymentNotificationStore.isAllowed(this, sbn.getPackageName())) return;
        executor.execute(new Runnable()
        {
            @Override public void run() { process(sbn); }
        });
    }

    /**
     * shutdown lets notifications already queued finish but accepts no new ones.
     */
    @Override public void onDestroy() { executor.shutdown(); super.onDestroy(); }

    private void process(StatusBarNotification sbn)
    {
        // Any failure, whether in parsing or in the database, drops this notification silently.
        try
        {
            String appName = applicationName(sbn.getPackageName());
            JSONObject payload = new PaymentParserRegistry().parse(sbn, appName);
            if (payload == null) return;
            PaymentNotificationStore store = new PaymentNotificationStore(this);
            try
            {
                // save reports false for a fingerprint already stored, so a duplicate never
                // schedules another sync.
                boolean inserted = store.save(payload, sbn.getId(), sbn.getTag(), sbn.getPostTime(), System.currentTimeMillis());
                if (inserted && PaymentNotificationStore.isBackgroundSyncEnabled(this)) DirectDatabasePaymentSync.schedule(this);
            }
            finally { store.close(); }
        }
        catch (Throwable ignored) { }
    }

    /**
     * Falls back to the package name when the label cannot be looked up.
     */
    private String applicationName(String packageName)
    {
        try
        {
            PackageManager manager = getPackageManager();
            return manager.getApplicationLabel(manager.getApplicationInfo(packageName, 0)).toString();
        }
        catch (Exception ignored) { return packageName; }
    }
}
