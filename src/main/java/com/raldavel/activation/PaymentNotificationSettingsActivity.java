/*
 * Builds, in code and without a layout file, a right-to-left settings screen for payment
 * notification capture, and keeps it in step with the persisted settings in
 * PaymentNotificationStore. The screen shows the device identifier, whether notification access is
 * granted, a background sync switch, a collapsible checklist of apps whose notifications may be
 * read, a manual resync button and today's captured notifications. onCreate builds the views once
 * and keeps references in fields. onResume then refills the access status and the recent list, so
 * returning from the system settings screen shows fresh state. Each checkbox's tag holds its
 * package name, and the save button reads the tags back.
 */
package com.raldavel.activation;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PaymentNotificationSettingsActivity extends Activity {
    /**
     * Shared palette: teal fills buttons, dark is for primary text, muted for hints, and
     * background tints the scroll view.
     */
    private static final int COLOR_TEAL = Color.rgb(25, 145, 154);
    private static final int COLOR_DARK = Color.rgb(24, 65, 78);
    private static final int COLOR_MUTED = Color.rgb(92, 116, 124);
    private static final int COLOR_BACKGROUND = Color.rgb(241, 247, 249);

    /**
     * Assigned in buildContent and rewritten by refreshAccessStatus and by the save button, so it
     * doubles as a status line after saving.
     */
    private TextView accessStatus;
    /**
     * One entry per listed app, filled by addApplicationCheck; the save handler walks this list to
     * rebuild the allowed set.
     */
    private final List<CheckBox> appChecks = new ArrayList<>();
    private LinearLayout allowedAppsContainer;
    private TextView allowedAppsToggle;
    /**
     * Mirrors the container's visibility so the toggle can flip it; only setAllowedAppsExpanded
     * changes it.
     */
    private boolean allowedAppsExpanded;
    /**
     * Rebuilt from scratch on every refreshRecentNotifications call.
     */
    private LinearLayout recentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("إشعارات السداد");
        // The fields used by onResume are assigned here, and onCreate always runs before onResume.
        setContentView(buildContent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume because the user may have granted or revoked listener access
        // in system settings meanwhile.
        refreshAccessStatus();
        refreshRecentNotifications();
    }

    private View buildContent() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(18), dp(18), dp(28));
        // setLayoutDirection exists only from API 17, so older devices fall back to per-view right
        // gravity alone.
        if (Build.VERSION.SDK_INT >= 17) {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; fillViewport lets a short page still
        // stretch to the screen height.
        scrollView.addView(root, new FrameLayout.LayoutParams(-1, -2));

        root.addView(label("إشعارات السداد", 24, COLOR_DARK, Typeface.BOLD));
        TextView intro = label("اختر تطبيقات المحافظ المسموح بقراءة إشعاراتها. لا تُقرأ إشعارات أي تطبيق غير محدد.", 14, COLOR_MUTED, Typeface.NORMAL);
        intro.setPadding(0, dp(5), 0, dp(12));
        root.addView(intro);

        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Shown as "android:" plus the secure ANDROID_ID, or "android:unknown" when the system
        // returns null; it is selectable so it can be copied.
        TextView deviceId = label("معرّف الجهاز لقاعدة البيانات:\nandroid:" + (androidId == null ? "unknown" : androidId), 13, COLOR_DARK, Typeface.BOLD);
        deviceId.setTextIsSelectable(true);
        deviceId.setPadding(dp(12), dp(10), dp(12), dp(10));
        deviceId.setBackground(cardBackground(Color.WHITE));
        root.addView(deviceId, marginBottom(10));

        accessStatus = label("", 14, COLOR_DARK, Typeface.BOLD);
        accessStatus.setPadding(dp(12), dp(12), dp(12), dp(12));
        accessStatus.setBackground(cardBackground(Color.WHITE));
        root.addView(accessStatus, fullWidth());

        Button openAccess = button("فتح صلاحية قراءة الإشعارات");
        openAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the notification listener settings screen first, then the general settings
                // screen if that fails. A toast appears only when both launches throw.
                try {
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                } catch (Exception e) {
                    try {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    } catch (Exception ignored) {
                        Toast.makeText(PaymentNotificationSettingsActivity.this, "تعذّر فتح الإعدادات", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        root.addView(openAccess, marginTop(10));

        CheckBox backgroundSync = new CheckBox(this);
        backgroundSync.setText("تشغيل مزامنة إشعارات السداد في الخلفية");
        backgroundSync.setTextColor(COLOR_DARK);
        backgroundSync.setTextSize(14);
        backgroundSync.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        backgroundSync.setPadding(dp(8), dp(12), dp(8), dp(8));
        // The saved state is applied before the listener is attached, so building the view does
        // not write the setting back.
        backgroundSync.setChecked(PaymentNotificationStore.isBackgroundSyncEnabled(this));
        backgroundSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PaymentNotificationStore.setBackgroundSyncEnabled(PaymentNotificationSettingsActivity.this, isChecked);
            }
        });
        root.addView(backgroundSync, fullWidth());
        TextView backgroundHint = label("عند تفعيله، تحفظ الإشعارات وتُرسل تلقائيًا أثناء عمل خدمة قراءة الإشعارات في الخلفية.", 12, COLOR_MUTED, Typeface.NORMAL);
        backgroundHint.setPadding(dp(12), 0, dp(12), dp(8));
        root.addView(backgroundHint, fullWidth());

        allowedAppsToggle = label("التطبيقات المسموح بها  ▼", 18, COLOR_DARK, Typeface.BOLD);
        allowedAppsToggle.setPadding(dp(8), dp(22), dp(8), dp(12));
        allowedAppsToggle.setBackground(cardBackground(Color.WHITE));
        allowedAppsToggle.setClickable(true);
        allowedAppsToggle.setFocusable(true);
        allowedAppsToggle.setContentDescription("إظهار التطبيقات المسموح بها");
        allowedAppsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllowedAppsExpanded(!allowedAppsExpanded);
            }
        });
        root.addView(allowedAppsToggle, marginTop(18));

        allowedAppsContainer = new LinearLayout(this);
        allowedAppsContainer.setOrientation(LinearLayout.VERTICAL);
        allowedAppsContainer.setPadding(dp(4), dp(4), dp(4), 0);
        root.addView(allowedAppsContainer, fullWidth());

        // The same allowed set drives both which apps are listed and which boxes start checked.
        Set<String> allowed = PaymentNotificationStore.getAllowedPackages(this);
        List<AppEntry> apps = loadApplications(allowed);
        // An empty list gets a hint in place of checkboxes. The save button is still added below
        // it and would then save an empty set.
        if (apps.isEmpty()) {
            TextView empty = label("لم يتم العثور على تطبيقات قابلة للاختيار. أعد فتح الشاشة بعد تثبيت المحفظة أو تحديث التطبيق.", 13, COLOR_MUTED, Typeface.NORMAL);
            empty.setPadding(0, 0, 0, dp(8));
            allowedAppsContainer.addView(empty, fullWidth());
        } else {
            for (AppEntry app : apps) {
                addApplicationCheck(allowedAppsContainer, app, allowed);
            }
        }

        Button saveApps = button("حفظ التطبيقات المحددة");
        saveApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Set<String> selected = new HashSet<>();
                for (CheckBox check : appChecks) {
                    // The tag was set to the package name in addApplicationCheck. Unchecked boxes
                    // are simply left out, so saving replaces the stored set rather than adding to
                    // it.
                    if (check.isChecked()) selected.add(check.getTag().toString());
                }
                PaymentNotificationStore.setAllowedPackages(PaymentNotificationSettingsActivity.this, selected);
                accessStatus.setText("تم حفظ " + selected.size() + " تطبيق/تطبيقات مسموح بها.");
            }
        });
        // The save button lives inside the collapsible container, so it is hidden whenever the
        // list is collapsed.
        allowedAppsContainer.addView(saveApps, marginTop(10));
        // Must run after both allowedAppsToggle and allowedAppsContainer are assigned, because it
        // touches both; the list starts collapsed.
        setAllowedAppsExpanded(false);

        Button sendPending = button("إعادة مزامنة العمليات المعلقة مع قاعدة البيانات");
        sendPending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(PaymentNotificationSettingsActivity.this, "بدأت المزامنة المباشرة", Toast.LENGTH_SHORT).show();
                PaymentNotificationStore store = new PaymentNotificationStore(PaymentNotificationSettingsActivity.this);
                // retryAllNow runs synchronously on the UI thread, and the store is closed even if
                // it throws, before the sync is scheduled.
                try { store.retryAllNow(); } finally { store.close(); }
                DirectDatabasePaymentSync.schedule(PaymentNotificationSettingsActivity.this, new DirectDatabasePaymentSync.Completion() {
                    @Override
                    public void finished(final int success, final String message) {
                        // The completion may arrive off the main thread, so view updates and the
                        // toast are posted back to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                refreshRecentNotifications();
                                // Message choice: a positive success count wins, for example 3
                                // gives a count message. Otherwise an empty message means nothing
                                // was pending, and any other message is shown as is, so message
                                // must not be null.
                                Toast.makeText(PaymentNotificationSettingsActivity.this, success > 0 ? "تمت مزامنة " + success + " عملية" : message.length() == 0 ? "لا توجد عمليات معلقة" : message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });
        root.addView(sendPending, marginTop(10));

        TextView recentTitle = label("إشعارات اليوم", 18, COLOR_DARK, Typeface.BOLD);
        recentTitle.setPadding(0, dp(24), 0, dp(8));
        root.addView(recentTitle);
        recentContainer = new LinearLayout(this);
        recentContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(recentContainer, fullWidth());

        return scrollView;
    }

    /**
     * Gathers launcher-visible apps plus every previously allowed package, keyed by package name,
     * and returns them sorted by label ignoring case.
     */
    private List<AppEntry> loadApplications(Set<String> allowed) {
        PackageManager pm = getPackageManager();
        // LinkedHashMap keys on package name, so an app with several launcher activities yields a
        // single entry.
        Map<String, AppEntry> apps = new LinkedHashMap<>();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolved = pm.queryIntentActivities(launcherIntent, 0);
        for (ResolveInfo info : resolved) {
            if (info.activityInfo == null) continue;
            addApplication(apps, pm, info.activityInfo.applicationInfo, allowed);
        }

        // Keep previously allowed packages listed, even when they are not installed or not visible.
        for (String pkg : allowed) {
            // An installed allowed package goes through the normal filters. A missing one is added
            // directly with a "not installed" suffix, bypassing those filters, so the user can
            // still uncheck it.
            try { addApplication(apps, pm, pm.getApplicationInfo(pkg, 0), allowed); }
            catch (PackageManager.NameNotFoundException ignored) { apps.put(pkg, new AppEntry(pkg + " (غير مثبت)", pkg)); }
        }

        List<AppEntry> list = new ArrayList<>(apps.values());
        Collections.sort(list, new Comparator<AppEntry>() {
            @Override public int compare(AppEntry a, AppEntry b) {
                return a.label.compareToIgnoreCase(b.label);
            }
        });
        return list;
    }

    /**
     * The first entry for a package wins. The screen's own package and system packages are
     * skipped, and the label falls back to the package name when it is null or blank after
     * trimming, for example "  " becomes the package name.
     */
    private void addApplication(Map<String, AppEntry> apps, PackageManager pm, ApplicationInfo app, Set<String> allowed) {
        if (app == null || getPackageName().equals(app.packageName) || isAndroidInternalPackage(app.packageName)) return;
        if (apps.containsKey(app.packageName)) return;
        CharSequence labelText = pm.getApplicationLabel(app);
        String label = labelText == null ? app.packageName : labelText.toString().trim();
        if (label.length() == 0) label = app.packageName;
        apps.put(app.packageName, new AppEntry(label, app.packageName));
    }

    private boolean isAndroidInternalPackage(String packageName) {
        // A null package name is treated as internal so that it is never listed.
        if (packageName == null) return true;
        if (packageName.equals("android")) return true;
        // Exact "android" and these prefixes are hidden from the picker; everything else,
        // including other system apps, is offered.
        if (packageName.startsWith("com.android.")) return true;
        if (packageName.startsWith("com.google.android.permissioncontroller")) return true;
        if (packageName.startsWith("com.samsung.android.app.settings")) return true;
        return false;
    }

    private void addApplicationCheck(LinearLayout parent, AppEntry app, Set<String> allowed) {
        CheckBox check = new CheckBox(this);
        check.setText(app.label + "\n" + app.packageName);
        check.setTextColor(COLOR_DARK);
        check.setTextSize(14);
        check.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        check.setTag(app.packageName);
        // Pre-checks only packages already in the stored allowed set.
        check.setChecked(allowed.contains(app.packageName));
        check.setPadding(dp(8), dp(7), dp(8), dp(7));
        appChecks.add(check);
        parent.addView(check, fullWidth());
    }

    private void setAllowedAppsExpanded(boolean expanded) {
        allowedAppsExpanded = expanded;
        // GONE, not INVISIBLE, so the collapsed list takes no space in the scroll view.
        allowedAppsContainer.setVisibility(expanded ? View.VISIBLE : View.GONE);
        allowedAppsToggle.setText(expanded ? "التطبيقات المسموح بها  ▲" : "التطبيقات المسموح بها  ▼");
        allowedAppsToggle.setContentDescription(expanded ? "إخفاء التطبيقات المسموح بها" : "إظهار التطبيقات المسموح بها");
    }

    private void refreshAccessStatus() {
        boolean enabled = isListenerEnabled();
        accessStatus.setText(enabled ? "صلاحية قراءة الإشعارات: مفعّلة" : "صلاحية قراءة الإشعارات: غير مفعّلة");
        // Green when access is granted and red when it is not.
        accessStatus.setTextColor(enabled ? Color.rgb(31, 130, 75) : Color.rgb(185, 66, 56));
    }

    private boolean isListenerEnabled() {
        // The setting holds enabled listener components as flattened component names. A null value
        // means none are enabled, which is read as not enabled.
        String enabled = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (enabled == null) return false;
        ComponentName component = new ComponentName(this, PaymentNotificationListener.class);
        // Both the full form, for example pkg/pkg.PaymentNotificationListener, and the short form,
        // pkg/.PaymentNotificationListener, are checked with a substring match, because either may
        // appear.
        return enabled.contains(component.flattenToString()) || enabled.contains(component.flattenToShortString());
    }

    private void refreshRecentNotifications() {
        // Clearing first keeps repeated onResume calls from stacking duplicate rows.
        recentContainer.removeAllViews();
        PaymentNotificationStore store = new PaymentNotificationStore(this);
        Cursor cursor = null;
        try {
            int pending = store.pendingCount();
            // Green for zero pending operations and amber for any other count.
            TextView summary = label("العمليات المعلقة: " + pending, 14, pending == 0 ? Color.rgb(31, 130, 75) : Color.rgb(185, 112, 35), Typeface.BOLD);
            summary.setPadding(0, 0, 0, dp(8));
            recentContainer.addView(summary, fullWidth());

            // At most 50 rows. The early return below still reaches the finally block, so the
            // cursor and store are closed.
            cursor = store.recentToday(50);
            if (!cursor.moveToFirst()) {
                TextView none = label("لا توجد إشعارات مقروءة اليوم.", 13, COLOR_MUTED, Typeface.NORMAL);
                recentContainer.addView(none, fullWidth());
                return;
            }
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            do {
                // Column indexes 0 to 11 must match the projection order used by recentToday;
                // reordering that query would mislabel every field here.
                String appLabel = cursor.getString(0);
                String pkg = cursor.getString(1);
                String title = cursor.getString(2);
                String text = cursor.getString(3);
                long postedAt = cursor.getLong(4);
                String sender = cursor.getString(5);
                String amount = cursor.getString(6);
                String reference = cursor.getString(7);
                String operation = cursor.getString(8);
                int status = cursor.getInt(9);
                int confidence = cursor.getInt(10);
                String note = cursor.getString(11);
                // Status 0 is shown as parsed, and any other value as needing review.
                String statusText = status == 0 ? "محلل" : "بحاجة للمراجعة";
                // Reference, operation and title have length() called on them, so those columns
                // must be non-null. An empty reference or title is left out, and an empty
                // operation shows the review text.
                String body = appLabel + " — " + formatter.format(new Date(postedAt)) + "\n"
                        + sender + " " + amount + (reference.length() == 0 ? "" : " — " + reference) + "\n"
                        + (operation.length() == 0 ? "بحاجة للمراجعة" : "العملية: " + operation) + " — الثقة: " + confidence + "%\n"
                        + "الحالة: " + statusText + " / " + note + "\n" + (title.length() == 0 ? "" : title + "\n") + text + "\n" + pkg;
                TextView item = label(body, 13, COLOR_DARK, Typeface.NORMAL);
                item.setPadding(dp(12), dp(10), dp(12), dp(10));
                item.setBackground(cardBackground(Color.WHITE));
                recentContainer.addView(item, marginBottom(8));
            } while (cursor.moveToNext());
        } finally {
            if (cursor != null) cursor.close();
            store.close();
        }
    }

    /**
     * Every label is right-aligned sans-serif at the given sp size, color and style.
     */
    private TextView label(String text, int sp, int color, int style) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(sp);
        textView.setTextColor(color);
        textView.setTypeface(Typeface.create("sans-serif", style));
        textView.setGravity(Gravity.RIGHT);
        return textView;
    }

    private Button button(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(14);
        button.setGravity(Gravity.CENTER);
        // Buttons reuse the rounded card shape, filled teal.
        button.setBackground(cardBackground(COLOR_TEAL));
        return button;
    }

    private GradientDrawable cardBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // A 10dp corner radius, converted to pixels at the current density.
        drawable.setCornerRadius(dp(10));
        return drawable;
    }

    private LinearLayout.LayoutParams fullWidth() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    /**
     * The margin value is in dp and is converted through dp().
     */
    private LinearLayout.LayoutParams marginTop(int dp) {
        LinearLayout.LayoutParams params = fullWidth();
        params.topMargin = dp(dp);
        return params;
    }

    private LinearLayout.LayoutParams marginBottom(int dp) {
        LinearLayout.LayoutParams params = fullWidth();
        params.bottomMargin = dp(dp);
        return params;
    }

    /**
     * Rounds dp times screen density to pixels; for example, 18 at density 2.625 gives 47.25,
     * which rounds to 47.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Label and package pair used for sorting and display; for uninstalled allowed packages the
     * label carries a suffix.
     */
    private static final class AppEntry {
        final String label;
        final String packageName;
        AppEntry(String label, String packageName) { this.label = label; this.packageName = packageName; }
    }
}
