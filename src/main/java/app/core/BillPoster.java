/*
 * Turns one saved bill into journal lines and writes them to EntryBondsItems. post reads the Bills
 * row and its BillsPatterns row and resolves the account and cost GUIDs into instance fields. It
 * then loads the BillItems and calls postBillItems, which calls addEntry again and again to fill
 * the entries array. Only after that does post delete the old lines under entryGuid, insert debit
 * lines and then credit lines, and check that the entry balances. All steps share state through
 * the instance fields, so postBillItems relies on post having set them first.
 */
package app.core;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;
import app.pos.PosAppHelper;
import app.pos.QueryBuilder;
import com.Q_Link.smartpos.R;

import java.sql.SQLException;

/**
 * Posts a saved bill as its journal entry: reads the bill, its pattern and items, and writes the
 * debit and credit lines into EntryBondsItems under the bill's EntryGUID.
 */
public final class BillPoster {
    /**
     * Static, so each constructor call replaces the connection for every instance. post uses it
     * for bill reads, the delete and the inserts, while addEntry and the pattern lookups go
     * through AppContext.getDatabase().
     */
    public static ArbDbSQL db;
    /**
     * Read from the bill's EntryGUID. It is the ParentGUID of every inserted line and the key for
     * the delete and the balance check. postBillItems adds no lines while it is the all-zero GUID.
     */
    public String entryGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * Starts as the bill's CustAccGUID and may be swapped for the customer's AccountGUID in post.
     * It is the counter side of most journal pairs.
     */
    public String custAccGuid = "00000000-0000-0000-0000-000000000000";
    public String currencyGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * Copied, together with currencyGuid, onto every line that addEntry creates, including split
     * child lines.
     */
    public double currencyVal = 1;
    public String notes = "";
    /**
     * Read from the bill. Values 0, 2, 3, 4 and 5 allow the customer cash entry. Value 1 blanks
     * the notes on the customer's item lines.
     */
    public int payType;
    public double discount;
    public double extra;
    public double tax;
    public double payCash;
    public double payBank;
    public int itemCount = 0;

    /**
     * Passed as isCredit for one side of each pair and negated for the other, so flipping it swaps
     * the debit and credit columns of every line.
     */
    public boolean isInput = true;
    /**
     * The four cost flags come from the pattern. They only take effect when the bill's CostGUID is
     * not all-zero, and each one overwrites its own group of resolved cost GUIDs with costGuid.
     */
    public boolean isCostBelongsItems = false;
    public boolean isCostBelongsCustomer = false;
    public boolean isCostBelongsAccTotal = false;
    public boolean isCostBelongsAccTotalContra = false;

    /**
     * Taken from the pattern, then cleared in post unless payType allows it and the bill has a
     * customer. If it is still true, postBillItems ends with two settlement lines.
     */
    public boolean isIncludeCustCashEntry = false;

    /**
     * Keeps the bill's own CustAccGUID from before post swaps custAccGuid for the customer's
     * account. The settlement lines move the customer balance onto this account.
     */
    public String originalCustAccGuid = "00000000-0000-0000-0000-000000000000";

    /**
     * Overwritten only while it is all-zero, so on a reused instance it keeps the first pattern's
     * DefCashAccGUID.
     */
    public String fallbackCashAccGuid = "00000000-0000-0000-0000-000000000000";
    public String defCashAccGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * The def* fields are the pattern's account GUIDs. postBillItems uses them as the account and
     * contra-account of lines.
     */
    public String defBillAccGuid = "00000000-0000-0000-0000-000000000000";
    public String defDiscAccGuid = "00000000-0000-0000-0000-000000000000";
    public String defExtraAccGuid = "00000000-0000-0000-0000-000000000000";
    public String defDiscItemAccGuid = "00000000-0000-0000-0000-000000000000";
    public String defExtraItemAccGuid = "00000000-0000-0000-0000-000000000000";
    public String defStoreGuid = "00000000-0000-0000-0000-000000000000";
    public String defTaxAccGuid = "00000000-0000-0000-0000-000000000000";
    public String defVatAccGuid = "00000000-0000-0000-0000-000000000000";
    public String defBonusAccGuid = "00000000-0000-0000-0000-000000000000";
    public String defBonusContraAccGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * The fields without the def prefix hold PosAppHelper.getCostCenterGuid results for the
     * matching def account. postBillItems passes them as the costGUID argument, so they end up in
     * the CostGUID column.
     */
    public String custSideAccGuid = "00000000-0000-0000-0000-000000000000";
    public String cashAccGuid = "00000000-0000-0000-0000-000000000000";
    public String billAccGuid = "00000000-0000-0000-0000-000000000000";
    public String discAccGuid = "00000000-0000-0000-0000-000000000000";
    public String extraAccGuid = "00000000-0000-0000-0000-000000000000";
    public String discItemAccGuid = "00000000-0000-0000-0000-000000000000";
    public String extraItemAccGuid = "00000000-0000-0000-0000-000000000000";
    public String taxAccGuid = "00000000-0000-0000-0000-000000000000";
    public String vatAccGuid = "00000000-0000-0000-0000-000000000000";
    public String bonusAccGuid = "00000000-0000-0000-0000-000000000000";
    public String bonusContraAccGuid = "00000000-0000-0000-0000-000000000000";
    public String defBankAccGuid = "00000000-0000-0000-0000-000000000000";
    public String defCardAccGuid = "00000000-0000-0000-0000-000000000000";
    public String defGiftAccGuid = "00000000-0000-0000-0000-000000000000";
    public String defPaypalAccGuid = "00000000-0000-0000-0000-000000000000";

