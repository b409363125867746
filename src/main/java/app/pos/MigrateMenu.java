/*
 * Builds a small import menu for a MigrateBilling screen and sends the chosen row back to that
 * screen. bindMigrate stores the screen in target before passing it to the inherited execute.
 * startMenu always adds row 8 and adds row 10 only when isChanged() holds. clickMenu maps id 8 to
 * false and id 10 to true, and calls importForm for kind 0 or importSecondaryForm for any other
 * kind. Import failures are logged under "Acc1097" and do not propagate.
 */
package app.pos;

import acc.app.accapp.MigrateBilling;

import android.view.View;
import android.widget.TextView;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class MigrateMenu extends ChangeCheckMenu {

    /**
     * Only clickMenu looks at kind in a way that matters: 0 selects importForm and any other value
     * selects importSecondaryForm. Every other switch has identical branches.
     */
    public final int kind;
    /**
     * Set only by bindMigrate. clickMenu and setSizeTextView both read it, so bindMigrate has to
     * run before them.
     */
    public MigrateBilling target;

    public MigrateMenu(int kind) {
        this.kind = kind;
    }

    /**
     * target is assigned before super.execute, so anything execute calls back into already sees
     * the bound screen.
     */
    public final void bindMigrate(MigrateBilling user, View view) {
        switch (kind) {
            case 0:
                this.target = user;
                super.execute(user, view);
                break;
            default:
                this.target = user;
                super.execute(user, view);
                break;
        }
    }

    @Override
    public final void clickMenu(int id) {
        switch (kind) {
            case 0:
                try {
                    // Ids other than 8 and 10 fall through without doing anything. The boolean
                    // passed is false for the plain row and true for the row-10 variant.
                    if (id == 8) {
                        target.importForm(false);
                    } else if (id == 10) {
                        target.importForm(true);
                    }
                } catch (Exception th) {
                    // A missing target surfaces here too, because the NullPointerException is an
                    // Exception and is logged rather than rethrown.
                    ArbGlobal.addError("Acc1097", th);
                }
                break;
            default:
                try {
                    if (id == 8) {
                        target.importSecondaryForm(false);
                    } else if (id == 10) {
                        target.importSecondaryForm(true);
                    }
                } catch (Exception th) {
                    ArbGlobal.addError("Acc1097", th);
                }
                break;
        }
    }

    @Override
    public final void setSizeTextView(TextView tv) {
        switch (kind) {
            case 0:
                AppHelper.applyTextSize(target, tv);
                break;
            default:
                AppHelper.applyTextSize(target, tv);
                break;
        }
    }

    @Override
    public final void startMenu() {
        switch (kind) {
            case 0:
                menu = AppHelper.createMenu("menu");
                addRow(8, AppHelper.getLangText(R.string.form_import));
                // With isChanged() true the menu holds rows 8 then 10. Otherwise it holds only row
                // 8, although clickMenu would still act on id 10 if it were delivered.
                if (isChanged()) {
                    addRow(10, AppHelper.getLangText(R.string.latin_form_import));
                }
                break;
            default:
                menu = AppHelper.createMenu("menu");
                addRow(8, AppHelper.getLangText(R.string.form_import));
                if (isChanged()) {
                    addRow(10, AppHelper.getLangText(R.string.latin_form_import));
                }
                break;
        }
    }
}
