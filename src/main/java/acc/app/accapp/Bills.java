package acc.app.accapp;

import android.os.Bundle;
import android.view.View;

import app.core.AppHelper;
import app.core.BillSettings2;
import app.core.SettingsStore;
import app.pos.BillEditActivity2;
import app.pos.BillMenu;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

/**
 * The bill (invoice) screen of one bill pattern: BillEditActivity2 with its layout (bills), the
 * pattern read from BillsPatterns into its settings, and the bill menu on the menu icon. Started
 * with the extras "PatternsGUID" (the pattern) and, to show a stored bill, "GUID".
 */
public class Bills extends BillEditActivity2 {
    private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String pattern = getIntent().getStringExtra("PatternsGUID");
            if (pattern != null && !pattern.equals("")) {
                patternGuid = pattern;
            }
            loadPattern(patternGuid);
            setContentView(R.layout.bills);
            startSetting();
        } catch (Exception e) {
            ArbGlobal.addError("Bil010", e);
        }
    }

    /**
     * The Bills of this pattern: numbered within the pattern, browsed outside the recycle bin, with
     * the add, modify and delete rights given for the pattern.
     */
    @Override
    public void startSetting() {
        try {
            tableName = "Bills";
            String pattern = patternGuid.replace("'", "''");
            altColumnZero = "BillsPatternsGUID = '" + pattern + "'";
            extraCondition = "(BillsPatternsGUID = '" + pattern + "') and (IsRecycleBin = 0)";
            title = billSettings.name;
            deletePermanently = billSettings.deletePermanently;
            applyAccessRights(patternGuid, false, false);
            buttonOriginalBills = findViewById(R.id.butOriginalBills);
            // A bill takes the offers whose sources name its pattern (the offers screen, also a
            // BillEditActivity, does not).
            applyOffers = true;
        } catch (Exception e) {
            ArbGlobal.addError("Bil011", e);
        }
        super.startSetting();
        try {
            findViewById(R.id.imageMenu).setOnClickListener(new MenuClickListener());
        } catch (Exception e) {
            ArbGlobal.addError("Bil012", e);
        }
    }

    /**
     * Reads the bill pattern into settings (billSettings is the same object). BillsPatterns holds
     * the kind, the accounts, the default store and cost centre and the entry and stock flags; the
     * columns and totals shown follow from the accounts the pattern sets, the way setupTotalsLayout
     * shows a totals group only when its account is set.
     */
    public final void loadPattern(String guid) throws SQLException {
        ArbDbCursor cursor = AppHelper.getReadDb().rawQuery(" select * from BillsPatterns where GUID = '" + guid.replace("'", "''") + "' ");
        try {
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return;
            }
            BillSettings2 pattern = settings;
            pattern.name = cursor.getStr(AppHelper.getNameField());
            pattern.billType = cursor.getInt("BillType");
            pattern.patternKind = cursor.getInt("Type");
            pattern.isInput = cursor.getBool("IsInput");
            pattern.cashAccountGuid = cursor.getGuid("DefCashAccGUID");
            pattern.bankAccountGuid = cursor.getGuid("DefBankAccGUID");
            pattern.cardAccountGuid = cursor.getGuid("DefCardAccGUID");
            pattern.giftAccountGuid = cursor.getGuid("DefGiftAccGUID");
            pattern.paypalAccountGuid = cursor.getGuid("DefPaypalAccGUID");
            pattern.discAccGuid = cursor.getGuid("DefDiscAccGUID");
            pattern.extraAccGuid = cursor.getGuid("DefExtraAccGUID");
            pattern.taxAccGuid = cursor.getGuid("DefTaxAccGUID");
            pattern.vatAccGuid = cursor.getGuid("DefVatAccGUID");
            pattern.defaultCostGuid = cursor.getGuid("CostGUID");
            pattern.defaultStoreGuid = cursor.getGuid("DefStoreGUID");
            pattern.autoEntry = cursor.getBool("IsAutoEntry");
            pattern.hasEntry = !cursor.getBool("IsNotGenerateEntry");
            pattern.autoPost = !cursor.getBool("IsNotPostWarehouses");
            // Item discounts and extras book to their own accounts, or to the bill's when unset
            // (as BillPoster posts them).
            boolean itemDisc = !cursor.getGuid("DefDiscItemAccGUID").equals(EMPTY_GUID) || !pattern.discAccGuid.equals(EMPTY_GUID);
            boolean itemExtra = !cursor.getGuid("DefExtraItemAccGUID").equals(EMPTY_GUID) || !pattern.extraAccGuid.equals(EMPTY_GUID);
            boolean bonus = !cursor.getGuid("DefBonusAccGUID").equals(EMPTY_GUID) && !cursor.getGuid("DefBonusContraAccGUID").equals(EMPTY_GUID);
            boolean vat = !pattern.vatAccGuid.equals(EMPTY_GUID);

            // Sales sell at the consumer price, purchases at the last purchase price.
            pattern.priceField = pattern.isInput ? "Last" : "Consumer";
            pattern.deletePermanently = SettingsStore.allowDeleteFinal();
            pattern.allowEditDate = true;
            pattern.showPrice = SettingsActivity.isShowPrice;
            pattern.showQty = true;
            pattern.showUnity = true;
            pattern.showNotes = true;
            pattern.showNumberRegister = true;
            pattern.showDisc = itemDisc;
            pattern.showDiscRate = itemDisc;
            pattern.showExtra = itemExtra;
            pattern.showExtraRate = itemExtra;
            pattern.showBonusQty = bonus;
            pattern.showVat = vat;
            pattern.showVatRate = vat;
            // Returns (types 2 and 3 of an invoice pattern) name the bill they return.
            pattern.showOriginalBills = pattern.patternKind == 1 && (pattern.billType == 2 || pattern.billType == 3);
            pattern.useDiscount = true;
            pattern.useExtra = true;
            pattern.useTax = true;
            pattern.usePayCash = true;
            pattern.usePayBank = true;
        } finally {
            cursor.close();
        }
    }

    /**
     * The item lines of the bill (BillMenu's cost row needs one).
     */
    public final int getDetailsCount() {
        return getItemsCount();
    }

    /**
     * BillMenu's "copy_form": the bill on screen becomes a new, unsaved bill with the same lines
     * (new line GUIDs). The copy gets no journal entry of the original and is posted as a new bill
     * is.
     */
    public final void copyForm() {
        try {
            entryGuid = EMPTY_GUID;
            isPosted = billSettings.autoPost;
            copyRecord();
            refreshEntryBondsButton();
        } catch (Exception e) {
            ArbGlobal.addError("Bil013", e);
        }
    }

    /**
     * The bill menu at anchor: post (an unposted bill), generate the journal entry (a pattern with
     * entries, a bill without one), the cost of an outgoing bill, copy, close.
     */
    public final void showBillMenu(View anchor) {
        try {
            BillMenu menu = new BillMenu();
            menu.isPosted = isPosted;
            menu.canGenerateEntry = billSettings.hasEntry && entryGuid.equals(EMPTY_GUID);
            menu.showCostPrices = !billSettings.isInput;
            menu.showFor(this, anchor);
        } catch (Exception e) {
            ArbGlobal.addError("Bil014", e);
        }
    }

    public final class MenuClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            showBillMenu(view);
        }
    }
}
