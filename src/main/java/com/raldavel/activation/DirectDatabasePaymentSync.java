/*
 * Pushes queued payment-notification records into the connected business database by calling a
 * stored procedure through reflection on the app's database object. schedule runs one batch on a
 * background thread: it checks the connection, resolves the branch and cashier for this device,
 * sends up to 25 pending records and marks each Synced or Failed in PaymentNotificationStore.
 * After every run, the store's next retry delay decides whether scheduleAfter queues another pass.
 * An optional Completion learns how many records were sent and the last error.
 */
package com.raldavel.activation;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import app.core.AppHelper;

/** Sends stored notification records directly through the app's database client. */
final class DirectDatabasePaymentSync {
    /**
     * One thread runs both batches and delayed retries, so two batches never overlap and store
     * updates from different runs never interleave.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    /**
     * True while a retry is waiting on EXECUTOR. It keeps repeated runs from queuing more than one
     * retry at a time.
     */
    private static final AtomicBoolean RETRY_SCHEDULED = new AtomicBoolean(false);
    private DirectDatabasePaymentSync() {}

    /**
     * Called on the executor thread once per batch. This includes a batch that fails before
     * sending anything, where sent is 0 and lastError holds the reason.
     */
    interface Completion {
        void finished(int sent, String lastError);
    }

    /** Schedules delivery of the pending notification records. */
    static void schedule(final Context context) {
        schedule(context, null);
    }

    static void schedule(final Context context, final Completion completion) {
        // The application context is kept so the queued task does not hold a shorter-lived caller
        // context.
        final Context application = context.getApplicationContext();
        EXECUTOR.execute(new Runnable() { @Override public void run() {
            PaymentNotificationStore store = new PaymentNotificationStore(application);
            Cursor pending = null;
            int sent = 0;
            String lastError = "";
            try {
                Object database = currentDatabase();
                // A missing database or a failed connection check goes to the outer catch, which
                // defers the pending records instead of marking them Failed.
                if (database == null || !checkConnection(database))
                    throw new IllegalStateException("اتصال قاعدة البيانات غير متاح؛ ستبقى العمليات معلقة");
                String device = deviceId(application);
                DeviceBinding binding = currentDeviceBinding(database, device);
                // The device's active binding wins. Only when it lacks a well-formed, non-zero
                // GUID does the cashier fall back to the logged-in user and the branch to the
                // database defaults.
                String cashier = isGuid(binding.cashierGuid) && !isNullGuid(binding.cashierGuid)
                        ? binding.cashierGuid : currentUserGuid();
                String branch = isGuid(binding.branchGuid) && !isNullGuid(binding.branchGuid)
                        ? binding.branchGuid : currentBranchGuid(database, cashier);
                requireGuid(branch, "لم يتم ربط الجهاز " + device + " بفرع. افتح إعدادات إشعارات السداد في النظام المكتبي، ثم أضف الجهاز وحدد الفرع.");
                // An all-zero cashier GUID becomes an empty string, which the SQL turns into NULL.
                // An empty or malformed cashier still stops the batch here.
                if (!isNullGuid(cashier)) requireGuid(cashier, "المستخدم الحالي غير محدد");
                else cashier = "";
                // Each run reads at most 25 pending rows. Column 0 is the row id and column 1 the
                // stored JSON text.
                pending = store.pending(25);
                while (pending.moveToNext()) {
                    long id = pending.getLong(0);
                    // The row is marked Sending before the call, so a crash during the send leaves
                    // it marked Sending.
                    store.state(id, "Sending", "");
                    try {
                        JSONObject item = new JSONObject(pending.getString(1));
                        send(database, application, branch, cashier, item);
                        store.state(id, "Synced", "");
                        sent++;
                    } catch (Exception sendError) {
                        lastError = readable(sendError);
                        store.state(id, "Failed", lastError);
                    }
                }
            } catch (Exception setupError) {
                lastError = readable(setupError);
                store.deferPending(lastError);
            } finally {
                if (pending != null) pending.close();
                long retry = store.nextRetryDelay();
                store.close();
                if (completion != null) completion.finished(sent, lastError);
                if (retry >= 0L) scheduleAfter(application, retry);
            }
        }});
    }

    /** Schedules one retry, clamped to between 15 seconds and 30 minutes. */
    private static void scheduleAfter(final Context context, long delayMilliseconds) {
        // If a retry is already waiting, this call does nothing and its delay is not applied.
        if (!RETRY_SCHEDULED.compareAndSet(false, true)) return;
        // Example: a requested 5000 ms becomes 15000 ms, and two hours becomes 1,800,000 ms.
        final long delay = Math.max(15_000L, Math.min(delayMilliseconds, 30L * 60L * 1000L));
        EXECUTOR.schedule(new Runnable() { @Override public void run() {
            // The flag is cleared before the new batch starts, so that batch can queue the next
            // retry itself.
            RETRY_SCHEDULED.set(false);
            schedule(context);
        }}, delay, TimeUnit.MILLISECONDS);
    }

