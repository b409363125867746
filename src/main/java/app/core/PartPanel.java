/*
 * Builds part sections, each a titled layout holding one view per non-empty entry of parallel guid
 * and title arrays, shown either as buttons or as pre-checked checkboxes. restartButtonMain must
 * run first: it allocates the buttons and checkBox arrays and resets the running indexes that
 * getPartMain advances across calls. Each button's tag is its index into buttons, where its guid
 * and title are stored, so the click listeners pass the matching Credentials to clickPart or
 * clickLongPart. With isEnableFAV set, a long click checks the Fav table on a worker thread, asks
 * the user, and then inserts or deletes the favorite on another thread.
 */
package app.core;

import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.BaseActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public class PartPanel extends BaseActivity {

    /**
     * Filled by getPartMain: username holds the button's guid and password holds its title. Unused
     * slots keep empty strings.
     */
    Credentials[] buttons;
    private CheckBox[] checkBox;
    /**
     * Last used slot. It is -1 after restartButtonMain so the first pre-increment gives 0;
     * indexCheck follows the same rule for checkBox.
     */
    private int indexButton = -1;
    private int indexCheck = -1;
    /**
     * When true, a long click on a part button starts the favorites flow instead of clickLongPart.
     */
    public boolean isEnableFAV = false;

    private void clickFAV(View v) {
        // The tag set in getButtonMain is the index into buttons. The database lookup runs on
        // FavCheckThread so the UI thread does not wait on it.
        int i = (Integer) v.getTag();
        var thread = new FavCheckThread(this, i);
        thread.start();
    }

    private View getCheckMain(String event, String event2) {
        try {
            // Writes checkBox[indexCheck], so the caller must increment indexCheck first. The tag
            // keeps the guid for getCheckBoxPart, and the text shows the title.
            var mainView = getLayoutInflater().inflate(R.layout.arb_db_main_check, null);

            checkBox[indexCheck] = mainView.findViewById(R.id.arb_db_check_main);
            checkBox[indexCheck].setText(event2);
            checkBox[indexCheck].setTag(event);
            checkBox[indexCheck].setChecked(true);

            return mainView;
        } catch (Exception e) {
            ArbGlobal.addError("DB095", e);
            return null;
        }
    }

    private void saveQuestionFav(final boolean favExists, final int index) {
        // Runs on its own thread. favExists comes from the earlier count, so true removes this
        // button's row for the user and false adds one. Errors are only logged.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (favExists) {
                        String sql;

                        sql = "delete from Fav where ButGUID = '" + buttons[index].username.replace("'", "''") + "' and UserGUID = '" + AppHelper.userGuid + "'";

                        AppHelper.getDatabase().execSQL(sql);

                    } else {

                        // The next Number is the current maximum plus one, so 7 becomes 8. The row
                        // also gets a fresh GUID and the button's title as Name.
                        int num = AppHelper.getDatabase().getValueMax("Fav", "Number", "");

                        num++;

                        String sql = " insert into Fav "
                                + " (Number, GUID, ButGUID, Name, UserGUID) "
                                + " values "
                                + " (" + Integer.toString(num) + ""
                                + ", '" + ArbSQLGlobal.newGuid() + "'"
                                + ", '" + buttons[index].username.replace("'", "''") + "'"
                                + ", '" + buttons[index].password.replace("'", "''") + "'"
                                + ", '" + AppHelper.userGuid + "'"
                                + ")";

                        AppHelper.getDatabase().execSQL(sql);
                    }

                } catch (Exception e) {
                    ArbGlobal.addError("DB386", e);
                }
            }

        }.start();
    }

    final void showQuestionFav(final boolean favExists, final int index) {
        try {

            // The question matches the state just checked: delete when the favorite exists, add
            // otherwise.
            int resID = (favExists ? R.string.mes_want_delete_favorites : R.string.mes_want_add_favorites);

            String title = getLang(resID);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(title);
            // Not cancelable, so back presses and outside taps do not close it, and the user has
            // to choose a button.
            dialog.setCancelable(false);

            // ok
            dialog.setPositiveButton(AppHelper.getResString(R.string.acc_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            saveQuestionFav(favExists, index);
                        }
                    });

            dialog.setNeutralButton(AppHelper.getResString(R.string.acc_cancel),
                    new NoOpClickListener());

            AlertDialog alert = dialog.create();
            alert.show();

        } catch (Exception e) {
            ArbGlobal.addError("DB102", e);
        }
    }

    public boolean checkPartMain(String[] userGuid) {
        try {

            // Returns true as soon as one entry is neither empty nor "-". An empty array gives
            // false, and a null element throws, is logged, and also gives false.
            for (int i = 0; i < userGuid.length; i++)
                if (!userGuid[i].equals("") && !userGuid[i].equals("-"))
                    return true;

        } catch (Exception e) {
            ArbGlobal.addError("DB096", e);
        }
        return false;
    }

    /**
     * Hook called with the long-clicked button's Credentials when favorites are off.
     * PartLongClickListener ignores the return value.
     */
    public boolean clickLongPart(Credentials reg) {
        return true;
    }

    public boolean clickPart(Credentials reg) {
        return true;
    }

    public View getButtonMain(String title, int index, int cnt, boolean fullHeight) {
        try {
            // A "-" title yields a border with no button, tag or listeners, though the caller has
            // still used an index for it.
            if (title.equals("-")) {
                View mainView = getLayoutInflater().inflate(R.layout.arb_db_main_border, null);
                return mainView;

            } else {
                var layout = R.layout.arb_db_main_button;
                // App type 14 gets its own layout even when fullHeight is set. Otherwise
                // fullHeight picks the big layout.
                if (PosAppHelper.appType == 14) {
                    layout = R.layout.arb_db_main_button_smart;
                } else if (fullHeight) {
                    layout = R.layout.arb_db_main_button_big;
                }

                View mainView = getLayoutInflater().inflate(layout, null);
                ArbDbButton button = mainView.findViewById(R.id.arb_db_button_main);
                button.setText(title);
                button.setTag(index);

                // Only regular buttons in portrait get the fixed vertical height from resources.
                if (!fullHeight && !SettingsStore.isScreenLandscape && PosAppHelper.appType != 14) {
                    float buttonHeight = getResources().getDimension(R.dimen.button_main_height_vertical);
                    button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) buttonHeight));
                }

                button.setOnClickListener(new PartClickListener());

                button.setOnLongClickListener(new PartLongClickListener());

                // A badge needs option M and a non-zero count. App types 1 and 12 drop it for
                // regular buttons in portrait, while full-height and type 14 buttons get the large
                // badge.
                if (SettingsStore.enableOptionM && cnt != 0) {
                    if (fullHeight || PosAppHelper.appType == 14)
                        button.largeBadge = true;

                    var check = true;

                    if ((PosAppHelper.appType == 1 || PosAppHelper.appType == 12) && !fullHeight && !SettingsStore.isScreenLandscape)
                        check = false;

                    if (check)
                        button.setBadge(cnt);
                }

                return mainView;
            }

        } catch (Exception e) {
            ArbGlobal.addError("DB094", e);
            return null;
        }
    }

    public CheckBox getCheckBoxPart(String userGuid, String userName) {
        try {
            // A match by tag (the guid) wins over a match by text (the title). Both compare
            // case-insensitively, and null is returned when neither finds a checkbox.
            for (int i = 0; i < checkBox.length; i++)
                if (checkBox[i] != null && checkBox[i].getTag() != null && checkBox[i].getTag().toString().toLowerCase().equals(userGuid.toLowerCase()))
                    return checkBox[i];

            for (int i = 0; i < checkBox.length; i++)
                if (checkBox[i] != null && checkBox[i].getText().toString().toLowerCase().equals(userName.toLowerCase()))
                    return checkBox[i];

        } catch (Exception e) {
            ArbGlobal.addError("DB101", e);
        }
        return null;
    }

    public View getPartMain(String userName, String[] userGuid, String[] PassWord,
                            boolean showAsButton, boolean fullHeight) {
        try {
            // All counts are zero, so getButtonMain adds no badges.
            int[] data = new int[userGuid.length];
            for (int i = 0; i < data.length; i++)
                data[i] = 0;

            return getPartMain(userName, userGuid, PassWord, showAsButton, data, fullHeight);
        } catch (Exception e) {
            ArbGlobal.addError("DB099", e);
            return null;
        }

    }

    public View getPartMain(String userName, String[] userGuid, String[] PassWord,
                            boolean showAsButton, int[] notifyFlag, boolean fullHeight) {
        try {
            var layout = R.layout.arb_db_main_part;
            // Vertical parts stretch to full width and wrap their height. Horizontal parts get
            // width 0 and weight 1, so parts in one row share its width equally.
            if (fullHeight) {
                layout = R.layout.arb_db_main_part_vertical;
            }

            View mainView = getLayoutInflater().inflate(layout, null);

            ((TextView) mainView.findViewById(R.id.arb_db_text_part)).setText(userName.toUpperCase());

            LinearLayout partLayout = mainView.findViewById(R.id.arb_db_layout_part);

            LinearLayout.LayoutParams params;

            if (fullHeight) {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);

                params.weight = 1;
            }

            partLayout.setLayoutParams(params);

            // PassWord and notifyFlag must be at least as long as userGuid. Entries with an empty
            // guid are skipped without using an index. Indexes keep growing across calls until
            // restartButtonMain; a 256th button overflows the 255 slots, which is logged and
            // returns null.
            for (int i = 0; i < userGuid.length; i++) {
                if (showAsButton) {
                    if (!userGuid[i].equals("")) {
                        LinearLayout butLayout = mainView.findViewById(R.id.layout_button);
                        indexButton++;
                        butLayout.addView(getButtonMain(PassWord[i],
                                indexButton, notifyFlag[i], fullHeight));

                        // Stored at the index the button got as its tag, so the listeners find
                        // these values.
                        buttons[indexButton].username = userGuid[i];
                        buttons[indexButton].password = PassWord[i];
                    }

                } else {
                    if (!userGuid[i].equals("")) {
                        LinearLayout butLayout = mainView.findViewById(R.id.layout_button);
                        indexCheck++;
                        View lnk = getCheckMain(userGuid[i], PassWord[i]);
                        // A checkbox that failed to inflate is left out, but indexCheck has still
                        // advanced.
                        if (lnk != null)
                            butLayout.addView(lnk);
                    }
                }
            }

            return mainView;
        } catch (Exception e) {
            ArbGlobal.addError("DB170", e);
            return null;
        }

    }

    public View getPartMain(String userName, String[] userGuid, String[] PassWord, int[] cntData, boolean fullHeight) {
        try {
            // Same as the main overload, with buttons instead of checkboxes.
            return getPartMain(userName, userGuid, PassWord, true, cntData, fullHeight);

        } catch (Exception e) {
            ArbGlobal.addError("DB098", e);
            return null;
        }
    }

    public View getPartMainButton(String userName, String[] userGuid, String[] PassWord, boolean fullHeight) {
        try {
            int[] cnt = new int[userGuid.length];
            for (int i = 0; i < cnt.length; i++)
                cnt[i] = 0;

            return getPartMain(userName, userGuid, PassWord, true, cnt, fullHeight);

        } catch (Exception e) {
            ArbGlobal.addError("DB097", e);
            return null;
        }
    }

    public void restartButtonMain() {
        try {

            indexCheck = -1;
            indexButton = -1;

            // Every slot gets fresh Credentials with empty strings, so getPartMain can write
            // fields without null checks.
            buttons = new Credentials[255];
            checkBox = new CheckBox[255];

            for (int i = 0; i < buttons.length; i++) {
                buttons[i] = new Credentials();
                buttons[i].username = "";
                buttons[i].password = "";
            }

            for (int i = 0; i < 25; i++)
                checkBox[i] = null;

        } catch (Exception e) {
            ArbGlobal.addError("DB093", e);
        }

    }

    public void startPart() {
    }

    public final class PartLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            try {
                // Returning true below consumes the long click, so no normal click follows.
                if (isEnableFAV)
                    clickFAV(v);
                else {
                    int i = (Integer) v.getTag();
                    clickLongPart(buttons[i]);
                }
            } catch (Exception e) {
                ArbGlobal.addError("DB102", e);
            }

            return true;
        }
    }

    public final class PartClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                // The tag is the button's index into buttons, set in getButtonMain.
                int i = (Integer) v.getTag();
                clickPart(buttons[i]);
            } catch (Exception e) {
                ArbGlobal.addError("DB102", e);
            }
        }

    }
}