    /**
     * The bill's CostGUID. When it is not all-zero, it replaces the resolved cost GUIDs picked by
     * the isCostBelongs flags.
     */
    public String costGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * Copied from entryAccGuid before the cost overrides run. It is the cost on the customer side
     * of item and payment lines and is replaced by costGuid when isCostBelongsCustomer is set.
     */
    public String billAccountGuid = "00000000-0000-0000-0000-000000000000";
    public String bankAccGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * Resolved from custAccGuid after the customer swap. It is the cost on the customer side of
     * discount, extra, tax, positive VAT and item-discount and item-extra totals.
     */
    public String entryAccGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * From the pattern. When it is 0, post skips the bonus price lookup, and it is passed to
     * MaterialPrices.getBonusPrice when the lookup runs.
     */
    public int defBonusPrice;

    /**
     * Fixed capacity of 10000 lines. addEntry writes at ++entryCount with no bound check, so the
     * 10001st line throws ArrayIndexOutOfBoundsException.
     */
    public EntryLine[] entries = new EntryLine[10000];
    /**
     * Index of the last filled slot; -1 means empty. That is why the loops over entries use k <=
     * entryCount.
     */
    public int entryCount = -1;

    /**
     * A one-slot cache of the Type of the last account addEntry looked up. hasCostCenterAccounts
     * is set by post when any Accounts row has Type 4.
     */
    public String lastAccountGuid = "00000000-0000-0000-0000-000000000000";
    public boolean hasCostCenterAccounts = false;
    public int lastAccountType = 1;

    /**
     * Stores the connection in the static field shared by all instances; every other field keeps
     * its declared default.
     */
    public BillPoster(ArbDbSQL db) {
        BillPoster.db = db;
    }

    /**
     * Appends journal lines for one amount: the debit parameter is the amount, and isCredit moves
     * it into the credit column. For a type-4 account it appends one line per child; otherwise it
     * appends a single line. For example, 200 credited to a type-4 account with children at rates
     * 60 and 40 yields credits of 120 and 80.
     */
    public final void addEntry(String accGUID, String contraAccGUID, double debit, String costGUID, String notes, boolean isCredit)
            throws SQLException {
        ArbDbCursor cur;
        int accType = 1;

        // Child splitting only happens once post has found type-4 accounts; until then accType
        // stays 1 and every amount goes to the given account. The type of the last looked-up
        // account is cached, so repeated calls for the same GUID skip the query.
        if (hasCostCenterAccounts) {
            if (lastAccountGuid.equals(accGUID)) {
                accType = lastAccountType;
            } else {
                accType = AppContext.getDatabase().getValueInt(
                        "Accounts",
                        "Type",
                        QueryBuilder.build("GUID = '", accGUID, "'"),
                        1
                );
                lastAccountGuid = accGUID;
                lastAccountType = accType;
            }
        }

        boolean isDebit = !isCredit;
        double credit = 0.0;
        // Zero or negative amounts add nothing, so negative item values or discounts never reach
        // the journal. The account-type lookup above has already run and been cached by then.
        if (debit <= 0.0) {
            return;
        }

        if (isDebit) {
            credit = 0;
        } else {
            credit = debit;
            debit = 0;
        }

        // type 4 accounts split the amount over their AccountItems by rate
        if (accType == 4) {
            // Rates are read as percentages of the amount. If a type-4 account has no AccountItems
            // rows, the amount is dropped entirely, and if the rates do not add up to 100, the
            // child lines do not add up to the amount.
            String groupDetailQuery = QueryBuilder.build(
                    " select Accounts.GUID, Accounts.Name, AccountItems.Rate, Accounts.IsForceCostCenter, Accounts.CostGUID from AccountItems " +
                            " inner join Accounts on Accounts.GUID = AccountItems.AccountGUID " +
                            " where AccountItems.ParentGUID = '", accGUID, "'"
            );
            cur = AppContext.getDatabase().rawQuery(groupDetailQuery);

            try {
                cur.moveToFirst();
                cur.getCountRow();

                String subAccGuid = "";
                double subDebit;
                double subCredit;

                while (!cur.isAfterLast()) {

                    subAccGuid = cur.getGuid("GUID");
                    cur.getStr("Name");
                    subDebit = (debit * cur.getDouble("Rate")) / 100;
                    subCredit = (credit * cur.getDouble("Rate")) / 100;

                    String subCostGuid;
                    // The child's own CostGUID is used only when the child has IsForceCostCenter
                    // set and that CostGUID is not all-zero; in every other case the caller's
                    // costGUID is kept.
                    if (cur.getBool("IsForceCostCenter")) {
                        if (!cur.getGuid("CostGUID").equals("00000000-0000-0000-0000-000000000000")) {
                            subCostGuid = cur.getGuid("CostGUID");
                        } else {
                            subCostGuid = costGUID;
                        }
                    } else {
                        subCostGuid = costGUID;
                    }

                    // Pre-increment: the first line goes to slot 0 because entryCount starts at
                    // -1.
                    entryCount++;
                    entries[entryCount] = new EntryLine();
                    entries[entryCount].account = subAccGuid;
                    entries[entryCount].contraAccount = contraAccGUID;
                    entries[entryCount].debit = subDebit;
                    entries[entryCount].credit = subCredit;
                    entries[entryCount].costGuid = subCostGuid;
                    entries[entryCount].currencyGuid = currencyGuid;
                    entries[entryCount].currencyVal = currencyVal;
                    entries[entryCount].notes = notes;

                    cur.moveToNext();
                }
            } finally {
                // Closing in finally releases the cursor even if reading a child row throws.
                cur.close();
            }
        } else {
            entryCount++;
            entries[entryCount] = new EntryLine();

            entries[entryCount].account = accGUID;
            entries[entryCount].contraAccount = contraAccGUID;
            entries[entryCount].debit = debit;
            entries[entryCount].credit = credit;
            entries[entryCount].costGuid = costGUID;
            entries[entryCount].currencyGuid = currencyGuid;
            entries[entryCount].currencyVal = currencyVal;
            entries[entryCount].notes = notes;
        }
    }