    private static Object currentDatabase() throws Exception {
        // The app's current database; null means no database.
        return AppHelper.getDatabase();
    }

    private static boolean checkConnection(Object database) throws Exception {
        Object value = database.getClass().getMethod("checkConnect").invoke(database);
        // Anything other than a Boolean true, including null, counts as no connection.
        return value instanceof Boolean && (Boolean) value;
    }

    private static String currentUserGuid() {
        // The logged-in user. Only a value matching the GUID pattern is returned; otherwise the
        // result is empty.
        String value = AppHelper.userGuid;
        return value != null && isGuid(value) ? value : "";
    }

    /**
     * Branch lookup order is the user's BranchGUID, then the user's branchDef option, then the
     * branchDef option stored under the all-zero user GUID. The first two are returned only when
     * they are non-zero GUIDs. The last is returned unchecked and validated by requireGuid in
     * schedule.
     */
    private static String currentBranchGuid(Object database, String userGuid) throws Exception {
        Method valueSql = database.getClass().getMethod("getValueSQL", String.class, String.class, String.class);
        // The per-user queries run only for a GUID-shaped value, which limits the text inserted
        // into the SQL to hex digits and dashes.
        if (isGuid(userGuid)) {
            Object userBranch = valueSql.invoke(database,
                    "SELECT BranchGUID FROM dbo.Users WHERE GUID = '" + userGuid + "'", "BranchGUID", "");
            if (userBranch != null && isGuid(userBranch.toString()) && !isNullGuid(userBranch.toString()))
                return userBranch.toString();
            Object userDefault = valueSql.invoke(database,
                    "SELECT Name FROM dbo.Options WHERE KeyName = 'branchDef' AND UserGUID = '" + userGuid + "'",
                    "Name", "");
            if (userDefault != null && isGuid(userDefault.toString()) && !isNullGuid(userDefault.toString()))
                return userDefault.toString();
        }
        Object globalDefault = valueSql.invoke(database,
                "SELECT Name FROM dbo.Options WHERE KeyName = 'branchDef' AND UserGUID = '00000000-0000-0000-0000-000000000000'",
                "Name", "");
        return globalDefault == null ? "" : globalDefault.toString();
    }

    private static DeviceBinding currentDeviceBinding(Object database, String deviceId) throws Exception {
        Method valueSql = database.getClass().getMethod("getValueSQL", String.class, String.class, String.class);
        // Single quotes are doubled so the device id stays inside the SQL string literal.
        String safeDeviceId = deviceId.replace("'", "''");
        Object branch = valueSql.invoke(database,
                "SELECT BranchGUID FROM dbo.PaymentNotificationDevices WHERE DeviceID = '" + safeDeviceId
                        + "' AND IsActive = 1", "BranchGUID", "");
        Object cashier = valueSql.invoke(database,
                "SELECT CashierGUID FROM dbo.PaymentNotificationDevices WHERE DeviceID = '" + safeDeviceId
                        + "' AND IsActive = 1", "CashierGUID", "");
        // Null query results become empty strings, which fail isGuid and trigger the fallbacks in
        // schedule.
        return new DeviceBinding(branch == null ? "" : branch.toString(), cashier == null ? "" : cashier.toString());
    }

    private static final class DeviceBinding {
        final String branchGuid;
        final String cashierGuid;

        DeviceBinding(String branchGuid, String cashierGuid) {
            this.branchGuid = branchGuid;
            this.cashierGuid = cashierGuid;
        }
    }

