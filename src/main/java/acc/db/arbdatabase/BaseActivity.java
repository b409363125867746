/*
 * Base activity that the app's screens extend. On creation it applies the configured screen
 * orientation and right-to-left choice, keeps the screen on if configured, and hides the keyboard.
 * The isUseRightAutoLang flag computed in reloadOrientation gates the gravity helpers, which walk
 * a LinearLayout tree and realign radio buttons, check boxes and text views. Inner listener
 * classes handle common buttons: a favorites click loads the menu on a FavoritesLoaderThread, and
 * a favorites long press deletes all the user's favorites after confirmation. Processor buttons
 * open the processor screen or reset its counters unless the license has expired, and close
 * buttons finish the activity. Errors are logged through ArbGlobal.addError with a code instead of
 * being thrown.
 */
package acc.db.arbdatabase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbInfo;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;
import app.core.SettingsStore;
import app.core.ViewStyler;

import app.pos.PosAppHelper;

import java.util.Locale;

public class BaseActivity extends ViewStyler {
    /**
     * Read only in onCreate, so a subclass must set it before super.onCreate runs; when true the
     * date check is skipped.
     */
    public boolean isMainActivity = false;
    /**
     * Whether right-to-left alignment is active; recomputed by reloadOrientation and checked by
     * the gravity helpers that take an id or a dialog.
     */
    public boolean isUseRightAutoLang = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so layouts a subclass inflates after calling super see
        // the requested orientation and layout direction.
        reloadOrientation();
        try {
            // A failure to add the keep-screen-on flag is logged and does not stop creation.
            if (SettingsStore.isKeepScreen) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

        } catch (Exception e) {
            ArbGlobal.addError("DB104", e);

        }
        hideKeyboardStart();

