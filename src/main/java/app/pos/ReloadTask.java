package app.pos;

import acc.app.accapp.PosBillActivity;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * Reloads the bill items and then selects the item at index.
 */
public final class ReloadTask implements Runnable {

    public final PosBillActivity owner;
    public final int index;
    public final boolean refresh;

    public ReloadTask(PosBillActivity owner, int index, boolean refresh) {
        this.owner = owner;
        this.index = index;
        this.refresh = refresh;
    }

    @Override
    public void run() {
        try {
            owner.loadBillItems(false);
            // index must be a valid position in items after the reload. Totals are updated last,
            // after the optional refresh.
            owner.itemsAdapter.selectByGuidRow(owner.items[index].materialGuid);
            if (refresh) owner.applyOffers();
            owner.shouldShowPrompt();
        }
        catch (Exception e) {ArbGlobal.addError("Acc1013", e);}
    }
}