    private static void send(Object database, Context context, String branchGuid, String cashierGuid, JSONObject item) throws Exception {
        // The declared variables let the server convert the bound strings. The amount becomes
        // decimal(18,3), and an empty cashier or transaction date becomes NULL through NULLIF.
        String sql = "DECLARE @PaymentNotificationID bigint, @IsDuplicate bit; "
                + "DECLARE @Branch uniqueidentifier, @Cashier uniqueidentifier, "
                + "@PaymentAmount decimal(18,3), @TransferDate datetime, @ReceivedDate datetime; "
                + "SET @Branch=?; SET @Cashier=NULLIF(?,''); SET @PaymentAmount=?; "
                + "SET @TransferDate=NULLIF(?,''); SET @ReceivedDate=?; "
                + "EXEC dbo.proReceivePaymentNotificationDirect "
                + "@DeviceID=?, @BranchGUID=@Branch, @CashierGUID=@Cashier, @WalletCode=?, @WalletName=?, "
                + "@PackageName=?, @Amount=@PaymentAmount, @Currency=?, "
                + "@SenderName=?, @SenderPhone=?, @TransactionNumber=?, @TransactionDate=@TransferDate, "
                + "@NotificationDate=@ReceivedDate, @RawTitle=?, @RawText=?, @RawNotification=?, "
                + "@NotificationHash=?, @Confidence=?, @ParseStatus=?, @PaymentSource=?, "
                + "@AppVersion=?, @AndroidVersion=?, @PaymentNotificationID=@PaymentNotificationID OUTPUT, "
                + "@IsDuplicate=@IsDuplicate OUTPUT";
        Object stmt = database.getClass().getMethod("compileStatement", String.class).invoke(database, sql);
        if (stmt == null) throw new IllegalStateException("تعذر إنشاء أمر حفظ إشعار السداد");
        // The statement is closed in finally whatever happens. A close error is ignored so it
        // cannot replace an exception from binding or executeUpdate.
        try {
            // Bind indexes must follow the order of the ? placeholders in the SQL text, 1 through
            // 22, so adding a parameter means renumbering every bind after it.
            bindString(stmt, 1, branchGuid); bindString(stmt, 2, cashierGuid);
            bindString(stmt, 3, item.optString("amount"));
            bindString(stmt, 4, item.optString("transactionDate"));
            bindString(stmt, 5, item.optString("notificationDate"));
            bindString(stmt, 6, deviceId(context)); bindString(stmt, 7, item.optString("walletCode"));
            bindString(stmt, 8, item.optString("walletName")); bindString(stmt, 9, item.optString("packageName"));
            bindString(stmt, 10, item.optString("currency")); bindString(stmt, 11, item.optString("senderName"));
            bindString(stmt, 12, item.optString("senderPhone")); bindString(stmt, 13, item.optString("transactionNumber"));
            bindString(stmt, 14, item.optString("rawTitle")); bindString(stmt, 15, item.optString("rawText"));
            bindString(stmt, 16, item.optString("rawNotification")); bindString(stmt, 17, item.optString("notificationHash"));
            // A missing parseStatus defaults to 1 and a missing confidence to 0.
            bindInt(stmt, 18, item.optInt("confidence", 0)); bindInt(stmt, 19, item.optInt("parseStatus", 1));
            bindInt(stmt, 20, item.optInt("paymentSource", 0)); bindString(stmt, 21, appVersion(context));
            bindString(stmt, 22, Build.VERSION.RELEASE);
            stmt.getClass().getMethod("executeUpdate").invoke(stmt);
        } finally { try { stmt.getClass().getMethod("close").invoke(stmt); } catch (Exception ignored) {} }
    }

    private static void bindString(Object statement, int index, String value) throws Exception {
        // Null becomes an empty string and every value is cut to 8000 characters before binding.
        statement.getClass().getMethod("bindStr", int.class, String.class).invoke(statement, index, truncate(value, 8000));
    }

    private static void bindInt(Object statement, int index, int value) throws Exception {
        statement.getClass().getMethod("bindInt", int.class, int.class).invoke(statement, index, value);
    }

    private static String deviceId(Context context) {
        String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID gives android:unknown.
        return "android:" + (value == null ? "unknown" : value);
    }

    private static String appVersion(Context context) {
        // versionName can be null, and bindString turns that into an empty string.
        try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
        catch (Exception ex) { return ""; }
    }

    private static void requireGuid(String value, String message) {
        if (!isGuid(value) || isNullGuid(value)) throw new IllegalStateException(message);
    }

    private static boolean isGuid(String value) {
        // Accepts only the bare 8-4-4-4-12 hex form, in any letter case, with no braces or spaces.
        return value != null && value.matches("(?i)^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
    }

    private static boolean isNullGuid(String value) {
        return "00000000-0000-0000-0000-000000000000".equalsIgnoreCase(value);
    }

    private static String truncate(String value, int maxLength) {
        String text = value == null ? "" : value;
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    /**
     * Reflective invoke wraps errors in InvocationTargetException, so the message is taken from
     * the deepest cause. When that cause has no message, its simple class name is used.
     */
    private static String readable(Exception error) {
        Throwable root = error;
        while (root.getCause() != null) root = root.getCause();
        String message = root.getMessage();
        return message == null || message.length() == 0 ? root.getClass().getSimpleName() : message;
    }
}
