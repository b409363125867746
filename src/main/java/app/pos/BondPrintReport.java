/*
 * Builds the printable bitmaps for one bond, identified by bondGuid. When the inherited ready flag
 * is set, render calls the proBondPrint stored procedure. Otherwise it builds a select over Bonds,
 * BondsPatterns, Currency, EntryBondsItems and Accounts, and addSmartColumns derives per-item and
 * total columns on that cursor. In both cases the cursor goes to a ReportPrinter built from the
 * stored printer options and then to printDocument. An empty result returns null, and so does any
 * failure, which is logged with the query text.
 */
package app.pos;

import android.graphics.Bitmap;

import app.core.AppHelper;
import app.currency.Canvas2;
import app.currency.ReportPrinter;
import app.core.SettingsStore;

import acc.app.accapp.SettingsActivity;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class BondPrintReport extends InvoiceReport {
    public String bondGuid;
    public boolean forceA4;
    public int printerMargin;
    public int printerSize;

    /**
     * Stores the options that render reads later; latin also sets the inherited latinNames flag,
     * which is passed to proBondPrint as a flag and to the ReportPrinter.
     */
    public BondPrintReport(String bondGuid, boolean latin, int printerSize, int printerMargin, boolean forceA4) {
        this.latinNames = latin;
        this.bondGuid = bondGuid;
        this.printerSize = printerSize;
        this.printerMargin = printerMargin;
        this.forceA4 = forceA4;
    }

    @Override
    public final Bitmap[] render(Canvas2 canvas2)
    {
        ArbGlobal.addMes("BondPrint: " + bondGuid);

        // Declared outside the try so the catch can log whatever query had been built when the
        // failure happened, or an empty string if none had been built yet.
        String query = "";

        try {
            ArbDbCursor cur = null;

            try {
                if (ready) {
                    // Procedure arguments in order: the quoted bond GUID, four translateForeign
                    // labels (debit, credit, received from, paid to), the latinNames flag, two
                    // translateLocal labels, then three flags, the last two fixed at true and
                    // false.
                    query = "exec proBondPrint " + PosAppHelper.quoteGuid(bondGuid);
                    query += ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.debit));
                    query += ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.credit));
                    query += ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.received_from));
                    query += ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.paid_to));
                    query += ", " + PosAppHelper.boolToFlag(latinNames);
                    query += ", " + PosAppHelper.quoteUnicode(translateLocal(R.string.received_from));
                    query += ", " + PosAppHelper.quoteUnicode(translateLocal(R.string.paid_to));
                    query += ", " + PosAppHelper.boolToFlag(SettingsStore.mainActivity);
                    query += ", " + PosAppHelper.boolToFlag(true);
                    boolean activeCallLog = SettingsActivity.isActiveCallLog;
                    query += ", " + PosAppHelper.boolToFlag(false);
                } else {
                    String nameField = getForeignName();
                    String latinNameField = getLocalName();
                    String taxNumberField = accountColumns();

                    // The name columns come from getForeignName and getLocalName, and
                    // accountColumns inserts its own text between the bond-pattern columns and the
                    // item columns.
                    String part1 = " select  Bonds.GUID,  Bonds.Number,  BondsPatterns.Code as BondCode,  BondsPatterns." + nameField + " as BondName,  BondsPatterns." + latinNameField + " as BonLatinName, " + taxNumberField;

                    // coalesce puts empty text, or the constant GUID for the account GUID, in
                    // place of a null item-account field.
                    String part2 = " coalesce(AccItems.GUID, '00000000-0000-0000-0000-000000000000') as AccountGUIDItems,  coalesce(AccItems.Code, '') as AccountCodeItems,  coalesce(AccItems." + getForeignName() + ", '') as AccountNameItems,  coalesce(AccItems." + getLocalName() + ", '') as AccountLatinNameItems,  coalesce(AccItems.TaxNumber, '') as AccountTaxNumberItems, ";
                    // Item debit, credit and VAT are divided by Bonds.CurrencyVal, so they are
                    // expressed in the bond's currency; for example, CurrencyVal 2 and a stored
                    // debit of 200 give DebitItemsHold 100. The VATItemsHold subquery sums debit
                    // minus credit over rows whose ParentVatGUID is this item's GUID.
                    String source = " Bonds.Date,  Bonds.DateTime,  Currency.Code as CurrencyCode,  Currency." + getForeignName() + " as CurrencyName,  Bonds.CurrencyVal,  Bonds.EntryGUID,  Bonds.Notes as NotesBond,  Bonds.NumberRegester as NumberRegester,  EntryBondsItems.Debit / Bonds.CurrencyVal as DebitItemsHold,  EntryBondsItems.Credit / Bonds.CurrencyVal as CreditItemsHold,  (select sum(it.Debit - it.Credit) from EntryBondsItems as it where it.ParentVatGUID = EntryBondsItems.GUID) / Bonds.CurrencyVal as VATItemsHold,  EntryBondsItems.Notes as NotesItems  from Bonds  inner join BondsPatterns on BondsPatterns.GUID = BondsPatternsGUID  inner join Currency on Currency.GUID = Bonds.CurrencyGUID  inner join EntryBondsItems on EntryBondsItems.ParentGUID = Bonds.EntryGUID  left join Accounts on Accounts.GUID = Bonds.AccountGUID  inner join Accounts as AccItems on AccItems.GUID = EntryBondsItems.AccountGUID ";

                    query = part1 + part2 + source;
                    // Drops the row posted to the bond's own account and keeps only rows whose
                    // ParentVatGUID equals the constant, so rows linked to another item show up
                    // only through VATItemsHold; items come out in Number order.
                    query += " where Bonds.GUID = '" + bondGuid + "' ";
                    query += " and EntryBondsItems.AccountGUID <> Bonds.AccountGUID ";
                    query += " and EntryBondsItems.ParentVatGUID = '00000000-0000-0000-0000-000000000000'";
                    query += " order by EntryBondsItems.Number ";
                }

                cur = AppHelper.getDb().rawQuery(query);

                cur.moveToFirst();

                // Returning here still runs the finally block, so the cursor is closed.
                if (cur.getCountRow() == 0) {
                    return null;
                }

                // Only the select path gets the derived columns; the procedure path prints
                // whatever columns proBondPrint returns.
                if (!ready) {
                    addSmartColumns(cur);
                }

                String reportName = "Bond";

                // A bond with a single item row prints with the BondSmart layout; two or more rows
                // use Bond.
                if (cur.getCountRow() == 1) {
                    reportName = "BondSmart";
                }

                ReportPrinter printer = new ReportPrinter(cur, reportName, latinNames, printerSize, printerMargin, forceA4);

                return printDocument(printer, canvas2, cur);
            }
            finally {
                if( cur != null ) cur.close();
            }
        }
        catch(Exception ex)
        {
            ArbGlobal.addError("Acc1135", ex, query);
            return null;
        }
    }

    /**
     * Adds computed columns to the cursor, fills per-item values row by row, then writes the bond
     * totals. On each row the VAT is made positive and added to whichever of debit or credit is
     * positive. TotalValueBond sums debit minus credit, and SmartAmount takes the VAT back out.
     * Example: debit 100 with VAT -15 gives itemVat 15, DebitItems 115, TotalValueBond 115,
     * VATTotal 15 and SmartAmount 100.
     */
    public void addSmartColumns(ArbDbCursor cur) {
        String SmartAcc = "";
        String SmartAccLatin = "";
        String TotalTypeBond = "";
        double TotalValueBond = 0.0;
        double TotalBondWithoutVAT = 0.0;
        double SmartAmount = 0.0;

        double DebitItems = 0.0;
        double CreditItems = 0.0;
        double VATItems = 0.0;
        double VATTotal = 0.0;
        double BalanceAccountItems = 0.0;
        double PreviousBalanceItems = 0.0;
        int NoItems = 0;

        // The columns are added before the loop so every row has a slot for the SetValue calls.
        cur.AddColumns(ArbSQLClass.TypeField.Integer, "NoItems");
        cur.AddColumns(ArbSQLClass.TypeField.String, "SmartAcc");
        cur.AddColumns(ArbSQLClass.TypeField.String, "SmartAccLatin");
        cur.AddColumns(ArbSQLClass.TypeField.String, "TotalTypeBond");
        cur.AddColumns(ArbSQLClass.TypeField.Double, "TotalValueBond");
        cur.AddColumns(ArbSQLClass.TypeField.Double, "TotalBondWithoutVAT");
        cur.AddColumns(ArbSQLClass.TypeField.Double, "SmartAmount");

        cur.AddColumns(ArbSQLClass.TypeField.Double, "DebitItems");
        cur.AddColumns(ArbSQLClass.TypeField.Double, "CreditItems");
        cur.AddColumns(ArbSQLClass.TypeField.Double, "VATItems");
        cur.AddColumns(ArbSQLClass.TypeField.Double, "VATTotal");
        cur.AddColumns(ArbSQLClass.TypeField.Double, "BalanceAccount");
        cur.AddColumns(ArbSQLClass.TypeField.Double, "PreviousBalance");
        cur.AddColumns(ArbSQLClass.TypeField.Double, "BalanceAccountItems");
        cur.AddColumns(ArbSQLClass.TypeField.Double, "PreviousBalanceItems");

        cur.moveToFirst();

        boolean isFirst = true;

        while (!cur.isAfterLast()) {

            NoItems = NoItems + 1;

            if (isFirst) {
                isFirst = false;
            }

            double itemDebit = cur.getDouble("DebitItemsHold");
            double itemCredit = cur.getDouble("CreditItemsHold");
            double itemVat = cur.getDouble("VATItemsHold");

            // Only the size of the VAT is used; its sign comes from the side of the item it is
            // added to.
            if (itemVat < 0)
            {
                itemVat = itemVat * -1;
            }

            if (itemDebit > 0) {
                itemDebit = itemDebit + itemVat;
            }

            // A row with both debit and credit at zero adds its VAT to neither side, yet that VAT
            // still counts in VATTotal and lowers SmartAmount by the same amount.
            if (itemCredit > 0) {
                itemCredit = itemCredit + itemVat;
            }

            TotalValueBond = TotalValueBond + (itemDebit - itemCredit);
            VATTotal = VATTotal + itemVat;
            // The VAT term undoes the VAT added above: a credit row of 210 with VAT 10 adds -210 +
            // 10 = -200.
            SmartAmount = SmartAmount + (itemDebit - itemCredit) + (itemCredit > 0 ? itemVat : -itemVat);

            cur.SetValue("NoItems", NoItems);
            cur.SetValue("DebitItems", itemDebit);
            cur.SetValue("CreditItems", itemCredit);
            cur.SetValue("VATItems", itemVat);

            // Balances are fetched per item only when isPrintBalanceAcc is set. getCustomerBalance
            // receives the item account, the entry and the currency rate; element 0 becomes
            // BalanceAccountItems and element 1 PreviousBalanceItems.
            if (SettingsActivity.isPrintBalanceAcc) {
                String accountGuid = cur.getGuid("AccountGUIDItems");
                String entryGuid = cur.getGuid("EntryGUID");
                double curVal = cur.getDouble("CurrencyVal");
                double[] balanceArr = getCustomerBalance(accountGuid, entryGuid, curVal);

                BalanceAccountItems = balanceArr[0];
                PreviousBalanceItems = balanceArr[1];

                cur.SetValue("BalanceAccountItems", BalanceAccountItems);
                cur.SetValue("PreviousBalanceItems", PreviousBalanceItems);
            }

            cur.moveToNext();
        }

        // After the loop the cursor is past the last row, so it is rewound before the total
        // SetValue calls.
        cur.moveToFirst();

        // A positive net (debits above credits) is labelled paid to and debit; zero or negative is
        // labelled received from and credit. Example: a single credit item of 210 nets to -210, so
        // it gets received from and credit.
        if (TotalValueBond > 0) {
            SmartAcc = translateForeign(R.string.paid_to);
            SmartAccLatin = translateLocal(R.string.paid_to);

            TotalTypeBond = translateForeign(R.string.debit);
        } else {
            SmartAcc = translateForeign(R.string.received_from);
            SmartAccLatin = translateLocal(R.string.received_from);

            TotalTypeBond = translateForeign(R.string.credit);
        }

        // Totals are kept as magnitudes. In the credit example TotalValueBond becomes 210 and
        // TotalBondWithoutVAT 210 - 10 = 200.
        if (TotalValueBond < 0) {
            TotalValueBond = TotalValueBond * -1;
        }

        TotalBondWithoutVAT = TotalValueBond - VATTotal;

        if (SmartAmount < 0) {
            SmartAmount = SmartAmount * -1;
        }

        cur.SetValue("SmartAcc", SmartAcc);
        cur.SetValue("SmartAccLatin", SmartAccLatin);
        cur.SetValue("TotalTypeBond", TotalTypeBond);
        cur.SetValue("TotalValueBond", TotalValueBond);
        cur.SetValue("TotalBondWithoutVAT", TotalBondWithoutVAT);
        cur.SetValue("SmartAmount", SmartAmount);

        cur.SetValue("VATTotal", VATTotal);
    }
}
