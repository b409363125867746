/*
 * Worker thread that reloads a fund's movements for one account and description after clearing its
 * selection with index -1. The finally block always closes the fund's wait dialog, even when
 * loading fails, and failures are only logged.
 */
package app.pos;

import acc.app.accapp.MovementFund;

import arb.mhm.arbstandard.ArbGlobal;

public final class FundMovementTask extends Thread {
    public final MovementFund fund;
    public final String accountGuid;
    public final String description;

    public FundMovementTask(MovementFund target, String targetAccountGuid, String description) {
        this.fund = target;
        this.accountGuid = targetAccountGuid;
        this.description = description;
    }

    @Override
    public final void run() {
        try {
            MovementFund target = this.fund;
            target.selectedIndex = -1;
            target.loadMovement(this.accountGuid, this.description, true);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc894", ex);
        } finally {
            this.fund.closeDialogWait(null);
        }
    }
}
