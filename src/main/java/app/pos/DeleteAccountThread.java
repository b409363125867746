/*
 * Deletes an account row on a background thread only when nothing references it: it counts
 * matching rows in EntryBondsItems, Bonds and Bills in turn and returns at the first nonzero
 * count, so an account in use is left untouched; errors are logged, not rethrown.
 */
package app.pos;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

public final class DeleteAccountThread extends Thread {
    public final String accountGuid;

    public DeleteAccountThread(String accountGuid) {
        this.accountGuid = accountGuid;
    }

    @Override
    public void run() {
        try {
            // Quotes are doubled so the value cannot break out of the SQL literal
            String guid = String.valueOf(accountGuid).replace("'", "''");
            String query = "EntryBondsItems";
            String where = "AccountGUID = '" + guid + "'";
            if (AppHelper.getDb().getCount(query, where) > 0)
                return;
            query = "Bonds";
            where = "AccountGUID = '" + guid + "'";
            if (AppHelper.getDb().getCount(query, where) > 0)
                return;
            query = "Bills";
            where = "CustAccGUID = '" + guid + "'";
            if (AppHelper.getDb().getCount(query, where) > 0)
                return;
            // Reached only after all three counts are zero; it uses the same escaped GUID as the
            // checks.
            String sQuery = " delete from Accounts where GUID = '" + guid + "'";
            AppHelper.getDb().execSQL(sQuery);
        } catch (Exception e) {
            ArbGlobal.addError("Acc746", e);
        }
    }
}
