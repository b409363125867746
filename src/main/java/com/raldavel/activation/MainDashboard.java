/*
 * Turns an activity's home screen into a financial dashboard, and shows a timed loading splash
 * before it. install looks up the home containers by resource name. The Controller clears one of
 * them and builds metric cards, a bar chart and a side drawer, and moves the existing menu into
 * that drawer. It then loads totals on a worker thread through reflection on the app database and
 * posts them back to the UI thread. installLoadingSplash keeps one SplashController per activity
 * in a weak map; it hides the main content, advances a progress bar on a 180 ms timer and reveals
 * the content once a minimum time has passed.
 */
package com.raldavel.activation;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.core.AppHelper;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Replaces the home layout with a dashboard.
 * The original arb_db_* menu is moved into a hidden side drawer and opened by imageMenu.
 */
public final class MainDashboard {

    /**
     * Minimum gap between non-forced refreshes in refreshData; e.g. after a refresh at 0 s, one
     * requested at 10 s is skipped and one at 31 s runs.
     */
    private static final long REFRESH_INTERVAL_MILLIS = 30_000L;
    /**
     * Shared palette for the dashboard, drawer and splash; Color.rgb packs fully opaque ARGB ints.
     */
    private static final int COLOR_TEAL = Color.rgb(25, 145, 154);
    private static final int COLOR_DARK_TEAL = Color.rgb(22, 112, 123);
    private static final int COLOR_LIGHT_TEAL = Color.rgb(226, 243, 245);
    private static final int COLOR_BACKGROUND = Color.rgb(241, 247, 249);
    private static final int COLOR_WHITE = Color.WHITE;
    private static final int COLOR_TEXT = Color.rgb(24, 65, 78);
    private static final int COLOR_MUTED = Color.rgb(92, 116, 124);
    private static final int COLOR_BORDER = Color.rgb(207, 225, 229);

    /**
     * Titles of the five metric cards. Index i here must line up with CHART_TITLES[i],
     * METRIC_COLORS[i] and position i of DashboardValues.toArray (sales, purchases, receipts,
     * payments, cash); showValues and the chart depend on that parallel order.
     */
    private static final String[] METRIC_TITLES = {
            "إجمالي المبيعات",
            "إجمالي المشتريات",
            "سندات القبض",
            "سندات الصرف",
            "إجمالي الصندوق"
    };

    /**
     * Shorter labels drawn under each chart bar, in the same index order as METRIC_TITLES.
     */
    private static final String[] CHART_TITLES = {
            "المبيعات",
            "المشتريات",
            "القبض",
            "الصرف",
            "الصندوق"
    };

    /**
     * Accent color per metric, used for the card stripe, the value text and the chart bar;
     * showValues and onDraw swap it for red when the value is negative.
     */
    private static final int[] METRIC_COLORS = {
            Color.rgb(24, 145, 154),
            Color.rgb(46, 117, 182),
            Color.rgb(51, 153, 102),
            Color.rgb(232, 139, 55),
            Color.rgb(201, 158, 62)
    };

    /**
     * Private constructor: the class only offers static entry points and nested types.
     */
    private MainDashboard() {
    }

    /**
     * Returns null when the activity is null or finishing, or when the layout lacks a ViewGroup
     * with id layout_parts_view or a LinearLayout with id layout_parts. Otherwise it builds a new
     * Controller, which empties the first container and moves the second into its drawer, so each
     * call rebuilds the screen; update is the lighter repeat pass.
     */
    public static Controller install(Activity activity, Typeface cairoTypeface) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        // Ids are resolved by name at runtime; getIdentifier gives 0 for unknown names, which is
        // mapped to null rather than passed to findViewById.
        int mainId = resourceId(activity, "layout_parts_view");
        int legacyId = resourceId(activity, "layout_parts");
        View mainView = mainId == 0 ? null : activity.findViewById(mainId);
        View legacyView = legacyId == 0 ? null : activity.findViewById(legacyId);
        if (!(mainView instanceof ViewGroup) || !(legacyView instanceof LinearLayout)) {
            return null;
        }

