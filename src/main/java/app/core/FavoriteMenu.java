/*
 * Menu of favourite entries built from the items array: startMenu adds one row per non-null entry,
 * keyed by its array index and labelled with its password field, and clickMenu uses that index to
 * pick the entry back out. An entry whose username is sync starts a sync from the activity stored
 * by showMenu; any other entry is passed to the main activity's clickPart.
 */
package app.core;

import android.view.View;
import android.widget.TextView;

import acc.db.arbdatabase.BaseActivity;

import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbMenu;

import com.Q_Link.smartpos.R;

final public class FavoriteMenu extends ArbMenu {

    public BaseActivity activity;
    public Credentials[] items;

    final public void showMenu(BaseActivity a, View view) {
        this.activity = a;
        super.execute(a, view);
    }

    @Override
    final public void clickMenu(int index) {
        try {
            if (items[index].username.equals("sync")) {
                AppHelper.mainActivity.syncInActivity(activity);
                return;
            }
            AppHelper.mainActivity.clickPart(items[index]);
        } catch (Exception ex) {
            ArbGlobal.addError("DB384", ex);
        }
    }

    @Override
    final public void setSizeTextView(TextView view) {
        AppHelper.setTextSize(view);
    }

    @Override
    final public void startMenu() {
        try {
            menu = AppHelper.getString(R.string.favorite);
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    addRow(i, items[i].password);
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("DB383", ex);
        }
    }
}
