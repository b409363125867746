/*
 * Keeps captured payments in a local SQLite table and the capture settings in shared preferences.
 * Rows enter through save as Pending, are fetched by pending for sync, and move through Sending,
 * Synced or Failed via state. The attempts and next_attempt_at columns drive a growing backoff
 * that nextRetryDelay turns into a wait time. deferPending and retryAllNow act on all unsynced
 * rows at once, and the listener reads the allow-list and background-sync settings.
 */
package com.raldavel.activation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

final class PaymentNotificationStore extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "payment_notifications.db";
    /**
     * onCreate builds the version-2 schema directly; onUpgrade adds next_attempt_at only when
     * opening a version-1 database.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String PREFS_NAME = "payment_notification_settings";
    private static final String KEY_ALLOWED_PACKAGES = "allowed_packages";
    private static final String KEY_BACKGROUND_SYNC = "background_sync";

    PaymentNotificationStore(Context context) { super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION); }

    @Override public void onCreate(SQLiteDatabase db)
    {
        // The UNIQUE fingerprint is what lets save drop repeats; sync_state defaults to Pending
        // and attempts to 0.
        db.execSQL("CREATE TABLE payment_notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "fingerprint TEXT NOT NULL UNIQUE,package_name TEXT NOT NULL,app_name TEXT,notification_id INTEGER NOT NULL," +
                "notification_tag TEXT,title TEXT,body TEXT,amount TEXT NOT NULL,currency TEXT,sender_name TEXT," +
                "sender_phone TEXT,transaction_number TEXT,parse_status INTEGER NOT NULL,confidence INTEGER NOT NULL," +
                "payload TEXT NOT NULL,sync_state TEXT NOT NULL DEFAULT 'Pending',attempts INTEGER NOT NULL DEFAULT 0," +
                "next_attempt_at INTEGER NOT NULL DEFAULT 0,last_error TEXT,updated_at INTEGER NOT NULL," +
                "posted_at INTEGER NOT NULL,captured_at INTEGER NOT NULL)");
        // The index matches the posted_at DESC ordering used by recent and recentToday.
        db.execSQL("CREATE INDEX ix_payment_notifications_posted_at ON payment_notifications(posted_at DESC)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion < 2) db.execSQL("ALTER TABLE payment_notifications ADD COLUMN next_attempt_at INTEGER NOT NULL DEFAULT 0");
    }

    static Set<String> getAllowedPackages(Context context)
    {
        // Copies the returned set, since a set handed out by SharedPreferences must not be
        // modified; with nothing stored the result is empty, so no package is allowed.
        return new HashSet<String>(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet(KEY_ALLOWED_PACKAGES, Collections.<String>emptySet()));
    }

    static void setAllowedPackages(Context context, Set<String> packages)
    {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putStringSet(KEY_ALLOWED_PACKAGES, new HashSet<String>(packages)).apply();
    }

    static boolean isAllowed(Context context, String packageName)
    {
        return packageName != null && getAllowedPackages(context).contains(packageName);
    }

    static boolean isBackgroundSyncEnabled(Context context)
    {
        // Background sync is on unless it has been explicitly turned off.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_BACKGROUND_SYNC, true);
    }

    static void setBackgroundSyncEnabled(Context context, boolean enabled)
    {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_BACKGROUND_SYNC, enabled).apply();
    }

    /**
     * optString gives an empty string for missing keys, and a missing parseStatus or confidence
     * defaults to 1 or 0. Every new row starts Pending with next_attempt_at 0, so pending can
     * return it at once.
     */
    boolean save(JSONObject payload, int notificationId, String tag, long postedAt, long capturedAt)
    {
        ContentValues values = new ContentValues();
        values.put("fingerprint", payload.optString("notificationHash"));
        values.put("package_name", payload.optString("packageName"));
        values.put("app_name", payload.optString("walletName"));
        values.put("notification_id", notificationId);
        values.put("notification_tag", safe(tag));
        values.put("title", payload.optString("rawTitle"));
        values.put("body", payload.optString("rawText"));
        values.put("amount", payload.optString("amount"));
        values.put("currency", payload.optString("currency"));
        values.put("sender_name", payload.optString("senderName"));
        values.put("sender_phone", payload.optString("senderPhone"));
        values.put("transaction_number", payload.optString("transactionNumber"));
        values.put("parse_status", payload.optInt("parseStatus", 1));
        values.put("confidence", payload.optInt("confidence", 0));
        values.put("payload", payload.toString());
        values.put("sync_state", "Pending");
        values.put("next_attempt_at", 0L);
        values.put("updated_at", capturedAt);
        values.put("posted_at", postedAt);
        values.put("captured_at", capturedAt);
        // Duplicate fingerprints are ignored, so an existing notification yields -1.
        return getWritableDatabase().insertWithOnConflict("payment_notifications", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    Cursor recent(int limit)
    {
        // The limit is clamped to 1..200: 0 becomes 1 and 500 becomes 200.
        int bounded = Math.max(1, Math.min(limit, 200));
        return getReadableDatabase().query("payment_notifications",
                new String[]{"app_name", "package_name", "title", "body", "posted_at", "amount", "currency", "sender_name", "transaction_number", "parse_status", "confidence", "sync_state"},
                null, null, null, null, "posted_at DESC", Integer.toString(bounded));
    }

    Cursor recentToday(int limit)
    {
        // Builds a half-open window from local midnight today to local midnight tomorrow; adding a
        // calendar day rather than 24 hours keeps the end right on days that gain or lose an hour.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0); start.set(Calendar.MINUTE, 0); start.set(Calendar.SECOND, 0); start.set(Calendar.MILLISECOND, 0);
        long from = start.getTimeInMillis();
        start.add(Calendar.DATE, 1);
        long to = start.getTimeInMillis();
        int bounded = Math.max(1, Math.min(limit, 200));
        return getReadableDatabase().query("payment_notifications",
                new String[]{"app_name", "package_name", "title", "body", "posted_at", "amount", "currency", "sender_name", "transaction_number", "parse_status", "confidence", "sync_state"},
                "posted_at >= ? AND posted_at < ?", new String[]{Long.toString(from), Long.toString(to)}, null, null,
                "posted_at DESC", Integer.toString(bounded));
    }

    Cursor pending(int limit)
    {
        int bounded = Math.max(1, Math.min(limit, 100));
        long now = System.currentTimeMillis();
        // Rows left in Sending are included, so a sync that stopped mid-send is retried. Rows at
        // 100 attempts or still waiting on backoff are skipped, and the oldest rows come first;
        // the limit is clamped to 1..100.
        return getReadableDatabase().rawQuery("SELECT _id,payload FROM payment_notifications " +
                "WHERE sync_state IN ('Pending','Failed','Sending') AND attempts < 100 AND next_attempt_at <= ? ORDER BY _id LIMIT ?", new String[]{Long.toString(now), Integer.toString(bounded)});
    }

    void state(long id, String state, String error)
    {
        ContentValues values = new ContentValues();
        values.put("sync_state", state);
        values.put("last_error", safe(error));
        values.put("updated_at", System.currentTimeMillis());
        // Only Synced clears the backoff time; other states keep whatever next_attempt_at the row
        // had.
        if ("Synced".equals(state)) values.put("next_attempt_at", 0L);
        getWritableDatabase().update("payment_notifications", values, "_id = ?", new String[]{Long.toString(id)});
        // Sending counts an attempt, so a following Failed sees the incremented value: the first
        // failure after one send waits 15 s, after three sends 60 s, and from seven sends on 1800
        // s.
        if ("Sending".equals(state))
            getWritableDatabase().execSQL("UPDATE payment_notifications SET attempts=attempts+1 WHERE _id=?", new Object[]{id});
        else if ("Failed".equals(state))
            // Backoff delay in seconds, growing with the number of attempts.
            getWritableDatabase().execSQL("UPDATE payment_notifications SET next_attempt_at=? + (CASE " +
                    "WHEN attempts <= 1 THEN 15 WHEN attempts = 2 THEN 30 WHEN attempts = 3 THEN 60 " +
                    "WHEN attempts = 4 THEN 120 WHEN attempts = 5 THEN 300 WHEN attempts = 6 THEN 600 " +
                    "ELSE 1800 END) * 1000 WHERE _id=?", new Object[]{System.currentTimeMillis(), id});
    }

    long nextRetryDelay()
    {
        // MIN over no rows still returns one row holding NULL, which the isNull check maps to -1.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT MIN(next_attempt_at) FROM payment_notifications " +
                "WHERE sync_state IN ('Pending','Failed','Sending') AND attempts < 100", null);
        try
        {
            if (!cursor.moveToFirst() || cursor.isNull(0)) return -1L;
            // A time already passed is floored to 1000 ms rather than going negative; a row due
            // 15000 ms from now yields 15000.
            return Math.max(1000L, cursor.getLong(0) - System.currentTimeMillis());
        }
        finally { cursor.close(); }
    }

    void deferPending(String error)
    {
        long now = System.currentTimeMillis();
        // SQLite evaluates every SET expression against the row's old values, so the backoff uses
        // attempts from before this increment. A Pending row with 0 attempts waits 15 s, the same
        // as the first Sending then Failed pair through state. Rows already Failed keep their own
        // schedule.
        getWritableDatabase().execSQL("UPDATE payment_notifications SET sync_state='Failed', attempts=attempts+1, " +
                "last_error=?, updated_at=?, next_attempt_at=? + (CASE WHEN attempts = 0 THEN 15 " +
                "WHEN attempts = 1 THEN 30 WHEN attempts = 2 THEN 60 WHEN attempts = 3 THEN 120 " +
                "WHEN attempts = 4 THEN 300 WHEN attempts = 5 THEN 600 ELSE 1800 END) * 1000 " +
                "WHERE sync_state IN ('Pending','Sending') AND attempts < 100",
                new Object[]{safe(error), now, now});
    }

    void retryAllNow()
    {
        // Clears the backoff and error but leaves attempts untouched, so rows already at 100
        // attempts stay out of pending.
        getWritableDatabase().execSQL("UPDATE payment_notifications SET sync_state='Pending', next_attempt_at=0, last_error='' " +
                "WHERE sync_state IN ('Pending','Failed','Sending')");
    }

    int pendingCount()
    {
        // Counts every unsynced row regardless of attempts or backoff, so it can exceed what
        // pending would return.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM payment_notifications WHERE sync_state IN ('Pending','Failed','Sending')", null);
        try { return cursor.moveToFirst() ? cursor.getInt(0) : 0; }
        finally { cursor.close(); }
    }

    private static String safe(String value) { return value == null ? "" : value.trim(); }
}
