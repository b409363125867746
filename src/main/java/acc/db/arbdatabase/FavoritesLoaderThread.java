/*
 * Background thread that reads the current user's saved favorites from the Fav table, ordered by
 * Number, and builds the entries of the favorites menu. Each entry is a Credentials whose username
 * holds the key (a button GUID, "setting" or "sync") and whose password holds the label shown.
 * When at least one favorite exists, a settings entry comes first if the user may view settings,
 * then a sync entry if sync is on and the connection is not SQLite2. The finished array goes to
 * FavoritesUiRunnable on the UI thread; if nothing was added, a hint message is shown instead.
 */
package acc.db.arbdatabase;

import android.view.View;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;
import app.core.Credentials;

import app.pos.PosAppHelper;

public final class FavoritesLoaderThread extends Thread {
    public final View view;

    public final BaseActivity.FavoriteClickListener clickListener;

    public FavoritesLoaderThread(BaseActivity.FavoriteClickListener clickListener, final View v) {
        super();
        this.clickListener = clickListener;
        this.view = v;
    }

    @Override
    public void run() {
        ArbDbCursor cursor = null;

        Credentials cMessages[] = null;
        try {
            // Index of the last filled slot; it stays -1 when nothing was added, which triggers
            // the hint message.
            int cvRowsIndex = -1;
            int countCur = 0;

            String strSQL = " select Number, ButGUID, Name from Fav where UserGUID = '" + AppHelper.userGuid + "' order by Number";

            cursor = AppHelper.getOpenOrUrlDatabase().rawQuery(strSQL);

            countCur = cursor.getCountRow();

            if (countCur > 0) {
                // the setting and sync entries come before the saved favorites
                boolean isSync = false;
                if (AppHelper.isSyncEnabled && AppHelper.connection.type != ArbSQLClass.TypeSQL.SQLite2) {
                    isSync = true;
                }
                boolean isSetting = PosAppHelper.canView("setting");
                ArbGlobal.addMes("isSync: " + isSync);
                // The setting slot is added to countCur, but the sync slot is added only to the
                // array length. Example: 3 favorites with both extras gives countCur 4 and an
                // array of 5.
                if (isSetting) {
                    countCur += 1;
                }
                if (isSync) {
                    cMessages = new Credentials[countCur + 1];
                } else {
                    cMessages = new Credentials[countCur];
                }
                if (isSetting) {
                    cvRowsIndex++;
                    cMessages[cvRowsIndex] = new Credentials();

                    cMessages[cvRowsIndex].password = clickListener.activity.getLang(R.string.acc_setting);
                    cMessages[cvRowsIndex].username = "setting";
                }
                if (isSync) {
                    cvRowsIndex++;
                    cMessages[cvRowsIndex] = new Credentials();

                    cMessages[cvRowsIndex].password = clickListener.activity.getLang(R.string.sync);
                    cMessages[cvRowsIndex].username = "sync";
                }
            } else {
                // With no rows the array is empty and no extra entries are made, so the loop adds
                // nothing and the hint is shown.
                cMessages = new Credentials[countCur];
            }

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                // Favorites whose button the user may not view take no slot; the array was sized
                // for every row, so unused slots stay null at its end.
                if (PosAppHelper.canView(cursor.getGuid("ButGUID"))) {

                    cvRowsIndex++;
                    cMessages[cvRowsIndex] = new Credentials();
                    cursor.getInt("Number");
                    cMessages[cvRowsIndex].password = cursor.getStr("Name");
                    cMessages[cvRowsIndex].username = cursor.getGuid("ButGUID");
                }

                cursor.moveToNext();

            }

            cursor.close();

            if (cvRowsIndex == -1) {
                clickListener.activity.showMes(R.string.mes_add_favorites_buttons_main_screen);
                return;
            }
            // Building the menu touches views, so it is posted to the activity's UI thread.
            clickListener.activity.runOnUiThread(new FavoritesUiRunnable(this, cMessages));


        } catch (Exception e) {

            // Any failure while closing the cursor is ignored, so the original error is still
            // logged.
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception ex) {
            }
            ArbGlobal.addError("DB374", e);
        }
    }
}