        if (!isMainActivity) {
            checkCorrectDate();
        }

    }


    /**
     * Does nothing and returns false in this class; errorSettingClose calls it after the settings
     * message, so any closing behavior comes from an override.
     */
    public boolean quit() {
        return false;
    }

    /**
     * Calls finish through super, which bypasses any finish override in subclasses of this class.
     */
    public void quitFinish() {
        super.finish();
    }

    public void setEndHistory() {

    }

    /**
     * Recurses into nested LinearLayouts, right-aligning radio buttons and check boxes and
     * left-aligning plain text views; any exception, such as from a null layout, is swallowed.
     */
    public void gravityTextView(final LinearLayout radioGroup) {
        try {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                View v = radioGroup.getChildAt(i);
                if (v instanceof LinearLayout) {
                    gravityTextView((LinearLayout) v);
                } else {
                    // RadioButton and CheckBox are Button subclasses, and Button and EditText are
                    // TextView subclasses, so the more specific types must be tested first;
                    // buttons and edit texts match their empty branches and keep their gravity.
                    if (v instanceof RadioButton) {
                        ((RadioButton) v).setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    } else if (v instanceof CheckBox) {
                        ((CheckBox) v).setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    } else if (v instanceof Button) {

                    } else if (v instanceof EditText) {

                    } else if (v instanceof TextView) {
                        ((TextView) v).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Realigns the layout with this id only when isUseRightAutoLang is set and then returns true;
     * a missing view or failed cast is logged and gives false.
     */
    public boolean gravityTextView(final int id) {
        try {
            if (isUseRightAutoLang) {
                final LinearLayout radioGroup = (LinearLayout) findViewById(id);

                gravityTextView(radioGroup);
                return true;
            }
        } catch (final Exception e) {
            ArbGlobal.addError("DB322", e);
        }
        return false;
    }

    /**
     * Same as the three-argument form, using this activity's isUseRightAutoLang flag.
     */
    public boolean gravityTextView(final Dialog dialog, final int id) {
        try {

            return gravityTextView(dialog, id, isUseRightAutoLang);


        } catch (final Exception e) {
            ArbGlobal.addError("DB326", e);
        }
        return false;
    }

    /**
     * The parameter shadows the field, so callers can force or skip realignment of a dialog's
     * layout regardless of the activity setting.
     */
    public boolean gravityTextView(final Dialog dialog, final int id, boolean isUseRightAutoLang) {
        try {
            if (isUseRightAutoLang) {
                final LinearLayout radioGroup = (LinearLayout) dialog.findViewById(id);
                gravityTextView(radioGroup);
                return true;
            }
        } catch (final Exception e) {
            ArbGlobal.addError("DB321", e);
        }
        return false;
    }

    /**
     * For each direct LinearLayout child, sets its gravity to LEFT and realigns its contents;
     * non-layout children at this top level are left untouched.
     */
    public void gravityLayoutView(final LinearLayout radioGroup) {
        try {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                View v = radioGroup.getChildAt(i);
                if (v instanceof LinearLayout) {
                    LinearLayout linearLayout = (LinearLayout) v;
                    linearLayout.setGravity(Gravity.LEFT);

                    gravityTextView(linearLayout);
                }
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Left-aligns the root layout as well as its child layouts, and only when isUseRightAutoLang
     * is set.
     */
    public boolean gravityLayoutView(final int id) {
        try {
            if (isUseRightAutoLang) {
                final LinearLayout radioGroup = (LinearLayout) findViewById(id);
                radioGroup.setGravity(Gravity.LEFT);
                gravityLayoutView(radioGroup);
                return true;
            }

        } catch (final Exception e) {
            ArbGlobal.addError("DB327", e);
        }
        return false;
    }

    /**
     * Posts to the UI thread, so it may be called from any thread. The view is shown on tablets or
     * when landscape is configured and removed from layout otherwise; a missing id changes
     * nothing.
     */
    public void setHidePortrait(final int id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (findViewById(id) == null) {
                        return;
                    }
                    if (ArbGlobal.isTab(BaseActivity.this) || SettingsStore.isScreenLandscape) {
                        findViewById(id).setVisibility(View.VISIBLE);

                    } else {
                        findViewById(id).setVisibility(View.GONE);

                    }

                } catch (Exception e) {
                    ArbGlobal.addError("DB343", e);
                }
            }
        });
    }

    public void errorSettingClose() {
        try {

            showMes(R.string.mes_please_check_the_settings);
            quit();

        } catch (Exception e) {
            ArbGlobal.addError("DB162", e);
        }
    }

    private void checkCorrectDate() {
    }

    /**
     * Language is applied before color; both steps target the view with id layout_main in the
     * current content view.
     */
    public void setLayoutColorAndLang() {
        setLayoutMainLang();
        setLayoutMainColor();
    }

    public void setLayoutMainLang() {
        AppHelper.setLayoutLang(this, R.id.layout_main);
    }

    public void setLayoutMainColor() {
        AppHelper.setLayoutColor(this, null, R.id.layout_main, false);
    }

    public void removeAfterFav() {
    }

    /**
     * Forces sensor landscape or sensor portrait from SettingsStore.isScreenLandscape. It then
     * sets isUseRightAutoLang to true when ArbInfo reports an automatic Arabic locale, or when
     * right language, user language index 1 and automatic right alignment are all set and system
     * auto-rotation is on.
     */
    public void reloadOrientation() {
        try {

            if (SettingsStore.isScreenLandscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

        } catch (Exception e) {
            ArbGlobal.addError("DB104", e);

        }
        // A separate try block, so a failure to set the orientation does not skip the language
        // step.
        try {
            isUseRightAutoLang = ArbInfo.isAutoArabic(this);
            if (SettingsStore.isUseRightLang && SettingsStore.indexLangUser == 1 && SettingsStore.isAlignRightAuto && !ArbInfo.isAutoArabic(this)) {

                // ACCELEROMETER_ROTATION is 1 when auto-rotate is on; the default 0 treats an
                // unreadable setting as off.
                if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {

                    Configuration config = getResources().getConfiguration();
                    Locale locale = new Locale("ar");
                    config.setLayoutDirection(locale);

                    // updateConfiguration changes this activity's Resources, so the Arabic
                    // right-to-left direction applies to views inflated from them afterwards.
                    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
                    isUseRightAutoLang = true;

                }

            }

        } catch (Exception e) {
            ArbGlobal.addError("DB104", e);
        }
    }

    /**
     * Opens ArbDbProcessorActivity unless PosAppHelper reports the license expired, in which case
     * it returns silently.
     */
    public void showProcessorMes() {

        try {
            if (PosAppHelper.isLicenseExpired()) {
                return;
            }
            startActivity(new Intent(this, ArbDbProcessorActivity.class));

        } catch (Exception e) {
            ArbGlobal.addError("DB074", e);
        }
    }


    /**
     * Each click starts a new FavoritesLoaderThread, so the favorites query runs off the UI
     * thread.
     */
    public final class FavoriteClickListener implements Button.OnClickListener {
        /**
         * Gives FavoritesLoaderThread and FavoritesUiRunnable, which hold only this listener, a
         * way to reach the outer activity.
         */
        public final BaseActivity activity = BaseActivity.this;

        @Override
        public void onClick(final View v) {
            FavoritesLoaderThread t = new FavoritesLoaderThread(FavoriteClickListener.this, v);
            t.start();
        }
    }

    /**
     * Returning true consumes the long press, so no click follows. setCancelable(false) means
     * neither Back nor an outside touch closes the dialog, only its buttons.
     */
    public final class FavoriteLongClickListener implements Button.OnLongClickListener {
        @Override
        public boolean onLongClick(final View v) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                builder.setMessage(getLang(R.string.mes_want_delete_all_favorites));
                builder.setCancelable(false);

                builder.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        try {
                            // Deletes every Fav row for the current AppHelper.userGuid, then calls
                            // removeAfterFav, which does nothing here and lets a subclass refresh
                            // its screen.
                            AppHelper.getOpenOrUrlDatabase().execSQL("delete from Fav where UserGUID = '" + AppHelper.userGuid + "'");
                            removeAfterFav();
                        } catch (Exception e) {
                            ArbGlobal.addError("DB102", e);
                        }
                    }
                });
                builder.setNeutralButton(getLang(R.string.acc_cancel), new NoOpClickListener());
                builder.create().show();

            } catch (final Exception e) {
                ArbGlobal.addError("DB375", e);
            }
            return true;
        }
    }

    /**
     * A short click resets the database counters, while ProcessorLongClickListener opens the
     * processor screen; both do nothing once the license has expired.
     */
    public final class ProcessorClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            if (PosAppHelper.isLicenseExpired()) {
                return;
            }
            ArbDbProcessorActivity.resetDbCounters();
        }
    }

    /**
     * Goes through finish rather than quitFinish, so subclass overrides of finish still run.
     */
    public final class CloseClickListener implements Button.OnClickListener {
        @Override
        public void onClick(final View v) {
            try {
                finish();
            } catch (Exception e) {
                ArbGlobal.addError("DB239", e);
            }

        }
    }

    /**
     * Finishes only after confirmation; the negative button uses CancelClickListener, and the
     * dialog cannot be dismissed any other way.
     */
    public void showMessageCloseWindow() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getLang(R.string.meg_do_you_want_close_window));
            builder.setCancelable(false);

            builder.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    finish();
                }
            });
            builder.setNegativeButton(getLang(R.string.acc_cancel), new CancelClickListener());
            builder.create().show();

        } catch (Exception e) {
            ArbGlobal.addError("DB239", e);
        }
    }

    public final class ProcessorLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            showProcessorMes();
            return true;
        }
    }


}