        // Falls back to the platform sans-serif face so every later Typeface.create call has a
        // non-null base.
        Typeface typeface = cairoTypeface == null
                ? Typeface.create("sans-serif", Typeface.NORMAL)
                : cairoTypeface;
        return new Controller(
                activity,
                typeface,
                (ViewGroup) mainView,
                (LinearLayout) legacyView);
    }

    /**
     * Looks up an id resource by name in the activity's package; 0 means no such id. Every view
     * lookup in this class goes through it, so a renamed layout id disables the matching feature
     * without an error.
     */
    private static int resourceId(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /**
     * The splash stays up at least this long, measured from SplashController.install.
     */
    private static final long SPLASH_MINIMUM_VISIBLE_MILLIS = 1900L;
    /**
     * One splash per activity. Weak keys let a finished activity and its controller be collected
     * even if removeLoadingSplash never runs; every access is synchronized on the map itself.
     */
    private static final WeakHashMap<Activity, SplashController> SPLASH_CONTROLLERS = new WeakHashMap<>();

    /**
     * Shows the loading splash inside the view with id layoutSplash. A repeated call for the same
     * activity only restarts the tick through update and does not build a second overlay. A
     * missing or non-ViewGroup splash view makes the call a no-op.
     */
    public static void installLoadingSplash(Activity activity, Typeface cairoTypeface) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        synchronized (SPLASH_CONTROLLERS) {
            SplashController controller = SPLASH_CONTROLLERS.get(activity);
            if (controller != null) {
                controller.update();
                return;
            }

            int splashId = resourceId(activity, "layoutSplash");
            View splashView = splashId == 0 ? null : activity.findViewById(splashId);
            if (!(splashView instanceof ViewGroup)) {
                return;
            }

            Typeface typeface = cairoTypeface == null
                    ? Typeface.create("sans-serif", Typeface.NORMAL)
                    : cairoTypeface;
            // Registered before install runs, so any later call for this activity takes the update
            // path instead of building again.
            controller = new SplashController(activity, (ViewGroup) splashView, typeface);
            SPLASH_CONTROLLERS.put(activity, controller);
            controller.install();
        }
    }

    /**
     * Unregisters the activity's splash and stops its timer. The splash root's detach listener
     * also calls it. Null and unknown activities are ignored.
     */
    static void removeLoadingSplash(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (SPLASH_CONTROLLERS) {
            SplashController controller = SPLASH_CONTROLLERS.remove(activity);
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    /**
     * Owns one activity's splash overlay and its progress timer. All timed work runs on the main
     * looper; destroyed stops further ticks, and revealed makes update a no-op once the content is
     * shown.
     */
    private static final class SplashController {

        private final Activity activity;
        private final ViewGroup splashContainer;
        private final Typeface cairoTypeface;
        /**
         * Bound to the main looper, so the progress tick and the reveal run on the UI thread
         * whichever thread calls update.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        /**
         * Repeating tick: picks a step from the elapsed time, forces the splash visible again and
         * reposts itself after 180 ms until the minimum time is reached. Example: at 500 ms
         * elapsed it shows 30%; ticks fall near 0, 180, … 1800, 1980 ms, so the tick near 1980 ms
         * shows 100% and schedules the reveal.
         */
        private final Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (destroyed || activity.isFinishing()) {
                    return;
                }

                // Clamped at 0 so a wall clock moved backwards after startedAt cannot give a
                // negative elapsed time.
                long elapsed = Math.max(0L, System.currentTimeMillis() - startedAt);
                // Once the minimum is reached the tick returns without reposting, which ends the
                // loop.
                if (elapsed >= SPLASH_MINIMUM_VISIBLE_MILLIS) {
                    setProgress(100, "اكتمل تحميل بيانات التطبيق");
                    revealMainContent();
                    return;
                }

                if (elapsed < 400L) {
                    setProgress(12, "جاري بدء التطبيق...");
                } else if (elapsed < 1_200L) {
                    setProgress(30, "جاري تهيئة قاعدة البيانات...");
                } else if (elapsed < 2_600L) {
                    setProgress(52, "جاري تحميل الحسابات والحركات...");
                } else if (elapsed < 4_800L) {
                    setProgress(72, "جاري تجهيز القوائم والبيانات...");
                } else {
                    setProgress(92, "جاري فتح الواجهة الرئيسية...");
                }

                // Reapplied on every tick, so if anything shows the main content early, the next
                // tick hides it again until the reveal.
                keepSplashVisible();
                handler.postDelayed(this, 180L);
            }
        };

        /**
         * Looked up by name in install and left null when the layout lacks those ids; every use
         * checks for null.
         */
        private View outerSplash;
        private View mainContent;
        private TextView progressText;
        private ProgressBar progressBar;
        /**
         * Wall-clock time taken at the end of install; the tick measures elapsed time from it.
         */
        private long startedAt;
        private boolean revealed;
        private boolean destroyed;

        SplashController(Activity activity, ViewGroup splashContainer, Typeface cairoTypeface) {
            this.activity = activity;
            this.splashContainer = splashContainer;
            this.cairoTypeface = cairoTypeface;
        }

        /**
         * Builds the overlay in three steps. It hides the splash container's existing children. It
         * adds a full-size FrameLayout holding the optional logo at the top and a progress card at
         * the bottom. Then it starts the clock and the first tick. It runs once per controller,
         * right after installLoadingSplash registers it.
         */
        void install() {
            int outerId = resourceId(activity, "linearLayoutSplash");
            outerSplash = outerId == 0 ? null : activity.findViewById(outerId);
            int mainId = resourceId(activity, "linearLayoutMain");
            mainContent = mainId == 0 ? null : activity.findViewById(mainId);

            splashContainer.setBackgroundColor(COLOR_BACKGROUND);
            // Existing children are set GONE, not removed, so they stay in the container
            // underneath the new overlay.
            for (int index = 0; index < splashContainer.getChildCount(); index++) {
                splashContainer.getChildAt(index).setVisibility(View.GONE);
            }

            FrameLayout splashRoot = new FrameLayout(activity);
            splashRoot.setBackgroundColor(COLOR_BACKGROUND);
            // When the overlay leaves the window, the splash is unregistered and its timer
            // cancelled, so no tick keeps running against a detached view.
            splashRoot.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    removeLoadingSplash(activity);
                }
            });
            splashContainer.addView(splashRoot, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            Bitmap logoBitmap = loadSplashLogo(activity);
            if (logoBitmap != null) {
                ImageView logo = new ImageView(activity);
                logo.setImageBitmap(logoBitmap);
                logo.setAdjustViewBounds(true);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                logo.setContentDescription("شعار المحاسب المعتمد");
                // Logo width is the screen width less 58 dp, capped at 340 dp, and the height
                // keeps an 864:1012 ratio. Example at density 3 on a 1080 px screen: 1080 − 174 =
                // 906 px against a 1020 px cap gives 906 px wide and round(906 × 864 / 1012) = 774
                // px high.
                int logoWidth = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 58), dp(activity, 340));
                int logoHeight = Math.round((float) logoWidth * 864f / 1012f);
                FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(
                        logoWidth, logoHeight, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                logoParams.topMargin = dp(activity, 58);
                splashRoot.addView(logo, logoParams);
            }

            LinearLayout progressCard = new LinearLayout(activity);
            progressCard.setOrientation(LinearLayout.VERTICAL);
            progressCard.setPadding(dp(activity, 24), dp(activity, 17), dp(activity, 24), dp(activity, 18));
            progressCard.setBackground(roundedBackground(COLOR_WHITE, dp(activity, 18), 1, COLOR_BORDER));
            // Elevation exists only from API 21; older devices get a flat card.
            if (Build.VERSION.SDK_INT >= 21) {
                progressCard.setElevation(dp(activity, 6));
            }

            progressText = new TextView(activity);
            progressText.setTextColor(COLOR_TEXT);
            progressText.setTextSize(14);
            progressText.setTypeface(Typeface.create(cairoTypeface, Typeface.NORMAL));
            progressText.setGravity(Gravity.CENTER);
            progressCard.addView(progressText, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Horizontal determinate bar with range 0..100, matching the percentages passed to
            // setProgress.
            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            // Tint lists also need API 21; below that the bar keeps the theme's colors.
            if (Build.VERSION.SDK_INT >= 21) {
                progressBar.setProgressTintList(ColorStateList.valueOf(COLOR_TEAL));
                progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(COLOR_LIGHT_TEAL));
            }
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 8));
            barParams.topMargin = dp(activity, 11);
            progressCard.addView(progressBar, barParams);

            FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            cardParams.setMargins(dp(activity, 26), 0, dp(activity, 26), dp(activity, 46));
            splashRoot.addView(progressCard, cardParams);

            // Timing starts only after the views are built, so building them does not count toward
            // the minimum visible time; update then posts the first tick at once.
            startedAt = System.currentTimeMillis();
            keepSplashVisible();
            update();
        }

        /**
         * Restarts the tick now. Removing pending callbacks first keeps at most one
         * progressUpdater queued, so repeated installLoadingSplash calls do not multiply the 180
         * ms loop. Does nothing after destroy or after the reveal.
         */
        void update() {
            if (destroyed || revealed) {
                return;
            }
            handler.removeCallbacks(progressUpdater);
            handler.post(progressUpdater);
        }

        /**
         * Stops the loop. The destroyed flag also cancels a reveal that is already posted, because
         * its runnable checks the flag.
         */
        void destroy() {
            destroyed = true;
            handler.removeCallbacks(progressUpdater);
        }

        /**
         * Writes the percentage to the bar, and writes the message with two spaces and the value
         * plus a percent sign to the text; e.g. value 52 ends the text with "  52%".
         */
        private void setProgress(int value, String message) {
            if (progressBar != null) {
                progressBar.setProgress(value);
            }
            if (progressText != null) {
                progressText.setText(message + "  " + value + "%");
            }
        }

        /**
         * Shows the splash layout and takes the main content out of layout with GONE; both views
         * are optional.
         */
        private void keepSplashVisible() {
            if (outerSplash != null) {
                outerSplash.setVisibility(View.VISIBLE);
            }
            if (mainContent != null) {
                mainContent.setVisibility(View.GONE);
            }
        }

        /**
         * Marks the splash as done at once, so update stops reposting. The views are swapped only
         * 140 ms later, which leaves the 100% state on screen for that time. The guard makes a
         * second call a no-op.
         */
        private void revealMainContent() {
            if (revealed) {
                return;
            }
            revealed = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (destroyed || activity.isFinishing()) {
                        return;
                    }
                    if (mainContent != null) {
                        mainContent.setVisibility(View.VISIBLE);
                    }
                    if (outerSplash != null) {
                        outerSplash.setVisibility(View.GONE);
                    }
                }
            }, 140L);
        }
    }

    /**
     * Decodes the splash logo from the app assets. Any failure to open or decode yields null, and
     * decodeStream can itself return null; install then skips the logo. The stream is closed in
     * finally, and errors from close are ignored.
     */
    private static Bitmap loadSplashLogo(Activity activity) {
        InputStream input = null;
        try {
            input = activity.getAssets().open("images/Raldavel2.png");
            return BitmapFactory.decodeStream(input);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel; e.g. at density 2.75, 58 dp → 159.5 →
     * 160 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Solid fill with a corner radius in pixels. The stroke is added only when strokeWidth is
     * positive; callers pass 1, a raw one-pixel width rather than a dp value.
     */
    private static GradientDrawable roundedBackground(int color, float radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    /**
     * Removes the view from its current parent so it can be added elsewhere, since addView throws
     * IllegalStateException for a view that already has a parent. Does nothing when the view is
     * detached.
     */
    private static void detachFromParent(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * Owns the dashboard built over the home container and the drawer that holds the moved menu.
     * View work runs on the UI thread; only refreshData uses a worker thread, which reads
     * destroyed and dataLoading, so those two are volatile. update reapplies the bindings and may
     * refresh; destroy only sets flags.
     */
    static final class Controller {

        private final Activity activity;

        private final Typeface cairoTypeface;
        private final LinearLayout legacyMenu;
        private final FrameLayout workspace;
        private final View drawerScrim;
        private final LinearLayout drawer;
        /**
         * One value TextView per metric. createMetricCard fills it in index order and showValues
         * reads it in the same order.
         */
        private final TextView[] metricValues = new TextView[METRIC_TITLES.length];
        /**
         * Keyed by each section's title view, so a later styleSideMenu pass reuses the stored
         * state instead of reading the title text that applyTitle has already prefixed. Weak keys
         * let removed views be collected.
         */
        private final WeakHashMap<TextView, SectionState> sectionStates = new WeakHashMap<>();
        /**
         * Buttons already styled; styleMenuButton skips them so repeated update passes do not redo
         * their layout params and backgrounds.
         */
        private final WeakHashMap<View, Boolean> styledButtons = new WeakHashMap<>();

        private DashboardChartView chartView;
        private TextView lastUpdatedText;
        /**
         * Changed only by toggleDrawer and closeDrawer, and always matches the drawer's
         * visibility.
         */
        private boolean drawerOpen;
        private volatile boolean destroyed;
        private volatile boolean dataLoading;
        /**
         * Start time of the last load; refreshData compares against it for the 30 s throttle.
         */
        private long lastRefreshAttempt;
        /**
         * Header views added by the bind methods, kept so later passes reuse them while they are
         * still attached.
         */
        private View settingsButtonContainer;
        private View paymentNotificationsButtonContainer;


        /**
         * Builds the screen in order. It moves the menu out, replaces the container's content with
         * one FrameLayout, and stacks the dashboard scroll, the scrim and the drawer in it. Then
         * it binds the header buttons and starts a forced data load. The order of the addView
         * calls sets the z-order: the drawer draws above the scrim, and the scrim above the
         * dashboard.
         */
        Controller(Activity activity, Typeface cairoTypeface, ViewGroup oldContainer, LinearLayout legacyMenu) {
            this.activity = activity;
            this.cairoTypeface = cairoTypeface;
            this.legacyMenu = legacyMenu;

            // Detach the legacy menu before clearing the old container.
            MainDashboard.detachFromParent(legacyMenu);
            oldContainer.removeAllViews();
            workspace = new FrameLayout(activity);
            workspace.setBackgroundColor(COLOR_BACKGROUND);
            oldContainer.addView(workspace, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            ScrollView dashboardScroll = new ScrollView(activity);
            dashboardScroll.setFillViewport(true);
            dashboardScroll.setBackgroundColor(COLOR_BACKGROUND);
            dashboardScroll.addView(createDashboardContent(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            workspace.addView(dashboardScroll, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            drawerScrim = new View(activity);
            // Semi-transparent black laid over the dashboard while the drawer is open; tapping it
            // closes the drawer.
            drawerScrim.setBackgroundColor(0x72000000);
            drawerScrim.setVisibility(View.GONE);
            drawerScrim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDrawer();
                }
            });
            workspace.addView(drawerScrim, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            drawer = createDrawer();
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            // Drawer width is 86% of the screen width, capped at 390 dp. Example at density 3 on
            // 1080 px: the cap is 1170 px and 1080 × 0.86 = 928.8 → 929 px, so the drawer is 929
            // px. Gravity.RIGHT pins it to the right edge.
            int drawerWidth = Math.min(dp(390), Math.round(screenWidth * 0.86f));
            FrameLayout.LayoutParams drawerParams = new FrameLayout.LayoutParams(
                    drawerWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
            drawer.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= 21) {
                drawer.setElevation(dp(18));
            }
            workspace.addView(drawer, drawerParams);

            styleSideMenu();
            bindMenuButton();
            bindSettingsButton();
            bindPaymentNotificationsButton();
            DirectDatabasePaymentSync.schedule(activity);
            // force=true skips the 30 s throttle; dataLoading is still false here, so the first
            // load always starts.
            refreshData(true);
        }

        /**
         * True only for the activity this controller was built for, and only until destroy; lets a
         * caller tell whether an existing controller still applies.
         */
        boolean isFor(Activity candidate) {
            return !destroyed && activity == candidate;
        }

        /**
         * Repeat pass. It restyles the menu (only sections and buttons not seen before get full
         * setup) and re-binds the header buttons. It reloads data only if 30 s have passed since
         * the last attempt. It is skipped once destroyed or while the activity is finishing.
         */
        void update() {
            if (destroyed || activity.isFinishing()) {
                return;
            }
            styleSideMenu();
            bindMenuButton();
            bindSettingsButton();
            bindPaymentNotificationsButton();
            DirectDatabasePaymentSync.schedule(activity);
            refreshData(false);
        }


        /**
         * Only sets flags; a loader still running drops its result when it sees destroyed, and the
         * views stay in place.
         */
        void destroy() {
            destroyed = true;
            dataLoading = false;
        }

        /**
         * Builds the scrollable page: heading, subtitle, a horizontal strip of metric cards, the
         * chart card and a status line. It assigns chartView and lastUpdatedText, which showValues
         * and refreshData use later, so it must run before the first refreshData.
         */
        private LinearLayout createDashboardContent() {
            LinearLayout page = new LinearLayout(activity);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setGravity(Gravity.RIGHT);
            page.setPadding(dp(22), dp(18), dp(22), dp(24));
            // RTL layout direction is set from API 17, so the cards are laid out from the right;
            // older devices keep the default direction with right gravity.
            if (Build.VERSION.SDK_INT >= 17) {
                page.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }

            TextView title = textView("لوحة المؤشرات المالية", 25, COLOR_TEXT, Typeface.BOLD);
            title.setGravity(Gravity.RIGHT);
            // marginParams takes width and height as raw LayoutParams values (-1 is MATCH_PARENT,
            // -2 is WRAP_CONTENT) and converts only the margins from dp.
            page.addView(title, marginParams(-1, -2, 0, 0, 0, 2));

            TextView subtitle = textView("ملخص مباشر لإجمالي حركة المبيعات والمشتريات والسندات والصندوق", 13, COLOR_MUTED, Typeface.NORMAL);
            subtitle.setGravity(Gravity.RIGHT);
            page.addView(subtitle, marginParams(-1, -2, 0, 0, 0, 14));

            HorizontalScrollView metricsScroll = new HorizontalScrollView(activity);
            metricsScroll.setHorizontalScrollBarEnabled(false);
            metricsScroll.setFillViewport(true);
            LinearLayout metrics = new LinearLayout(activity);
            metrics.setOrientation(LinearLayout.HORIZONTAL);
            metrics.setGravity(Gravity.CENTER);
            metrics.setPadding(0, dp(2), 0, dp(8));
            if (Build.VERSION.SDK_INT >= 17) {
                metrics.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            metricsScroll.addView(metrics, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Card width is 180 dp on screens at least 900 dp wide and 158 dp otherwise. Example:
            // 1080 px at density 3 is 360 dp, so cards are 158 dp = 474 px. The result is already
            // in pixels, and marginParams passes width and height through unchanged.
            int cardWidth = dp((int) (activity.getResources().getDisplayMetrics().widthPixels
                    / activity.getResources().getDisplayMetrics().density >= 900 ? 180 : 158));
            // Creates the cards in METRIC_TITLES order, which also fills metricValues in that
            // order.
            for (int i = 0; i < METRIC_TITLES.length; i++) {
                metrics.addView(createMetricCard(i), marginParams(cardWidth, dp(108), 5, 0, 5, 0));
            }
            page.addView(metricsScroll, marginParams(-1, -2, 0, 0, 0, 14));

            LinearLayout chartCard = new LinearLayout(activity);
            chartCard.setOrientation(LinearLayout.VERTICAL);
            chartCard.setPadding(dp(18), dp(16), dp(18), dp(12));
            chartCard.setBackground(roundedBackground(COLOR_WHITE, dp(16), 1, COLOR_BORDER));
            if (Build.VERSION.SDK_INT >= 21) {
                chartCard.setElevation(dp(3));
            }

            TextView chartTitle = textView("الرسم البياني للإجماليات", 18, COLOR_TEXT, Typeface.BOLD);
            chartTitle.setGravity(Gravity.RIGHT);
            chartCard.addView(chartTitle, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView chartHint = textView("القيم الحالية المسجلة في قاعدة البيانات", 12, COLOR_MUTED, Typeface.NORMAL);
            chartHint.setGravity(Gravity.RIGHT);
            chartCard.addView(chartHint, marginParams(-1, -2, 0, 0, 0, 6));

            // The chart shows all zeros until showValues supplies data.
            chartView = new DashboardChartView(activity, cairoTypeface);
            chartCard.addView(chartView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(248)));
            page.addView(chartCard, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


            // Status line; refreshData and showValues later replace its text with the waiting
            // message or the updated message.
            lastUpdatedText = textView("جارٍ تحميل البيانات...", 11, COLOR_MUTED, Typeface.NORMAL);
            lastUpdatedText.setGravity(Gravity.RIGHT);
            page.addView(lastUpdatedText, marginParams(-1, -2, 0, 8, 0, 0));

            return page;
        }

        /**
         * Builds one card: a colored stripe, the title and a value text that starts at "0.00". The
         * value view is stored at the same index for showValues.
         */
        private View createMetricCard(int index) {
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            card.setPadding(dp(14), dp(11), dp(14), dp(10));
            card.setBackground(roundedBackground(COLOR_WHITE, dp(14), 1, COLOR_BORDER));
            if (Build.VERSION.SDK_INT >= 21) {
                card.setElevation(dp(2));
            }

            View accent = new View(activity);
            accent.setBackgroundColor(METRIC_COLORS[index]);
            card.addView(accent, new LinearLayout.LayoutParams(dp(42), dp(4)));

            TextView title = textView(METRIC_TITLES[index], 12, COLOR_MUTED, Typeface.BOLD);
            title.setGravity(Gravity.RIGHT);
            title.setMaxLines(1);
            card.addView(title, marginParams(-1, -2, 0, 8, 0, 1));

            TextView value = textView("0.00", 20, METRIC_COLORS[index], Typeface.BOLD);
            value.setGravity(Gravity.RIGHT);
            value.setMaxLines(1);
            metricValues[index] = value;
            card.addView(value, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return card;
        }

        /**
         * Builds the drawer panel. A teal header with title, hint and close control sits above a
         * ScrollView that takes the remaining height (height 0, weight 1) and holds legacyMenu.
         * legacyMenu must already be detached from its old parent, which the constructor does
         * first.
         */
        private LinearLayout createDrawer() {
            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setBackgroundColor(COLOR_WHITE);
            if (Build.VERSION.SDK_INT >= 17) {
                panel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }

            LinearLayout header = new LinearLayout(activity);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(dp(18), dp(15), dp(16), dp(15));
            header.setBackgroundColor(COLOR_DARK_TEAL);

            LinearLayout headerText = new LinearLayout(activity);
            headerText.setOrientation(LinearLayout.VERTICAL);
            TextView drawerTitle = textView("القائمة الرئيسية", 20, COLOR_WHITE, Typeface.BOLD);
            drawerTitle.setGravity(Gravity.RIGHT);
            headerText.addView(drawerTitle);
            TextView drawerHint = textView("العناوين الرئيسية والوظائف الفرعية", 11, Color.rgb(216, 238, 241), Typeface.NORMAL);
            drawerHint.setGravity(Gravity.RIGHT);
            headerText.addView(drawerHint);
            header.addView(headerText, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView close = textView("×", 30, COLOR_WHITE, Typeface.NORMAL);
            close.setGravity(Gravity.CENTER);
            close.setContentDescription("إغلاق القائمة");
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDrawer();
                }
            });
            header.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
            panel.addView(header, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.setBackgroundColor(COLOR_WHITE);
            // The moved menu is forced vertical, with top gravity and a white background, so its
            // sections stack as a list inside the drawer.
            legacyMenu.setOrientation(LinearLayout.VERTICAL);
            legacyMenu.setGravity(Gravity.TOP);
            legacyMenu.setPadding(dp(8), dp(8), dp(8), dp(16));
            legacyMenu.setBackgroundColor(COLOR_WHITE);
            scroll.addView(legacyMenu, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            panel.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            return panel;
        }

        /**
         * Turns the imageMenu view into the drawer toggle and, when it is an ImageView, swaps its
         * image for the drawn three-line icon. This runs on every update; setOnClickListener
         * replaces any earlier listener, so one tap still toggles only once.
         */
        private void bindMenuButton() {
            int id = resourceId(activity, "imageMenu");
            View menuButton = id == 0 ? null : activity.findViewById(id);
            if (menuButton == null) {
                return;
            }
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setContentDescription("فتح القائمة الرئيسية");
            if (menuButton instanceof ImageView) {
                ((ImageView) menuButton).setImageDrawable(new HamburgerDrawable(COLOR_WHITE));
            }
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDrawer();
                }
            });
        }

        /**
         * Adds a settings entry to the header row that holds imageMenu, taken as the LinearLayout
         * two levels up from it; any other view structure is skipped. If an earlier entry is still
         * attached, it is only made visible again, so repeated passes add at most one while it
         * stays in the tree.
         */
        private void bindSettingsButton() {
            if (settingsButtonContainer != null && settingsButtonContainer.getParent() != null) {
                settingsButtonContainer.setVisibility(View.VISIBLE);
                return;
            }
            int menuId = resourceId(activity, "imageMenu");
            View menuButton = menuId == 0 ? null : activity.findViewById(menuId);
            if (menuButton == null || !(menuButton.getParent() instanceof ViewGroup)
                    || !(((ViewGroup) menuButton.getParent()).getParent() instanceof LinearLayout)) {
                return;
            }
            ViewGroup menuSlot = (ViewGroup) menuButton.getParent();
            LinearLayout header = (LinearLayout) menuSlot.getParent();

            LinearLayout settingsSlot = new LinearLayout(activity);
            settingsSlot.setGravity(Gravity.CENTER);
            settingsSlot.setPadding(dp(7), dp(5), dp(7), dp(5));
            settingsSlot.setContentDescription("الإعدادات");

            ImageView settingsIcon = new ImageView(activity);
            settingsIcon.setContentDescription("فتح الإعدادات");
            settingsIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int settingsResourceId = activity.getResources().getIdentifier(
                    "setting", "drawable", activity.getPackageName());
            if (settingsResourceId != 0) {
                settingsIcon.setImageResource(settingsResourceId);
            }
            settingsSlot.addView(settingsIcon, new LinearLayout.LayoutParams(dp(24), dp(24)));
            // the icon's art is a placeholder: its word under it
            settingsSlot.setOrientation(LinearLayout.VERTICAL);
            settingsSlot.addView(textView(activity.getString(com.Q_Link.smartpos.R.string.acc_setting), 10, COLOR_TEAL, Typeface.NORMAL));
            // A tap opens the activity's own menu through openApplicationMenu, anchored on this
            // slot.
            settingsSlot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openApplicationMenu(v);
                }
            });

            // Appended at the end of the header, after its existing children, 59 dp wide and as
            // tall as the header.
            header.addView(settingsSlot, new LinearLayout.LayoutParams(dp(59), LinearLayout.LayoutParams.MATCH_PARENT));
            settingsButtonContainer = settingsSlot;
        }

        /**
         * Adds a labelled badge to the same header; tapping it starts
         * PaymentNotificationSettingsActivity. It uses the same reuse and structure checks as
         * bindSettingsButton. Since it runs after that method, on the first pass the badge lands
         * after the settings slot.
         */
        private void bindPaymentNotificationsButton() {
            if (paymentNotificationsButtonContainer != null && paymentNotificationsButtonContainer.getParent() != null) {
                paymentNotificationsButtonContainer.setVisibility(View.VISIBLE);
                return;
            }
            int menuId = resourceId(activity, "imageMenu");
            View menuButton = menuId == 0 ? null : activity.findViewById(menuId);
            if (menuButton == null || !(menuButton.getParent() instanceof ViewGroup)
                    || !(((ViewGroup) menuButton.getParent()).getParent() instanceof LinearLayout)) {
                return;
            }
            ViewGroup menuSlot = (ViewGroup) menuButton.getParent();
            LinearLayout header = (LinearLayout) menuSlot.getParent();
            TextView badge = textView("سداد", 11, COLOR_WHITE, Typeface.BOLD);
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(dp(5), dp(5), dp(5), dp(5));
            badge.setContentDescription("إعدادات إشعارات السداد");
            badge.setBackground(roundedBackground(COLOR_TEAL, dp(16), 1, Color.rgb(131, 211, 216)));
            badge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(activity, PaymentNotificationSettingsActivity.class));
                }
            });
            header.addView(badge, new LinearLayout.LayoutParams(dp(59), dp(42)));
            paymentNotificationsButtonContainer = badge;
        }


        /**
         * Calls a public showMenu(View) on the activity by reflection. getMethod finds only public
         * methods, including inherited ones. If the method is absent or throws, the exception is
         * swallowed and the tap does nothing.
         */
        private void openApplicationMenu(View anchor) {
            try {
                Method showMenu = activity.getClass().getMethod("showMenu", android.view.View.class);
                showMenu.setAccessible(true);
                showMenu.invoke(activity, anchor);
            } catch (Exception ignored) {
            }
        }

        /**
         * Opening shows the scrim and the drawer together; closing goes through closeDrawer, so
         * both paths keep drawerOpen and the two views in step.
         */
        private void toggleDrawer() {
            if (drawerOpen) {
                closeDrawer();
            } else {
                drawerOpen = true;
                drawerScrim.setVisibility(View.VISIBLE);
                drawer.setVisibility(View.VISIBLE);
            }
        }

        private void closeDrawer() {
            drawerOpen = false;
            drawer.setVisibility(View.GONE);
            drawerScrim.setVisibility(View.GONE);
        }

        /**
         * Restyles each section of the moved menu. A section is a direct child of legacyMenu that
         * contains a TextView with id arb_db_text_part and a LinearLayout with id layout_button;
         * other children are left alone. If any of the three ids is missing from the resources,
         * nothing is styled. Title looks are reapplied on every pass, but the click listener and
         * the state are created once per title view.
         */
        private void styleSideMenu() {
            int titleId = resourceId(activity, "arb_db_text_part");
            int containerId = resourceId(activity, "layout_button");
            int buttonId = resourceId(activity, "arb_db_button_main");
            if (titleId == 0 || containerId == 0 || buttonId == 0) {
                return;
            }

            legacyMenu.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < legacyMenu.getChildCount(); i++) {
                View maximumSection = legacyMenu.getChildAt(i);
                View titleView = maximumSection.findViewById(titleId);
                View containerView = maximumSection.findViewById(containerId);
                if (!(titleView instanceof TextView) || !(containerView instanceof LinearLayout)) {
                    continue;
                }

                final TextView title = (TextView) titleView;
                final LinearLayout container = (LinearLayout) containerView;
                prepareSectionLayout(maximumSection, container);

                SectionState state = sectionStates.get(title);
                if (state == null) {
                    // The title text is read only when no state exists yet, because later passes
                    // would see the arrow prefix added by applyTitle.
                    String cleanTitle = title.getText().toString().trim();
                    // Only a section whose trimmed title equals the fixed string here starts
                    // expanded; all others start collapsed.
                    state = new SectionState(cleanTitle, title, container,
                            "التقارير".equals(cleanTitle));
                    sectionStates.put(title, state);
                    final SectionState currentState = state;
                    title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentState.toggle();
                        }
                    });
                    // applyTitle sets both the arrow prefix and the container's visibility, so the
                    // initial expanded state takes effect here.
                    state.applyTitle();
                }

                title.setTypeface(Typeface.create(cairoTypeface, Typeface.BOLD));
                title.setTextSize(15);
                title.setTextColor(COLOR_DARK_TEAL);
                title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                title.setPadding(dp(14), dp(10), dp(14), dp(10));
                title.setBackground(roundedBackground(COLOR_LIGHT_TEAL, dp(10), 1, Color.rgb(184, 220, 225)));

                // Each child of the container is either a row that holds a TextView with id
                // arb_db_button_main, which is styled as a button, or anything else, which is
                // styled as a 1 dp separator line.
                for (int j = 0; j < container.getChildCount(); j++) {
                    View rowOrSeparator = container.getChildAt(j);
                    View buttonView = rowOrSeparator.findViewById(buttonId);
                    if (buttonView instanceof TextView) {
                        styleMenuButton(rowOrSeparator, (TextView) buttonView);
                    } else {
                        styleMenuSeparator(rowOrSeparator);
                    }
                }
            }
        }

        /**
         * Prepares one section for vertical stacking. If the button container sits in a ScrollView
         * or HorizontalScrollView, it is pulled out: removed from the scroll view, the scroll view
         * removed from its parent, and the container appended to that parent, so it ends up last
         * among that parent's children. On later passes the parent is no longer a scroll view and
         * this step is skipped.
         */
        private void prepareSectionLayout(View maximumSection, LinearLayout container) {
            ViewParent parent = container.getParent();
            if (parent instanceof ScrollView || parent instanceof HorizontalScrollView) {
                ViewGroup scrollView = (ViewGroup) parent;
                ViewParent grandParent = scrollView.getParent();
                if (grandParent instanceof ViewGroup) {
                    ViewGroup root = (ViewGroup) grandParent;
                    scrollView.removeView(container);
                    root.removeView(scrollView);
                    root.addView(container);
                }
            }
            container.setOrientation(LinearLayout.VERTICAL);
            container.setPadding(dp(3), dp(4), dp(3), dp(7));
            forceWrapContent(maximumSection);
            // The section's own params are set after forceWrapContent so its 7 dp bottom margin
            // separates sections; weight 0 keeps legacyMenu from sharing leftover height among
            // them.
            ViewGroup.LayoutParams sectionParams = maximumSection.getLayoutParams();
            if (sectionParams != null) {
                sectionParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                sectionParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (sectionParams instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams linear = (LinearLayout.LayoutParams) sectionParams;
                    linear.weight = 0;
                    linear.setMargins(0, 0, 0, dp(7));
                }
                maximumSection.setLayoutParams(sectionParams);
            }
        }

        /**
         * Walks the subtree recursively. Every LinearLayout loses its background, and every
         * ViewGroup that has params gets MATCH_PARENT width, WRAP_CONTENT height and zero weight.
         * Leaf views keep their sizes, so the 47 dp set on buttons by styleMenuButton survives
         * later passes.
         */
        private void forceWrapContent(View view) {
            if (view instanceof LinearLayout) {
                ((LinearLayout) view).setBackgroundColor(Color.TRANSPARENT);
            }
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null && view instanceof ViewGroup) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                if (params instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) params).weight = 0;
                }
                view.setLayoutParams(params);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int k = 0; k < group.getChildCount(); k++) {
                    forceWrapContent(group.getChildAt(k));
                }
            }
        }

        /**
         * Styles a menu row once: the row becomes full width with 2 dp vertical margins, and the
         * button full width and 47 dp high with a pressed-state background. The styledButtons
         * check makes every later pass return at once.
         */
        private void styleMenuButton(View rowOrSeparator, TextView button) {
            if (styledButtons.containsKey(button)) {
                return;
            }
            styledButtons.put(button, Boolean.TRUE);

            ViewGroup.LayoutParams rowParams = rowOrSeparator.getLayoutParams();
            if (rowParams != null) {
                rowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                rowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (rowParams instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams linearRow = (LinearLayout.LayoutParams) rowParams;
                    linearRow.setMargins(0, dp(2), 0, dp(2));
                    linearRow.weight = 0;
                }
                rowOrSeparator.setLayoutParams(rowParams);
            }

            ViewGroup.LayoutParams params = button.getLayoutParams();
            if (params != null) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = dp(47);
                button.setLayoutParams(params);
            }
            button.setTypeface(Typeface.create(cairoTypeface, Typeface.NORMAL));
            button.setTextSize(14);
            button.setTextColor(COLOR_TEXT);
            button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            button.setPadding(dp(14), dp(4), dp(14), dp(4));
            button.setBackground(menuButtonBackground());
        }

        /**
         * Turns a non-button child into a full-width 1 dp line with 12 dp side margins. When the
         * view has no params, new LinearLayout params are created and assigned. It runs on every
         * pass, but it only writes fixed values, so repeating it changes nothing.
         */
        private void styleMenuSeparator(View separator) {
            ViewGroup.LayoutParams params = separator.getLayoutParams();
            if (params == null) {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
            }
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = dp(1);
            if (params instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) params).setMargins(dp(12), dp(4), dp(12), dp(4));
            }
            separator.setLayoutParams(params);
            separator.setBackgroundColor(COLOR_BORDER);
        }

        /**
         * Starts one background load, unless a load is running or, when force is false, the last
         * attempt was less than 30 s ago. lastRefreshAttempt is set at the start, so a load that
         * fails also counts toward the throttle. The worker queries the database off the UI thread
         * and posts the result back with runOnUiThread, where dataLoading is cleared and the views
         * are updated.
         */
        private void refreshData(boolean force) {
            long now = System.currentTimeMillis();
            if (dataLoading || (!force && now - lastRefreshAttempt < REFRESH_INTERVAL_MILLIS)) {
                return;
            }
            dataLoading = true;
            lastRefreshAttempt = now;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final DashboardValues values = DashboardRepository.load(activity);
                    // If destroy ran during the query, the result is dropped and nothing is
                    // posted.
                    if (destroyed) {
                        dataLoading = false;
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared before the destroyed check, so an early return does not
                            // leave the flag set.
                            dataLoading = false;
                            if (destroyed || activity.isFinishing()) {
                                return;
                            }
                            // A result with loaded false (no database yet, or a failure) leaves
                            // the previous numbers on screen and changes only the status text.
                            if (values.loaded) {
                                showValues(values);
                            } else {
                                lastUpdatedText.setText("بانتظار جاهزية قاعدة البيانات لتحديث المؤشرات...");
                            }
                        }
                    });
                }
            }, "accounting-dashboard-loader").start();
        }

        /**
         * Writes the five amounts to the cards in index order, turning negatives red, then passes
         * the same array to the chart. Example: 1234.5 shows as "1,234.50"; −20 shows as "-20.00"
         * in red.
         */
        private void showValues(DashboardValues values) {
            double[] amounts = values.toArray();
            for (int i = 0; i < metricValues.length; i++) {
                metricValues[i].setText(formatMoney(amounts[i]));
                metricValues[i].setTextColor(amounts[i] < 0 ? Color.rgb(190, 56, 56) : METRIC_COLORS[i]);
            }
            chartView.setValues(amounts);
            lastUpdatedText.setText("آخر تحديث: الآن — تعرض القيم إجماليات قاعدة البيانات الحالية");
        }

        /**
         * Every text built here uses the shared typeface with the given style; the size is in sp.
         */
        private TextView textView(String text, float sizeSp, int color, int style) {
            TextView view = new TextView(activity);
            view.setText(text);
            view.setTextSize(sizeSp);
            view.setTextColor(color);
            view.setTypeface(Typeface.create(cairoTypeface, style));
            view.setIncludeFontPadding(true);
            return view;
        }

        /**
         * Same rounding as the static dp; e.g. at density 1.5, 7 dp → 10.5 → 11 px.
         */
        private int dp(int value) {
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }

        /**
         * Width and height are used unchanged, as pixels or as -1 / -2; only the four margins are
         * converted from dp.
         */
        private LinearLayout.LayoutParams marginParams(int width, int height, int left, int top, int right, int bottom) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
            return params;
        }

        /**
         * The pressed state is added first because a StateListDrawable uses the first entry that
         * matches. The empty state set matches any state, so if it came first the pressed look
         * would never show.
         */
        private StateListDrawable menuButtonBackground() {
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed},
                    roundedBackground(Color.rgb(213, 238, 241), dp(9), 1, COLOR_TEAL));
            drawable.addState(new int[0],
                    roundedBackground(COLOR_WHITE, dp(9), 1, COLOR_BORDER));
            return drawable;
        }

        /**
         * Expanded or collapsed state of one menu section, stored in sectionStates and flipped by
         * its title's click listener.
         */
        private final class SectionState {
            /**
             * Trimmed title without the arrow; applyTitle always rebuilds the displayed text from
             * it, so toggling never stacks prefixes.
             */
            private final String title;
            private final TextView titleView;
            private final View content;
            private boolean expanded;

            SectionState(String title, TextView titleView, View content, boolean expanded) {
                this.title = title;
                this.titleView = titleView;
                this.content = content;
                this.expanded = expanded;
            }

            /**
             * Flips the state, then updates visibility and title; applyTitle sets the same
             * visibility again, so the result does not change.
             */
            void toggle() {
                expanded = !expanded;
                content.setVisibility(expanded ? View.VISIBLE : View.GONE);
                applyTitle();
            }

            /**
             * Puts a down arrow before the title when expanded and a side arrow when collapsed,
             * with two spaces between, and shows or hides the content to match.
             */
            void applyTitle() {
                titleView.setText((expanded ? "⌄" : "‹") + "  " + title);
                content.setVisibility(expanded ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Totals from one load. A false loaded flag marks a result that could not be read, which
     * refreshData shows as a waiting message rather than as zeros.
     */
    private static final class DashboardValues {
        final double sales;
        final double purchases;
        final double receipts;
        final double payments;
        final double cash;
        final boolean loaded;

        DashboardValues(double sales, double purchases, double receipts, double payments, double cash, boolean loaded) {
            this.sales = sales;
            this.purchases = purchases;
            this.receipts = receipts;
            this.payments = payments;
            this.cash = cash;
            this.loaded = loaded;
        }

        /**
         * All-zero result marked as not loaded.
         */
        static DashboardValues empty() {
            return new DashboardValues(0, 0, 0, 0, 0, false);
        }

        /**
         * The order is fixed to match METRIC_TITLES, CHART_TITLES and METRIC_COLORS.
         */
        double[] toArray() {
            return new double[]{sales, purchases, receipts, payments, cash};
        }
    }

    /**
     * Reads the totals through reflection on the object that AppHelper.getDatabase returns. It
     * needs only rawQuery(String) on that object, and moveToFirst, isAfterLast, getDouble(String)
     * and close on the cursor it returns.
     */
    private static final class DashboardRepository {

        /**
         * Runs on the loader thread: two aggregate queries, then two balance getters on the
         * activity.
         */
        static DashboardValues load(Activity activity) {
            try {
                // The app's current database. None yet, or any exception thrown anywhere in this
                // method, yields DashboardValues.empty(). Its loaded flag is false, so the UI
                // shows the waiting message instead of zeros.
                Object database = AppHelper.getDatabase();
                if (database == null) {
                    return DashboardValues.empty();
                }

                // Sales and purchases over posted bills that are not in the recycle bin. Bill
                // types 1 and 3 enter Sales with plus and minus signs, and types 0 and 2 enter
                // Purchases the same way; other types add 0. Coalesce turns null amounts and an
                // empty sum into 0. Example: a type 1 bill of 500 and a type 3 bill of 120 give
                // Sales 380.
                double[] billValues = queryRow(database,
                        "select Coalesce(sum(case BillsPatterns.BillType "
                                + "when 1 then Coalesce(Bills.TotalNet, 0) "
                                + "when 3 then -Coalesce(Bills.TotalNet, 0) "
                                + "else 0 end), 0) as Sales, "
                                + "Coalesce(sum(case BillsPatterns.BillType "
                                + "when 0 then Coalesce(Bills.TotalNet, 0) "
                                + "when 2 then -Coalesce(Bills.TotalNet, 0) "
                                + "else 0 end), 0) as Purchases "
                                + "from Bills inner join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID "
                                + "where Bills.IsRecycleBin = 0 and Bills.IsPosted = 1",
                        new String[]{"Sales", "Purchases"});

                // Receipts and payments from posted, non-recycled entries whose bond pattern has
                // Type 1. Credit-only patterns add their items' Credit to Receipts, and debit-only
                // patterns add their items' Debit to Payments. A pattern with both flags or
                // neither counts toward neither.
                double[] bondValues = queryRow(database,
                        "select Coalesce(sum(case when BondsPatterns.Type = 1 and BondsPatterns.IsFieldDebit = 0 "
                                + "and BondsPatterns.IsFieldCredit = 1 then EntryBondsItems.Credit else 0 end), 0) as Receipts, "
                                + "Coalesce(sum(case when BondsPatterns.Type = 1 and BondsPatterns.IsFieldDebit = 1 "
                                + "and BondsPatterns.IsFieldCredit = 0 then EntryBondsItems.Debit else 0 end), 0) as Payments "
                                + "from Bonds inner join BondsPatterns on BondsPatterns.GUID = Bonds.BondsPatternsGUID "
                                + "inner join EntryBonds on EntryBonds.GUID = Bonds.EntryGUID "
                                + "inner join EntryBondsItems on EntryBondsItems.ParentGUID = EntryBonds.GUID "
                                + "where Bonds.IsRecycleBin = 0 and EntryBonds.IsRecycleBin = 0 and EntryBonds.IsPosted = 1",
                        new String[]{"Receipts", "Payments"});

                // Balances come from public no-argument methods on the activity; a missing method
                // or a non-number result gives 0 through invokeDouble.
                double pos = invokeDouble(activity, "getBalancePOS");
                double box = invokeDouble(activity, "getBalanceBox");

                // The POS balance is added into the sales figure, and the box balance alone
                // becomes the cash figure.
                return new DashboardValues(
                        billValues[0] + pos,
                        billValues[1],
                        bondValues[0],
                        bondValues[1],
                        box,
                        true);
            } catch (Throwable ignored) {
                return DashboardValues.empty();
            }
        }

        /**
         * Runs a query and reads each alias from its first row as a double, in alias order. The
         * array starts at zeros, so a null cursor, an empty result or a non-number value leaves 0
         * in that slot. Reflection failures from rawQuery or from the method lookups propagate to
         * load, which returns the empty result.
         */
        private static double[] queryRow(Object database, String sql, String[] aliases) throws Exception {
            double[] values = new double[aliases.length];
            Object cursor = database.getClass().getMethod("rawQuery", String.class).invoke(database, sql);
            if (cursor == null) {
                return values;
            }
            try {
                Method moveToFirst = cursor.getClass().getMethod("moveToFirst");
                Method isAfterLast = cursor.getClass().getMethod("isAfterLast");
                Method getDouble = cursor.getClass().getMethod("getDouble", String.class);
                moveToFirst.invoke(cursor);
                Object afterLast = isAfterLast.invoke(cursor);
                // An isAfterLast result that is not a Boolean is treated as a row being present,
                // so the values are still read.
                if (!(afterLast instanceof Boolean) || !((Boolean) afterLast)) {
                    for (int i = 0; i < aliases.length; i++) {
                        Object result = getDouble.invoke(cursor, aliases[i]);
                        if (result instanceof Number) {
                            values[i] = ((Number) result).doubleValue();
                        }
                    }
                }
            } finally {
                // Close runs even after a read failure; errors from close are swallowed so they do
                // not replace an exception already in flight.
                try {
                    cursor.getClass().getMethod("close").invoke(cursor);
                } catch (Throwable ignored) {
                }
            }
            return values;
        }

        /**
         * Invokes a public no-argument method by name and converts a Number result; any other
         * result, and any exception including one thrown by the method itself, gives 0.
         */
        private static double invokeDouble(Activity activity, String methodName) {
            try {
                Object result = activity.getClass().getMethod(methodName).invoke(activity);
                return result instanceof Number ? ((Number) result).doubleValue() : 0;
            } catch (Throwable ignored) {
                return 0;
            }
        }
    }

    /**
     * Draws the three-line menu icon in the given color, scaled to its bounds. Example for 48×48
     * px bounds: inset 9.6 px, stroke 4.08 px, lines at the center and 10.56 px above and below
     * it.
     */
    private static final class HamburgerDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        HamburgerDrawable(int color) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        @Override public void draw(Canvas canvas) {
            RectF bounds = new RectF(getBounds());
            // The floors matter on small bounds: below 20 px wide the inset stays 4 px, and below
            // about 23.5 px wide the stroke stays 2 px.
            float inset = Math.max(4f, bounds.width() * 0.20f);
            paint.setStrokeWidth(Math.max(2f, bounds.width() * 0.085f));
            float left = bounds.left + inset, right = bounds.right - inset, centerY = bounds.centerY(), gap = bounds.height() * 0.22f;
            canvas.drawLine(left, centerY - gap, right, centerY - gap, paint);
            canvas.drawLine(left, centerY, right, centerY, paint);
            canvas.drawLine(left, centerY + gap, right, centerY + gap, paint);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        /**
         * Reported as translucent because only the three lines are painted and the rest of the
         * bounds stays clear.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }


    /**
     * Bar chart of the five totals, scaled so the largest absolute value fills the usable height.
     * Negative values are drawn upward like positive ones but in red, and their label keeps the
     * minus sign.
     */
    private static final class DashboardChartView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Typeface typeface;
        private final float density;
        /**
         * Starts at zeros; replaced only by an array of the same length.
         */
        private double[] values = new double[METRIC_TITLES.length];

        DashboardChartView(Activity activity, Typeface typeface) {
            super(activity);
            this.typeface = typeface;
            this.density = activity.getResources().getDisplayMetrics().density;
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        /**
         * Ignores null or wrongly sized input, so the per-index loops in onDraw stay in bounds.
         * The array is cloned so later writes by the caller do not reach the chart, and then a
         * redraw is requested.
         */
        void setValues(double[] newValues) {
            if (newValues == null || newValues.length != values.length) {
                return;
            }
            values = newValues.clone();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            if (width <= 0 || height <= 0) {
                return;
            }

            // Plot area: 18 dp side margins, 30 dp above for value labels and 43 dp below for
            // titles. At the 248 dp height the dashboard gives it, bottom is 205 dp and
            // chartHeight 175 dp; the 40 dp floor only matters on very short views.
            float left = dp(18);
            float right = width - dp(18);
            float top = dp(30);
            float bottom = height - dp(43);
            float chartHeight = Math.max(dp(40), bottom - top);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(Color.rgb(224, 235, 238));
            // Five grid lines, i = 0..4, at quarter steps from top down to top + chartHeight.
            for (int i = 0; i <= 4; i++) {
                float y = top + (chartHeight * i / 4f);
                canvas.drawLine(left, y, right, y, paint);
            }

            // Scales by the largest absolute value. When every value is zero, the maximum falls
            // back to 1 to avoid dividing by zero, and every bar gets height 0.
            double maxValue = 0;
            for (int i = 0; i < values.length; i++) {
                maxValue = Math.max(maxValue, Math.abs(values[i]));
            }
            if (maxValue <= 0) {
                maxValue = 1;
            }

            float slotWidth = (right - left) / values.length;
            float barWidth = Math.min(dp(58), slotWidth * 0.48f);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.create(typeface, Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);

            for (int i = 0; i < values.length; i++) {
                float centerX = left + (slotWidth * i) + (slotWidth / 2f);
                double normalized = Math.abs(values[i]) / maxValue;
                // Bars use chartHeight less 30 dp, which leaves room above the tallest bar for its
                // label. Example: values 1000 and 500 with chartHeight 175 dp give bars of 145 dp
                // and 72.5 dp.
                float barHeight = (float) (normalized * (chartHeight - dp(30)));
                // Any non-zero value gets at least 5 dp, so small amounts stay visible next to
                // large ones.
                if (values[i] != 0) {
                    barHeight = Math.max(dp(5), barHeight);
                }
                float barTop = bottom - barHeight;

                paint.setColor(values[i] < 0 ? Color.rgb(190, 56, 56) : METRIC_COLORS[i]);
                RectF bar = new RectF(centerX - barWidth / 2f, barTop, centerX + barWidth / 2f, bottom);
                canvas.drawRoundRect(bar, dp(7), dp(7), paint);

                paint.setTextSize(dp(10));
                paint.setColor(COLOR_TEXT);
                // The value label sits 7 dp above the bar top, with its baseline never closer than
                // 14 dp to the view's top.
                canvas.drawText(shortNumber(values[i]), centerX, Math.max(dp(14), barTop - dp(7)), paint);

                paint.setTextSize(dp(10));
                paint.setColor(COLOR_MUTED);
                canvas.drawText(CHART_TITLES[i], centerX, height - dp(16), paint);
            }
        }

        /**
         * Unlike the other dp helpers, returns unrounded float pixels.
         */
        private float dp(float value) {
            return value * density;
        }
    }

    /**
     * Always two decimals with thousands grouping. US symbols make the output use "," and "."
     * whatever the device locale. Example: 1234567.891 → "1,234,567.89".
     */
    private static String formatMoney(double value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat format = new DecimalFormat("#,##0.00", symbols);
        return format.format(value);
    }

    /**
     * Compact chart label, with the sign handled apart from the magnitude. Examples: 2,340,000 →
     * "2.3M"; −2,500 → "-2.5K"; 999.6 → "1000", because it is below the K threshold and rounds
     * only when formatted.
     */
    private static String shortNumber(double value) {
        double abs = Math.abs(value);
        String sign = value < 0 ? "-" : "";
        if (abs >= 1_000_000) {
            return sign + String.format(Locale.US, "%.1fM", abs / 1_000_000);
        }
        if (abs >= 1_000) {
            return sign + String.format(Locale.US, "%.1fK", abs / 1_000);
        }
        return sign + String.format(Locale.US, "%.0f", abs);
    }
}