    /**
     * Order matters: the bill, then the pattern, then the account resolution, the customer swap,
     * the cost overrides, the items, the lines and finally the writes. An exception thrown
     * anywhere before the delete leaves the existing EntryBondsItems rows untouched.
     */
    public final void post(String billGuid) throws Exception {
        String sql = " select Date, DateTime, Number, CustGUID, CostGUID, EntryGUID, BillsPatternsGUID, CustAccGUID, PayType, Total, Disc, Extra, Tax, PayCash, PayBank, CurrencyGUID, CurrencyVal from Bills where GUID = '" + billGuid + "' ";
        String dateBill = "";
        String dateTimeBill = "";
        String custGuid = "00000000-0000-0000-0000-000000000000";
        String patternGuid = "00000000-0000-0000-0000-000000000000";
        BillItem[] billItems;
        ArbDbCursor cur = null;
        // Pre-incremented for each item row, so the first item lands in billItems[0].
        int i = -1;

        try {
            cur = db.rawQuery(sql);
            cur.moveToFirst();

            // If no bill row matches, the fields keep their earlier values. On a new instance that
            // means patternGuid and entryGuid stay all-zero.
            if (!cur.isAfterLast()) {
                dateBill = cur.getDate("Date");
                dateTimeBill = cur.getDateTime("DateTime");
                custGuid = cur.getGuid("CustGUID");
                entryGuid = cur.getGuid("EntryGUID");
                custAccGuid = cur.getGuid("CustAccGUID");
                patternGuid = cur.getGuid("BillsPatternsGUID");
                payType = cur.getInt("PayType");
                cur.getDouble("Total");
                discount = cur.getDouble("Disc");
                extra = cur.getDouble("Extra");
                tax = cur.getDouble("Tax");
                payCash = cur.getDouble("PayCash");
                payBank = cur.getDouble("PayBank");
                currencyGuid = cur.getGuid("CurrencyGUID");
                currencyVal = cur.getDouble("CurrencyVal");
                costGuid = cur.getGuid("CostGUID");
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        // Any failure while loading the pattern or resolving accounts is logged under DB145 and
        // rethrown, which stops post before any line is deleted or written.
        try {
            String installationsSql =
                    " select * from BillsPatterns " +
                            " where GUID = '" + patternGuid + "' ";

            ArbDbCursor installations = null;
            try {
                installations = AppContext.getDatabase().rawQuery(installationsSql);
                installations.moveToFirst();

                if (!installations.isAfterLast()) {
                    isInput = installations.getBool("IsInput");
                    installations.getBool("IsAutoEntry");
                    installations.getBool("IsNotGenerateEntry");

                    isCostBelongsItems = installations.getBool("IsCostBelongsItems");
                    isCostBelongsCustomer = installations.getBool("IsCostBelongsCustomer");
                    isCostBelongsAccTotal = installations.getBool("IsCostBelongsAccTotal");
                    isCostBelongsAccTotalContra = installations.getBool("IsCostBelongsAccTotalContra");

                    // Only the first pattern read on an instance sets the fallback cash account.
                    // Later posts keep that value even when their pattern differs.
                    if (fallbackCashAccGuid.equals("00000000-0000-0000-0000-000000000000")) {
                        fallbackCashAccGuid = installations.getGuid("DefCashAccGUID");
                    }

                    defCashAccGuid = installations.getGuid("DefCashAccGUID");
                    defBillAccGuid = installations.getGuid("DefBillAccGUID");
                    defDiscAccGuid = installations.getGuid("DefDiscAccGUID");
                    defExtraAccGuid = installations.getGuid("DefExtraAccGUID");
                    defDiscItemAccGuid = installations.getGuid("DefDiscItemAccGUID");
                    defExtraItemAccGuid = installations.getGuid("DefExtraItemAccGUID");
                    defTaxAccGuid = installations.getGuid("DefTaxAccGUID");
                    defVatAccGuid = installations.getGuid("DefVatAccGUID");
                    defStoreGuid = installations.getGuid("DefStoreGUID");
                    defBonusAccGuid = installations.getGuid("DefBonusAccGUID");
                    defBankAccGuid = installations.getGuid("DefBankAccGUID");
                    defCardAccGuid = installations.getGuid("DefCardAccGUID");
                    defGiftAccGuid = installations.getGuid("DefGiftAccGUID");
                    defPaypalAccGuid = installations.getGuid("DefPaypalAccGUID");
                    defBonusContraAccGuid = installations.getGuid("DefBonusContraAccGUID");
                    installations.getInt("Type");
                    defBonusPrice = installations.getInt("DefBonusPrice");
                    isIncludeCustCashEntry = installations.getBool("IsIncludeCustCashEntry");
                }
            } finally {
                if (installations != null) {
                    installations.close();
                }
            }

            // When the pattern leaves item discount or item extra accounts all-zero, they fall
            // back to the bill-level discount and extra accounts. This runs before resolution so
            // the resolved cost GUIDs match.
            if (defDiscItemAccGuid.equals("00000000-0000-0000-0000-000000000000")) {
                defDiscItemAccGuid = defDiscAccGuid;
            }
            if (defExtraItemAccGuid.equals("00000000-0000-0000-0000-000000000000")) {
                defExtraItemAccGuid = defExtraAccGuid;
            }

            // The results of this call and of the card, gift and Paypal calls below are discarded;
            // only the assigned calls feed later steps.
            PosAppHelper.getCostCenterGuid(fallbackCashAccGuid);
            cashAccGuid = PosAppHelper.getCostCenterGuid(defCashAccGuid);
            billAccGuid = PosAppHelper.getCostCenterGuid(defBillAccGuid);
            discAccGuid = PosAppHelper.getCostCenterGuid(defDiscAccGuid);
            extraAccGuid = PosAppHelper.getCostCenterGuid(defExtraAccGuid);
            discItemAccGuid = PosAppHelper.getCostCenterGuid(defDiscItemAccGuid);
            extraItemAccGuid = PosAppHelper.getCostCenterGuid(defExtraItemAccGuid);
            taxAccGuid = PosAppHelper.getCostCenterGuid(defTaxAccGuid);
            vatAccGuid = PosAppHelper.getCostCenterGuid(defVatAccGuid);
            bonusAccGuid = PosAppHelper.getCostCenterGuid(defBonusAccGuid);
            bankAccGuid = PosAppHelper.getCostCenterGuid(defBankAccGuid);
            PosAppHelper.getCostCenterGuid(defCardAccGuid);
            PosAppHelper.getCostCenterGuid(defGiftAccGuid);
            PosAppHelper.getCostCenterGuid(defPaypalAccGuid);
            bonusContraAccGuid = PosAppHelper.getCostCenterGuid(defBonusContraAccGuid);
            // Type-4 splitting in addEntry is switched on only if at least one Accounts row has
            // Type 4.
            int costCount = AppContext.getDatabase().getCount("Accounts", "Type = 4");
            hasCostCenterAccounts = costCount > 0;
        } catch (Exception ex) {
            ArbGlobal.addError("DB145", ex);
            throw ex;
        }

        // The customer cash entry survives only when three things hold: the pattern enables it,
        // payType is 0, 2, 3, 4 or 5, and the bill has a customer. In that case custSideAccGuid is
        // resolved from the bill's account before custAccGuid is replaced by the customer's
        // AccountGUID.
        if (isIncludeCustCashEntry) {
            if ((payType == 0)
                    || (payType == 2)
                    || (payType == 3)
                    || (payType == 4)
                    || (payType == 5)) {
                if (!custGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    originalCustAccGuid = custAccGuid;
                    custSideAccGuid = PosAppHelper.getCostCenterGuid(custAccGuid);
                    custAccGuid = AppContext.getDatabase().getValueGuid("Customers", "AccountGUID",
                            QueryBuilder.build("GUID = '", custGuid, "'"));
                } else {
                    isIncludeCustCashEntry = false;
                }
            } else {
                isIncludeCustCashEntry = false;
            }
        } else {
            isIncludeCustCashEntry = false;
        }

        // Resolved after the possible swap, so with the cash entry it follows the customer's
        // account rather than the bill's.
        entryAccGuid = PosAppHelper.getCostCenterGuid(custAccGuid);
        billAccountGuid = entryAccGuid;

        // These overrides run after billAccountGuid was copied from entryAccGuid, so replacing
        // entryAccGuid for AccTotalContra does not change billAccountGuid. Each flag writes a
        // separate group of fields.
        if (!costGuid.equals("00000000-0000-0000-0000-000000000000")) {
            if (isCostBelongsItems) {
                billAccGuid = costGuid;
            }

            if (isCostBelongsCustomer) {
                cashAccGuid = costGuid;
                bankAccGuid = costGuid;
                billAccountGuid = costGuid;
                custSideAccGuid = costGuid;
            }

            if (isCostBelongsAccTotal) {
                discAccGuid = costGuid;
                extraAccGuid = costGuid;
                taxAccGuid = costGuid;
                vatAccGuid = costGuid;
                bonusAccGuid = costGuid;
            }

            if (isCostBelongsAccTotalContra) {
                bonusContraAccGuid = costGuid;
                entryAccGuid = costGuid;
            }
        }

        //load bill items
        sql =
                " select it.Number as Number, it.CostGUID, it.Printer, it.BonusQty, it.Disc, it.Extra, it.GUID as GUID, it.MaterialGUID as MaterialGUID," +
                        " Materials." + AppContext.getNameColumn() + " as MaterialName," +
                        " it.Price as Price, it.Qty as Qty, it.VAT, it.Notes as Notes " +
                        " ,it.Unity as UnityID " +
                        " ,case it.Unity " +
                        "   When 1 then Materials.Unit2 " +
                        "   When 2 then Materials.Unit3 " +
                        "   When 3 then Materials.Unit4 " +
                        "   When 4 then Materials.Unit5 " +
                        "   else Materials.Unity " +
                        " end as UnityName " +
                        " ,case it.Unity " +
                        "   When 1 then Materials.Unit2Fact " +
                        "   When 2 then Materials.Unit3Fact " +
                        "   When 3 then Materials.Unit4Fact " +
                        "   When 4 then Materials.Unit5Fact " +
                        "   else 1 " +
                        " end as Fact " +
                        " , Coalesce(Taxes." + AppContext.getNameColumn() + ", '') as TaxName " +
                        " , Coalesce(Taxes.Price, 0) as TaxPrice " +
                        " , Coalesce(Taxes.Type, 0) as TaxType " +
                        " from BillItems as it " +
                        " inner join Materials on Materials.GUID = MaterialGUID " +
                        " left join Taxes on Taxes.GUID = TaxGUID " +
                        " where it.ParentGUID = '" + billGuid + "' " +
                        " order by it.Number ";

        try {
            cur = db.rawQuery(sql);
            // The array is sized from the row count before iterating, so the loop below fills
            // exactly itemCount slots, in the order given by Number.
            itemCount = cur.getCountRow();
            billItems = new BillItem[itemCount];
            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                i++;
                billItems[i] = new BillItem();

                billItems[i].factor = cur.getDouble("Fact");
                billItems[i].quantity = cur.getDouble("Qty");
                billItems[i].price = cur.getDouble("Price");

                // Divides the stored quantity by the unit factor; a stored Qty of 24 with Fact 12
                // becomes 2, which is then multiplied by Price. A zero factor leaves the quantity
                // unchanged.
                if (billItems[i].factor != 0) {
                    billItems[i].quantity = billItems[i].quantity / billItems[i].factor;
                }

                billItems[i].materialName = cur.getStr("MaterialName");
                cur.getStr("TaxName");
                billItems[i].taxPrice = cur.getDouble("TaxPrice");
                billItems[i].taxType = cur.getInt("TaxType");
                billItems[i].discount = cur.getDouble("Disc");
                billItems[i].extra = cur.getDouble("Extra");
                billItems[i].bonusQty = cur.getDouble("BonusQty");
                billItems[i].vat = cur.getDouble("VAT");
                billItems[i].materialGuid = cur.getGuid("MaterialGUID");
                billItems[i].unityId = cur.getInt("UnityID");
                billItems[i].costGuid = cur.getGuid("CostGUID");

                // The bonus price is looked up only when four things hold: the item has a bonus
                // quantity, defBonusPrice is set, and both bonus accounts are set. The bonus
                // quantity is divided by the same unit factor as the main quantity.
                if ((billItems[i].bonusQty != 0)
                        && (defBonusPrice != 0)
                        && !defBonusAccGuid.equals("00000000-0000-0000-0000-000000000000")
                        && !defBonusContraAccGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    if (billItems[i].factor != 0) {
                        billItems[i].bonusQty = billItems[i].bonusQty / billItems[i].factor;
                    }
                    billItems[i].bonusPrice = MaterialPrices.getBonusPrice(
                            billItems[i].materialGuid,
                            defBonusPrice,
                            billItems[i].unityId
                    );
                }

                cur.moveToNext();
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        // Lines are built before the delete, so a missing-account exception in postBillItems keeps
        // the previously posted lines intact.
        postBillItems(billItems);

        String deleteEntryItemsSql =
                "delete from EntryBondsItems where ParentGUID = '" + entryGuid + "'";
        // Removes every line already under this entry, so posting the same bill again replaces its
        // lines instead of adding to them.
        db.execSQL(deleteEntryItemsSql);

        //insert entries to db
        int count = 0;
        ArbDbStatement stmtEntry;

        // Pass 0 inserts lines with a positive debit and pass 1 lines with a positive credit. All
        // debits are therefore numbered first, from 1 upward by count. addEntry never fills both
        // columns, so no line is inserted twice.
        for (int j = 0; j <= 1; j++) {
            for (int k = 0; k <= entryCount; k++) {
                if (!((entries[k].debit > 0) && (j == 0)) &&
                        !((entries[k].credit > 0) && (j == 1)))
                    continue;

                count++;
                stmtEntry = db.compileStatement(
                        " insert into EntryBondsItems " +
                                " (Number, GUID, AccountGUID, ContraAccGUID, Debit, Credit, CurrencyGUID, CurrencyVal, Date, DateTime, Notes, ParentGUID, CostGUID) " +
                                " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

                stmtEntry.bindInt(1, count);
                // Every inserted line gets a fresh GUID, while Date, DateTime and ParentGUID are
                // the same for the whole entry.
                stmtEntry.bindGuid(2, ArbSQLGlobal.newGuid());
                stmtEntry.bindGuid(3, entries[k].account);
                stmtEntry.bindGuid(4, entries[k].contraAccount);
                stmtEntry.bindDouble(5, entries[k].debit);
                stmtEntry.bindDouble(6, entries[k].credit);
                stmtEntry.bindGuid(7, entries[k].currencyGuid);
                stmtEntry.bindDouble(8, entries[k].currencyVal);
                stmtEntry.bindDate(9, dateBill);
                stmtEntry.bindDateTime(10, dateTimeBill);
                stmtEntry.bindStr(11, entries[k].notes);
                stmtEntry.bindGuid(12, entryGuid);
                stmtEntry.bindGuid(13, entries[k].costGuid);
                stmtEntry.executeInsert();
            }
        }

        // Sums Debit minus Credit over what was actually written. If AppContext.isEqual rejects
        // the result, only an error message with the formatted amount is shown; the lines stay
        // written and nothing is thrown.
        String balanceSql = "select sum(Debit-Credit) as Balance from EntryBondsItems " +
                "where ParentGUID = '" + entryGuid + "'";
        double balance = db.getDoubleSQL(balanceSql, "Balance", 0.0);

        if (!AppContext.isEqual(balance)) {
            String balanceValue = PosAppHelper.formatAmountWithSettings(balance, false);
            AppContext.showError(
                    AppContext.getString(R.string.meg_indus_unbalanced) + ": " + balanceValue
            );
        }
    }

    /**
     * Appends every journal pair for the bill in a fixed order: items, bonus, discount, extra,
     * tax, payments, item discounts and extras, VAT and settlement. It uses the fields set by post
     * and throws when an amount needs a pattern account that is all-zero.
     */
    public final void postBillItems(BillItem[] billItems) throws Exception {
        double sumItems = 0;

        if (entryGuid.equals("00000000-0000-0000-0000-000000000000"))
            return;

        // Only the total of items without their own cost feeds the customer line. The result of
        // the with-cost call is discarded.
        sumItems = sumItemsByCost(billItems, false);
        sumItemsByCost(billItems, true);

        //customer with bill side
        addEntry(custAccGuid, defBillAccGuid, sumItems, billAccountGuid,
                 payType != 1 ? notes : "", isInput);

        //bill with cost
        for (int i = 0; i < itemCount; i++) {
            // Items with their own cost get a separate customer line carrying that cost. For
            // example, an item of quantity 2 at price 5 adds a customer line of 10 with the item's
            // cost.
            if (!billItems[i].costGuid.equals("00000000-0000-0000-0000-000000000000")) {
                addEntry(custAccGuid, defBillAccGuid,
                         (billItems[i].quantity * billItems[i].price),
                         billItems[i].costGuid,
                         payType != 1 ? notes : "",
                         isInput);
            }
        }

        //bill with items
        for (int i = 0; i < itemCount; i++) {
            // One bill-account line per item, on the side opposite the customer lines and noted
            // with the material name. The cost is the item's own cost if it has one, otherwise
            // billAccGuid.
            if ((billItems[i].quantity * billItems[i].price) != 0) {
                addEntry(defBillAccGuid, custAccGuid,
                         (billItems[i].quantity * billItems[i].price),
                         (!billItems[i].costGuid.equals("00000000-0000-0000-0000-000000000000")) ?
                                 billItems[i].costGuid : billAccGuid,
                         billItems[i].materialName,
                        !isInput);
            }
        }

        //bonus quantity value
        double sumBonus = 0.0;

        for (int i = 0; i < itemCount; i++) {
            // Total bonus value is bonusQty times bonusPrice over items where both are non-zero.
            // Three bonus items of value 4 each give 12 on the contra line and 4 on each item
            // line.
            if ((billItems[i].bonusQty != 0.0) && (billItems[i].bonusPrice != 0.0))
                sumBonus += billItems[i].bonusQty * billItems[i].bonusPrice;
        }

        if (sumBonus != 0.0) {
            addEntry(defBonusContraAccGuid, defBonusAccGuid, sumBonus, bonusContraAccGuid,
                     AppContext.getLabel("Gifts"), isInput);

            for (int i = 0; i < itemCount; i++) {
                if ((billItems[i].bonusQty != 0.0) && (billItems[i].bonusPrice != 0.0)) {
                    addEntry(defBonusAccGuid, defBonusContraAccGuid,
                             billItems[i].bonusQty * billItems[i].bonusPrice,
                             bonusAccGuid,
                             billItems[i].materialName + " (" + AppContext.getString(R.string.gifts),
                             !isInput);
                }
            }
        }

        //bill discount
        if (!defDiscAccGuid.equals("00000000-0000-0000-0000-000000000000")) {
            // The bill discount is skipped silently when its account is all-zero, whereas extra
            // and tax below throw in that case.
            if (discount != 0.0) {
                addEntry(defDiscAccGuid, custAccGuid, discount, discAccGuid, "", isInput);
                addEntry(custAccGuid, defDiscAccGuid, discount, entryAccGuid, "", !isInput);
            }
        }

        //bill extra
        if (extra != 0.0) {
            // A non-zero bill extra without an extra account throws, which aborts post before
            // anything is deleted.
            if (defExtraAccGuid.equals("00000000-0000-0000-0000-000000000000"))
                throw new Exception(AppContext.getString(R.string.mes_please_confirm_additional_account));

            addEntry(defExtraAccGuid, custAccGuid, extra, extraAccGuid, "", !isInput);
            addEntry(custAccGuid, defExtraAccGuid, extra, entryAccGuid, "", isInput);
        }

        //bill tax
        if (tax != 0.0) {
            // Tax uses the same sides as the items total: the customer on isInput and the tax
            // account opposite.
            if (defTaxAccGuid.equals("00000000-0000-0000-0000-000000000000"))
                throw new Exception(AppContext.getString(R.string.mes_please_confirm_tax_account));

            addEntry(custAccGuid, defTaxAccGuid, tax, entryAccGuid, "", isInput);
            addEntry(defTaxAccGuid, custAccGuid, tax, taxAccGuid, "", !isInput);
        }

        //pay cash
        if ((payCash != 0.0) && !defCashAccGuid.equals("00000000-0000-0000-0000-000000000000")) {
            addEntry(defCashAccGuid, custAccGuid, payCash, cashAccGuid,
                     AppContext.getString(R.string.cash_payment), isInput);

            addEntry(custAccGuid, defCashAccGuid, payCash, billAccountGuid,
                     AppContext.getString(R.string.cash_payment), !isInput);
        }

        //pay Bank
        if ((payBank != 0.0) && !defBankAccGuid.equals("00000000-0000-0000-0000-000000000000")) {
            addEntry(defBankAccGuid, custAccGuid, payBank, bankAccGuid,
                     AppContext.getString(R.string.bank_payment), isInput);

            addEntry(custAccGuid, defBankAccGuid, payBank, billAccountGuid,
                     AppContext.getString(R.string.bank_payment), !isInput);
        }

        //bill items discount
        for (int i = 0; i < itemCount; i++) {
            // Each discounted item gets its own line on the item discount account, costed to the
            // item's cost or to discItemAccGuid.
            if (billItems[i].discount != 0.0) {
                if (defDiscItemAccGuid.equals("00000000-0000-0000-0000-000000000000"))
                    throw new Exception(AppContext.getString(R.string.mes_please_confirm_discount_account));

                addEntry(defDiscItemAccGuid, custAccGuid, billItems[i].discount,
                         (!billItems[i].costGuid.equals("00000000-0000-0000-0000-000000000000")) ?
                                 billItems[i].costGuid : discItemAccGuid,
                         billItems[i].materialName,
                         isInput);
            }
        }

        // The customer side of item discounts is one summed line for items without their own cost
        // plus one line per item that has one. For example, discounts of 3 (no cost) and 2 (with
        // cost) give a customer line of 3 and one of 2.
        double totalItemDiscount = 0;

        for (int i = 0; i < itemCount; i++) {
            if (billItems[i].costGuid.equals("00000000-0000-0000-0000-000000000000")) {
                totalItemDiscount += billItems[i].discount;
            }
        }

        if (totalItemDiscount != 0.0) {
            if (defDiscItemAccGuid.equals("00000000-0000-0000-0000-000000000000"))
                throw new Exception(AppContext.getString(R.string.mes_please_confirm_discount_account));

            addEntry(custAccGuid, defDiscItemAccGuid, totalItemDiscount, entryAccGuid, "", !isInput);
        }

        for (int i = 0; i < itemCount; i++) {
            if ((billItems[i].discount != 0.0)
                    && !billItems[i].costGuid.equals("00000000-0000-0000-0000-000000000000")) {
                if (defDiscItemAccGuid.equals("00000000-0000-0000-0000-000000000000"))
                    throw new Exception(AppContext.getString(R.string.mes_please_confirm_discount_account));

                addEntry(custAccGuid, defDiscItemAccGuid, billItems[i].discount,
                         billItems[i].costGuid, "", !isInput);
            }
        }

        // Item extras mirror the discounts with the sides swapped: summed customer lines first,
        // then per-cost customer lines, then one extra-account line per item.
        double totalItemExtra = 0;

        for (int i = 0; i < itemCount; i++) {
            if (billItems[i].costGuid.equals("00000000-0000-0000-0000-000000000000")) {
                totalItemExtra += billItems[i].extra;
            }
        }

        if (totalItemExtra != 0.0) {
            if (defExtraItemAccGuid.equals("00000000-0000-0000-0000-000000000000"))
                throw new Exception(AppContext.getString(R.string.mes_please_confirm_additional_account));

            addEntry(custAccGuid, defExtraItemAccGuid, totalItemExtra, entryAccGuid, "", isInput);
        }

        for (int i = 0; i < itemCount; i++) {
            if ((billItems[i].extra != 0.0)
                    && !billItems[i].costGuid.equals("00000000-0000-0000-0000-000000000000")) {
                if (defExtraItemAccGuid.equals("00000000-0000-0000-0000-000000000000"))
                    throw new Exception(AppContext.getString(R.string.mes_please_confirm_additional_account));

                addEntry(custAccGuid, defExtraItemAccGuid, billItems[i].extra,
                         billItems[i].costGuid, "", isInput);
            }
        }

        for (int i = 0; i < itemCount; i++) {
            if (billItems[i].extra != 0.0) {
                if (defExtraItemAccGuid.equals("00000000-0000-0000-0000-000000000000"))
                    throw new Exception(AppContext.getString(R.string.mes_please_confirm_additional_account));

                addEntry(defExtraItemAccGuid, custAccGuid, billItems[i].extra,
                         (!billItems[i].costGuid.equals("00000000-0000-0000-0000-000000000000")) ?
                                 billItems[i].costGuid : extraItemAccGuid,
                         billItems[i].materialName,
                         !isInput);
            }
        }

        //vat
        double sumVat = 0.0;
        // Together the two loops add the VAT of every item with non-zero VAT and non-zero
        // quantity, whatever the signs. For example, VAT 5 at quantity 1 and VAT -2 at quantity -1
        // sum to 3, while items with zero quantity are left out.
        try {
            for (int i = 0; i < itemCount; i++) {
                if ((billItems[i].vat < 0.0) && (billItems[i].quantity > 0.0))
                    sumVat += billItems[i].vat;
                if ((billItems[i].vat > 0.0) && (billItems[i].quantity < 0.0))
                    sumVat += billItems[i].vat;
            }

            for (int i = 0; i < itemCount; i++) {
                if ((billItems[i].vat > 0.0) && (billItems[i].quantity > 0.0))
                    sumVat += billItems[i].vat;
                if ((billItems[i].vat < 0.0) && (billItems[i].quantity < 0.0))
                    sumVat += billItems[i].vat;
            }
        } catch (Exception ex) {
            // A failure while summing is only logged under DB119, and posting continues with the
            // sum reached so far.
            ArbGlobal.addError("DB119", ex);
        }

        if (sumVat != 0.0) {
            if (defVatAccGuid.equals("00000000-0000-0000-0000-000000000000"))
                throw new Exception(AppContext.getString(R.string.mes_please_confirm_vat_account));

            String firstAccount, secondAccount, costAccount;
            boolean negativ;

            // A negative total is posted as its absolute value between the VAT and bill accounts.
            // A positive total goes between the customer and VAT accounts. In both cases the two
            // lines fall on opposite sides.
            if (sumVat < 0.0) {
                sumVat *= -1;
                addEntry(defVatAccGuid, defBillAccGuid, sumVat, vatAccGuid, "", !isInput);
                firstAccount = defBillAccGuid;
                secondAccount = defVatAccGuid;
                negativ = isInput;
                costAccount = billAccGuid;
            } else {
                addEntry(custAccGuid, defVatAccGuid, sumVat, entryAccGuid, "", isInput);
                firstAccount = defVatAccGuid;
                secondAccount = custAccGuid;
                negativ = !isInput;
                costAccount = vatAccGuid;
            }

            addEntry(firstAccount, secondAccount, sumVat, costAccount, "", negativ);
        }

        //settle the customer account balance against the original bill account
        if (isIncludeCustCashEntry
                && !originalCustAccGuid.equals("00000000-0000-0000-0000-000000000000")
                && !originalCustAccGuid.equals(custAccGuid)) {
            double balance = 0;
            double amount;
            boolean negativ;

            // Nets debit minus credit over every line already added on custAccGuid. The two lines
            // below move that net onto originalCustAccGuid.
            for (int i = 0; i <= entryCount; i++) {
                if (entries[i].account.equals(custAccGuid))
                    balance += entries[i].debit - entries[i].credit;
            }

            // With a net debit of 150, custAccGuid gets a 150 credit costed to billAccountGuid and
            // originalCustAccGuid a 150 debit costed to custSideAccGuid, whichever isInput is. A
            // net of 0 adds nothing because addEntry drops zero amounts.
            if (balance > 0) {
                negativ = isInput;
                amount = balance;
            } else {
                negativ = !isInput;
                amount = balance * -1;
            }

            if (isInput) {
                addEntry(custAccGuid, originalCustAccGuid, amount, billAccountGuid, "", negativ);
            } else {
                addEntry(originalCustAccGuid, custAccGuid, amount, custSideAccGuid, "", negativ);
            }

            if (balance > 0) {
                negativ = !isInput;
            } else {
                balance *= -1;
                negativ = isInput;
            }

            if (isInput) {
                addEntry(originalCustAccGuid, custAccGuid, balance, custSideAccGuid, "", negativ);
            } else {
                addEntry(custAccGuid, originalCustAccGuid, balance, billAccountGuid, "", negativ);
            }
        }
    }

    /**
     * Adds quantity times price over the items that have a non-zero costGuid when withCost is
     * true, or over the items whose costGuid is all-zero otherwise. Items of 2×5 (with cost) and
     * 1×7 (without) give 10 or 7. Only the first itemCount slots are read.
     */
    public final double sumItemsByCost(BillItem[] billItems, boolean withCost) {

        double total = 0;
        if (withCost) {
            for (int i = 0; i < itemCount; i++) {
                if (!billItems[i].costGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    total += billItems[i].quantity * billItems[i].price;
                }
            }

        } else {
            for (int i = 0; i < itemCount; i++) {
                if (billItems[i].costGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    total += billItems[i].quantity * billItems[i].price;
                }
            }
        }

        return total;
    }

    /**
     * A non-static inner class, so each instance belongs to a BillPoster. addEntry is the only
     * code that creates these, and it always leaves one of debit and credit at zero.
     */
    public final class EntryLine {
        public String account;
        public String contraAccount;
        public double debit;
        public double credit;
        public String costGuid;
        public String currencyGuid;
        public double currencyVal;
        public String notes;
    }

}
