package acc.app.accapp;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import acc.app.acclib.AccountsEdit;
import acc.app.acclib.CalendarEdit;

import app.core.AppHelper;
import app.core.ConfigData;
import app.core.FormActivity;
import app.core.PreviewLabels;
import app.pos.AppHolder;
import app.pos.EntryBondAdapter;
import app.pos.FundMovementTask;
import app.pos.PosAppHelper;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * Cash-fund movement: the posted entry lines that move one account (a fund, the cash box by
 * default) on a day, or from a day on, with the balance brought forward (EntryBondAdapter). New
 * lines become one two-line entry each against the fund; lines marked removed send their entry to
 * the recycle bin (or delete it with deletePermanently). The list prints as the fund movement
 * (docType 5).
 */
public class MovementFund extends FormActivity {
    public int selectedIndex = -1;
    public boolean deletePermanently = false;
    public EntryBondAdapter adapter;
    public ListView listView;
    public AccountsEdit accountsEdit;
    public CalendarEdit dateEdit;
    public CheckBox detailsCheck;
    public TextView textBalance;
    public ConfigData[] newLines = new ConfigData[100];
    public int newCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.movement_fund);
            setTitle(getLang(R.string.movement_fund));
            listView = (ListView) findViewById(R.id.listItems);
            accountsEdit = (AccountsEdit) findViewById(R.id.editAccounts);
            accountsEdit.labelView = (TextView) findViewById(R.id.textAccounts);
            accountsEdit.setup(this);
            accountsEdit.setGUID(SettingsActivity.accountBox);
            dateEdit = (CalendarEdit) findViewById(R.id.editDate);
            dateEdit.init(this);
            detailsCheck = (CheckBox) findViewById(R.id.checkDetails);
            textBalance = (TextView) findViewById(R.id.textBalance);
            setLayoutColorAndLang();
            loadMovement(accountsEdit.getGUID(), dateEdit.getDate(), true);
        } catch (Exception e) {
            ArbGlobal.addError("Acc1350", e);
        }
    }

    /** The load button: the movement of the chosen account and day, off the UI thread. */
    public void clickLoad(View v) {
        showProgress(v, R.string.loading_please_wait, false);
        newCount = 0;
        new FundMovementTask(this, accountsEdit.getGUID(), dateEdit.getDate()).start();
    }

    /**
     * Builds the list of the account from the date (exact clears the removed marks), with the new
     * lines behind it; any thread.
     */
    public void loadMovement(String accountGuid, String date, boolean exact) {
        try {
            final EntryBondAdapter newAdapter = new EntryBondAdapter(this, listView, newLines, newCount, accountGuid, date, exact,
                    detailsCheck.isChecked(), true, false);
            if (selectedIndex >= 0 && selectedIndex < newAdapter.rowCount)
                newAdapter.selectedIndex = selectedIndex;
            adapter = newAdapter;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        listView.setAdapter(newAdapter);
                        onDetailsChanged();
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc1351", e);
                    }
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Acc1352", e);
        }
    }

    /** A new line against the fund, edited at once in the details dialog. */
    public void clickAdd(View v) {
        try {
            if (newCount >= newLines.length)
                return;
            newLines[newCount++] = new ConfigData();
            selectedIndex = -1;
            loadMovement(accountsEdit.getGUID(), dateEdit.getDate(), false);
            adapter.selectedIndex = adapter.rowCount - 1;
            adapter.showDetailsDialog();
            setChanged(true);
        } catch (Exception e) {
            ArbGlobal.addError("Acc1353", e);
        }
    }

    /** The totals of the list: debit, credit and the fund's balance (UI thread). */
    public void onDetailsChanged() {
        try {
            double debit = 0;
            double credit = 0;
            for (int i = 0; i < adapter.rowCount; i++) {
                if (adapter.findSelectedIndex(adapter.lines[i].description) != -1)
                    continue;
                debit += adapter.lines[i].price;
                credit += adapter.lines[i].discount;
            }
            // The lines are the other side of the fund: what they credit, the fund receives.
            textBalance.setText(getLang(R.string.debit) + ": " + PosAppHelper.formatAmountWithSettings(debit, false) + "  "
                    + getLang(R.string.credit) + ": " + PosAppHelper.formatAmountWithSettings(credit, false) + "  "
                    + getLang(R.string.balance) + ": " + PosAppHelper.formatAmountWithSettings(credit - debit, false));
            adapter.refresh();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1354", e);
        }
    }

    /** Saves the new, changed and removed lines in one transaction, then loads the list again. */
    public void clickSave(final View v) {
        showProgress(v, R.string.save_please_wait, false);
        new Thread() {
            @Override
            public void run() {
                try {
                    saveMovement();
                } finally {
                    closeDialogWait(v);
                }
            }
        }.start();
    }

    public final boolean saveMovement() {
        boolean saved = false;
        try {
            // A new line left without an account is not saved.
            for (int i = 0; i < adapter.rowCount; i++) {
                if (adapter.lines[i].isTaxable && adapter.lines[i].notes.equals("00000000-0000-0000-0000-000000000000"))
                    adapter.lines[i].isTaxable = false;
            }
            AppHelper.getDatabase().transactionBegin();
            adapter.saveEntries(dateEdit.getDate(), dateEdit.getDateTime());
            AppHelper.getDatabase().transactionSuccess();
            saved = true;
        } catch (Exception e) {
            AppHelper.getDatabase().transactionRollback();
            ArbGlobal.addError("Acc1355", e);
            showMes(R.string.meg_error_saving);
        }
        if (saved) {
            newCount = 0;
            hasChanges = false;
            loadMovement(accountsEdit.getGUID(), dateEdit.getDate(), true);
        }
        return saved;
    }

    @Override
    public void onSaveConfirmed() {
        if (saveMovement())
            quit();
    }

    /** The list as the fund movement print (docType 5): "X;<date>;<account>;". */
    public void clickPrint(View v) {
        try {
            AppHolder.printManager.renderer = adapter;
            final String filter = "X;" + dateEdit.getDateNoTime() + ";" + accountsEdit.getName() + ";";
            final PreviewLabels labels = new PreviewLabels(0);
            labels.title = getLang(R.string.movement_fund);
            labels.caption = accountsEdit.getName();
            new Thread() {
                @Override
                public void run() {
                    try {
                        PrintManager2.printDocument(AppHolder.printManager, MovementFund.this, filter, "00000000-0000-0000-0000-000000000000", 5,
                                false, AppHelper.userGuid, SettingsActivity.isPrintRemoteSystem, false, false, labels, 1);
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc1356", e);
                    }
                }
            }.start();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1357", e);
        }
    }
}
