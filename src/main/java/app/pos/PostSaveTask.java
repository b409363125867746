/*
 * Runs the follow-up steps on a PosBillActivity after an item is saved. It reloads the items,
 * selects the last live row and shows its quick prices. Then come optional color and size
 * handling, an optional calculator dialog, offers when finishFlag is set, and finally
 * shouldShowPrompt. An exception at any step skips all later steps and is logged under Acc478.
 */
package app.pos;

import acc.app.accapp.PosBillActivity;
import acc.app.accapp.SettingsActivity;

import arb.mhm.arbstandard.ArbGlobal;

public final class PostSaveTask implements Runnable {
    public final PosBillActivity activity;
    public final String guid;
    public final String title;
    public final String code1;
    public final String name1;
    public final String code2;
    public final String name2;
    public final boolean finishFlag;

    public PostSaveTask(PosBillActivity activity0, String guid0, String title0, String code10, String name10, String code20, String name20, boolean finishFlag0) {
        activity = activity0;
        guid = guid0;
        title = title0;
        code1 = code10;
        name1 = name10;
        code2 = code20;
        name2 = name20;
        finishFlag = finishFlag0;
    }

    @Override
    public void run() {
        try {
            // Items are reloaded first so that items and liveLastIndex point at the saved row
            // before it is selected.
            activity.loadBillItems(false);
            activity.itemsAdapter.selectByGuidRow(activity.items[activity.liveLastIndex].materialGuid);
            PosBillActivity.showQuickPrices(activity, guid, activity.items[activity.liveLastIndex].unitName);

            // Color handling runs only when the color field is enabled and the bill is not in
            // merge mode. A non-empty code1 sets the item colors; an empty one falls back to
            // onPairSelected with title and name1.
            if (activity.settings.isFieldColor && !activity.isMergeMode()) {
                if (!code1.equals("")) {
                    activity.itemsAdapter.setColorItems(code1);
                } else {
                    activity.onPairSelected(title, name1);
                }
            }

            // Size handling follows the color block, using code2 with setSizeItems, or
            // onConfigurationAttempt with name2 when code2 is empty.
            if (activity.settings.isFieldSize && !activity.isMergeMode()) {
                if (!code2.equals("")) {
                    activity.itemsAdapter.setSizeItems(code2);
                } else {
                    activity.onConfigurationAttempt(title, name2);
                }
            }

            if (SettingsActivity.isShowCalculatorAfterMaterial) {
                // Constructing the dialog is the whole step; the reference is not kept.
                new CalculatorDialog(activity);
            }

            if (finishFlag) {
                activity.applyOffers();
            }

            // The totals are recomputed last, after any applyOffers call.
            activity.shouldShowPrompt();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc478", ex);
        }
    }
}
