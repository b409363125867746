/*
 * Renders one bond record to bitmaps through a ReportPrinter using the "BondPos" layout. render
 * chooses its data source by the inherited ready flag. When ready is set, it calls the
 * proPosBondPrint procedure with translated labels and flags. Otherwise it runs a plain select
 * that joins PosBonds with its pattern, its account and its contra account. That select returns
 * raw debit, credit and VAT per row, so addBondColumns must run on the cursor before printing to
 * compute the totals, wording, currency and optional balance columns.
 */
package app.pos;

import acc.app.accapp.SettingsActivity;

import android.graphics.Bitmap;

import app.core.AppHelper;
import app.core.ItemInfo;
import app.core.SettingsStore;

import app.currency.Canvas2;
import app.currency.ReportPrinter;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class BondPrinter
        extends InvoiceReport {

    /**
     * Set once in the constructor; render uses bondGuid in both query paths and passes the other
     * three unchanged to ReportPrinter.
     */
    public String bondGuid;
    public int printerSize, printerMargin;
    public boolean forceA4;

    /**
     * latin is stored in the inherited latinNames, which controls the currency name swap and the
     * language flag sent to the procedure.
     */
    public BondPrinter(String bondGuid, boolean latin, int printerSize, int printerMargin, boolean forceA4) {
        // latinNames is inherited from InvoiceReport.
        latinNames = latin;
        this.bondGuid = bondGuid;
        this.printerSize = printerSize;
        this.printerMargin = printerMargin;
        this.forceA4 = forceA4;
    }

    // Adds the computed totals, currency and balance columns to a bond read by the plain select
    public void addBondColumns(ArbDbCursor cursor) {
        ArbSQLClass.TypeField String = ArbSQLClass.TypeField.String;
        cursor.AddColumns(String, "SmartAcc");
        cursor.AddColumns(String, "SmartAccLatin");
        cursor.AddColumns(String, "TotalTypeBond");
        ArbSQLClass.TypeField Double = ArbSQLClass.TypeField.Double;
        cursor.AddColumns(Double, "TotalValueBond");
        cursor.AddColumns(Double, "SmartAmount");
        cursor.AddColumns(Double, "VATItems");
        cursor.AddColumns(Double, "VATTotal");
        cursor.AddColumns(String, "CurrencyCode");
        cursor.AddColumns(String, "CurrencyName");
        cursor.AddColumns(String, "CurrencyLatinName");
        cursor.AddColumns(Double, "BalanceAccount");
        cursor.AddColumns(Double, "PreviousBalance");
        cursor.AddColumns(Double, "BalanceAccountItems");
        cursor.AddColumns(Double, "PreviousBalanceItems");
        // The loop below reads every row and writes VATItems on each one, so it must start from
        // the first row.
        cursor.moveToFirst();
        double VATTotal = 0;
        double netTotal = 0;
        boolean first = true;
        double total = 0;
        // Per row, debit minus credit goes into both sums; a negative VAT is added only to total
        // and a positive VAT only to netTotal, and VATItems and VATTotal get the absolute VAT.
        // Example: debit 100, credit 0, VAT -15 gives total 85, netTotal 100, VATItems 15; debit
        // 0, credit 50, VAT 5 gives total -50, netTotal -45.
        while (!cursor.isAfterLast()) {
            if (first) first = false;
            double debit = cursor.getDouble("DebitItems");
            double credit = cursor.getDouble("CreditItems");
            double itemVAT = cursor.getDouble("VATItemsHold");
            total += (debit - credit);
            netTotal += (debit - credit);
            if (itemVAT < 0) total += itemVAT;
            if (itemVAT > 0) netTotal += itemVAT;
            if (itemVAT < 0) itemVAT *= -1;
            VATTotal += itemVAT;
            cursor.SetValue("VATItems", itemVAT);
            cursor.moveToNext();
        }
        String SmartAcc;
        String SmartAccLatin;
        String totalTypeBondStr;
        double bondValue;
        double finalTotal;
        // Rewinds so the bond-level values set below are written while the cursor is on the first
        // row.
        cursor.moveToFirst();
        int totalTypeBond;
        // The sign of netTotal picks the wording: below zero gives "paid to" with the debit label,
        // while zero or above gives "received from" with the credit label. Both a foreign and a
        // local translation are stored.
        if (netTotal < 0) {
            SmartAcc = translateForeign(R.string.paid_to);
            SmartAccLatin = translateLocal(R.string.paid_to);
            totalTypeBond = R.string.debit;
        } else {
            SmartAcc = translateForeign(R.string.received_from);
            SmartAccLatin = translateLocal(R.string.received_from);
            totalTypeBond = R.string.credit;
        }

        totalTypeBondStr = translateForeign(totalTypeBond);
        // Both printed amounts are absolute values; for example, netTotal -45 prints 45 as
        // TotalValueBond, and total -50 prints 50 as SmartAmount.
        if (netTotal < 0) bondValue = netTotal * -1;
        else bondValue = netTotal;
        if (total < 0) finalTotal = total * -1;
        else finalTotal = total;

        cursor.SetValue("SmartAcc", SmartAcc);
        cursor.SetValue("SmartAccLatin", SmartAccLatin);
        cursor.SetValue("TotalTypeBond", totalTypeBondStr);
        cursor.SetValue("TotalValueBond", bondValue);
        cursor.SetValue("SmartAmount", finalTotal);
        cursor.SetValue("VATTotal", VATTotal);
        ItemInfo currencyInfo = AppHelper.defaultCurrency;
        cursor.SetValue("CurrencyCode", currencyInfo.code);
        // With latinNames set, the currency's name and latinName trade columns, so CurrencyName
        // always holds the name in the report's main language.
        if (latinNames) {
            cursor.SetValue("CurrencyLatinName", currencyInfo.name);
            cursor.SetValue("CurrencyName", currencyInfo.latinName);
        } else {
            cursor.SetValue("CurrencyName", currencyInfo.name);
            cursor.SetValue("CurrencyLatinName", currencyInfo.latinName);
        }
        // Runs only when the print-balance setting is on; otherwise the two balance item columns
        // keep their defaults.
        if (SettingsActivity.isPrintBalanceAcc) {
            // Passes the first row's contra account GUID, the all-zero GUID and 1 as given;
            // element 0 of the result is stored as the current balance and element 1 as the
            // previous balance.
            double[] balance = getCustomerBalance(cursor.getGuid("AccountGUIDItems"), "00000000-0000-0000-0000-000000000000", 1D);
            double balanceItems = balance[0];
            double previousBalanceItems = balance[1];
            cursor.SetValue("BalanceAccountItems", balanceItems);
            cursor.SetValue("PreviousBalanceItems", previousBalanceItems);
        }
    }

    @Override
    public Bitmap[] render(Canvas2 renderer) {
        ArbDbCursor cursor = null;
        // Declared outside the try so the error log in the catch can include whatever SQL was
        // built.
        String command = "";
        try {

            try {

                // Arguments are positional and must stay in this order: bond GUID, debit, credit,
                // received-from and paid-to labels, then the two language flags, the local labels,
                // the currency code, and two fixed flags.
                if (ready) {
                    command = "exec proPosBondPrint '" + bondGuid + "'";
                    command = command + ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.debit));
                    command = command + ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.credit));
                    command = command + ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.received_from));
                    command = command + ", " + PosAppHelper.quoteUnicode(translateForeign(R.string.paid_to));
                    command = command + ", " + PosAppHelper.boolToFlag(latinNames);
                    command = command + ", " + PosAppHelper.boolToFlag(SettingsStore.isArabic);
                    command = command + ", " + PosAppHelper.quoteUnicode(translateLocal(R.string.received_from));
                    command = command + ", " + PosAppHelper.quoteUnicode(translateLocal(R.string.paid_to));
                    command = command + ", " + PosAppHelper.quoteUnicode(AppHelper.defaultCurrency.code);
                    command = command + ", " + PosAppHelper.boolToFlag(true);
                    // This value is read from settings, but it does not go into the command; the
                    // last flag is always false.
                    boolean activeCustomer = SettingsActivity.isPrintBalanceCust;
                    command = command + ", " + PosAppHelper.boolToFlag(false);
                } else {
                    // Name columns come from getForeignName and getLocalName, so the report's
                    // BondName and AccountName fields follow the current language setting.
                    command = " select "
                            + " PosBonds.Debit as DebitItems, "
                            + " PosBonds.Credit as CreditItems, "
                            + " PosBonds.VAT as VATItemsHold, "
                            + " PosBonds.GUID, "
                            + " PosBonds.Number, "
                            + " PosBonds.Date, "
                            + " PosBonds.DateTime, "
                            + " PosBondsPatterns.Code as BondCode, "
                            + " PosBondsPatterns." + getForeignName() + " as BondName, "
                            + " PosBondsPatterns." + getLocalName() + " as BondLatinName, "
                            + " PosBonds.NumberRegester as NumberRegester, "
                            + " PosBondsPatterns.PrintInfo, "
                            + " Accounts.GUID as AccountGUID, "
                            + " Accounts.Code as AccountCode, "
                            + " Accounts." + getForeignName() + " as AccountName, "
                            + " Accounts." + getLocalName() + " as AccountLatinName, "
                            + " AccItems.GUID as AccountGUIDItems, "
                            + " AccItems.Code as AccountCodeItems, "
                            + " AccItems." + getForeignName() + " as AccountNameItems, "
                            + " AccItems." + getLocalName() + " as AccountLatinNameItems, "
                            + " PosBonds.Notes as NotesBond "
                            + " from PosBonds "
                            + " inner join PosBondsPatterns on PosBondsPatterns.GUID = BondsPatternsGUID "
                            + " inner join Accounts on Accounts.GUID = PosBonds.AccountGUID "
                            + " inner join Accounts as AccItems on AccItems.GUID = PosBonds.ContraAccGUID ";
                    // The filter is on the bond's GUID alone, so the query returns the rows of
                    // that one bond.
                    command = command + " where PosBonds.GUID = '" + bondGuid + "' ";
                }
                cursor = AppHelper.androidDb().rawQuery(command);
                cursor.moveToFirst();
                int count = cursor.getCountRow();
                // A bond that is not found produces null, not an empty document.
                if (count == 0) return null;
                // Only the plain select needs the computed columns; the procedure path goes to the
                // printer with its columns as returned.
                if (!ready) addBondColumns(cursor);

                ReportPrinter printer = new ReportPrinter(cursor, "BondPos", latinNames, printerSize, printerMargin, forceA4);
                Bitmap[] bitmaps = printDocument(printer, renderer, cursor);
                return bitmaps;
            } finally {
                // The cursor is closed only after printDocument has returned, so all reads from
                // the cursor must happen inside printDocument.
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            // The error is logged with its code and the failing command; the caller sees null.
            ArbGlobal.addError("Acc1134", e, command);
            return null;
        }
    }

}
