/*
 * Loads the account hierarchy into one flat array and computes account balances. loadChildren
 * walks the tree depth first, putting each account into the next slot of the LicenseInfo array
 * held in accounts. The array ends in preorder, with status holding each entry's depth. count is
 * shared across the recursion and marks the last filled slot. getBalance is static and uses none
 * of this state.
 */
package app.core;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import java.sql.SQLException;

public final class AccountTree {
    /**
     * Typed as Object: kind 1 puts a GUID string here, and other kinds stay null until
     * allocateAccounts stores a LicenseInfo array.
     */
    public Object accounts;
    /**
     * Starts at -1 for kinds other than 1, so the first loaded row lands at index 0.
     */
    public int count;

    public AccountTree(int kind) {
        // Kind 1 only holds an empty GUID; other kinds start an empty account list
        if (kind != 1) {
            count = -1;
            return;
        }
        accounts = "00000000-0000-0000-0000-000000000000";
        count = 0;
    }

    public final void allocateAccounts() throws SQLException {
        // Allocates only once, so all recursive loadChildren calls share one array sized to the
        // total Accounts row count.
        if ((LicenseInfo[]) accounts == null)
            accounts = new LicenseInfo[AppHelper.getAccountDatabase().getCount("Accounts")];
    }

    public static double getBalance(final String accountGuid, String customerGuid, boolean showAccount) {
        double balance = 0;
        try {
            if (accountGuid.equals("00000000-0000-0000-0000-000000000000"))
                return 0;
            if (SettingsStore.isMssqlFlagV()) {
                // When isMssqlFlagV is set, one stored procedure gives the whole balance from the
                // current date and time, the account and the default currency; its Balance column
                // is read with 0 as fallback.
                String sql = " exec proGetBalanceAccount '" + AppHelper.getDateTimeNow() + "', '" + sqlText(accountGuid) + "', '" + sqlText(AppHelper.defaultCurrency.guid) + "', '00000000-0000-0000-0000-000000000000', '', 1";
                balance = AppHelper.getDatabase().getDoubleSQL(sql, "Balance", 0);
            } else {
                ArbDbCursor cursor = null;
                String sql;
                // Otherwise up to three sums are added. The first is the account's stored Debit
                // minus Credit or, with showAccount false, the net of its posted, non-recycled
                // entry-bond lines. The second is the customer's unexported Pos TotalNet with
                // PayType 1. The third is Credit minus Debit of unexported PosBonds whose contra
                // account is this one. Example: 500 + 120 + (-30) gives 590.
                if (showAccount) {
                    sql = " select (Accounts.Debit - Accounts.Credit) as Total from Accounts ";
                    sql += " where Accounts.GUID = '" + sqlText(accountGuid) + "' ";
                } else {
                    sql = " select sum(EntryBondsItems.Debit-EntryBondsItems.Credit) as Total from EntryBonds ";
                    sql += " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID ";
                    sql += " where EntryBondsItems.AccountGUID = '" + sqlText(accountGuid) + "' ";
                    sql += " and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) ";
                }
                try {
                    cursor = AppHelper.getDatabase().rawQuery(sql);
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast())
                        balance += cursor.getDouble("Total");
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
                // Skipped for the all-zero customer GUID; a null customerGuid throws here, and the
                // catch then returns the sum built so far.
                if (!customerGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    sql = " select sum(TotalNet) as Total from Pos ";
                    sql += " where (CustomerGUID = '" + sqlText(customerGuid) + "') ";
                    sql += "and (IsRecycleBin = 0) ";
                    sql += "and (PayType = " + Integer.toString(1) + ") ";
                    sql += "and (IsExport = 0) ";
                    cursor = AppHelper.getDatabase().rawQuery(sql);
                    try {
                        cursor.moveToFirst();
                        if (!cursor.isAfterLast())
                            balance += cursor.getDouble("Total");
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
                sql = " select sum(Credit-Debit) as Total from PosBonds";
                sql += " where (ContraAccGUID = '" + sqlText(accountGuid) + "') ";
                sql += "and (IsExport = 0) ";
                sql += "and (PosBonds.IsRecycleBin = 0) ";
                cursor = AppHelper.getDatabase().rawQuery(sql);
                try {
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast())
                        balance += cursor.getDouble("Total");
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB481", e);
        }
        return balance;
    }

    private static String sqlText(String value) {
        // Doubles each single quote so the value stays inside its quoted SQL literal, turning a'b
        // into a''b.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns true when parentGuid has at least one child row. Children are read in Code order,
     * and each gets status level + 1, plus active when it has children of its own. Example from
     * level 0: A goes to slot 0 with status 1, A's child to slot 1 with status 2, and sibling B to
     * slot 2.
     */
    public final boolean loadChildren(final String parentGuid, int level) {
        boolean isReturn = false;
        try {
            allocateAccounts();
            String sql = " select GUID, Name, Code, LatinName from Accounts ";
            sql += " where ParentGUID = '" + sqlText(parentGuid) + "' ";
            sql += " order by Code ";
            ArbDbCursor cursor = AppHelper.getAccountDatabase().rawQuery(sql);
            boolean hasChildren = false;
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    count++;
                    LicenseInfo[] items = (LicenseInfo[]) accounts;
                    items[count] = new LicenseInfo(0);
                    items[count].guid = cursor.getGuid("GUID");
                    items[count].name = cursor.getStr("Name");
                    items[count].code = cursor.getStr("Code");
                    items[count].notes = cursor.getStr("LatinName");
                    // The recursion below moves count, so keep this row's index
                    int index = count;
                    items[index].status = level + 1;
                    if (loadChildren(items[index].guid, items[index].status))
                        items[index].active = true;
                    cursor.moveToNext();
                    hasChildren = true;
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            isReturn = hasChildren;
        } catch (Exception e) {
            ArbGlobal.addError("DB341", e);
        }
        return isReturn;
    }
}
