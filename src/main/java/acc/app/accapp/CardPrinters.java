/*
 * Edits one row of the Printers table. Three spinners store their selected position, two text
 * fields store integers, the IP field stores text and three check boxes store booleans. The search
 * button starts an IpSearchThread and keeps the running scanner in ipScanner, and onDestroy flags
 * that scanner as cancelled. Each value passes through clearFields, readExtraColumns and
 * bindColumns in the same column order that onPrepare registers.
 */
package acc.app.accapp;

import acc.db.arbdatabase.ArbDBEditText;

import android.view.View;
import android.widget.CheckBox;

import app.core.EventSpinner;
import app.core.GeneralCardEditor;
import app.core.IpScanner;
import app.pos.IpSearchThread;
import app.pos.OptionLabels;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * Printer card: the kind of printer (Company, OptionLabels.printerTypes), its model, how it is
 * reached (Contact, OptionLabels.connectionTypes) and where (Server: an IP address, which the
 * search button finds on the local network by port 9100, IpSearchThread), the paper size, the
 * footer, and whether it beeps, opens the cash drawer and prints images (PrintManager2 reads
 * them when it prints).
 */
public class CardPrinters extends GeneralCardEditor {
    /**
     * The spinners save their selected position, not a label. Company 2, for example, means the
     * third entry of OptionLabels.printerTypes.
     */
    public EventSpinner companySpinner;
    public EventSpinner contactSpinner;
    public EventSpinner sizeSpinner;
    public ArbDBEditText modelEdit;
    public ArbDBEditText footerEdit;
    public ArbDBEditText ipEdit;
    public View progressView;
    public CheckBox buzzerCheck;
    public CheckBox drawerCheck;
    public CheckBox printImageCheck;
    /**
     * The running network search, set by IpSearchThread; closing the card stops it.
     */
    public IpScanner ipScanner;

    @Override
    public void onPrepare() {
        tableName = "Printers";
        title = getLang("Printers");
        // bindColumns binds these nine columns in this same order.
        addExtraField("Company", 0);
        addExtraField("Model", 0);
        addExtraField("Contact", 0);
        addExtraField("Size", 0);
        addExtraField("Footer", 0);
        addExtraField("Server", 0);
        addExtraField("IsBuzzer", 0);
        addExtraField("IsOpenDrawer", 0);
        addExtraField("IsPrintImage", 0);
        // A printer that users or parts print to cannot be deleted.
        referencedItems = new SearchItem[2];
        setItemWithGuid(0, "Users", "PrinterGUID");
        setItemWithGuid(1, "Parts", "PrinterGUID");
        applyAccessRights("card_printers", false, false);
    }

    @Override
    public void initViews() {
        try {
            setContentView(R.layout.card_printers);
            startSetting();
        } catch (Exception e) {
            ArbGlobal.addError("Crd501", e);
        }
    }

    @Override
    public void startSetting() {
        try {
            companySpinner = (EventSpinner) findViewById(R.id.spinnerCompany);
            // Each spinner lists one OptionLabels array, and the position picked in that array is
            // the value saved.
            companySpinner.bindAdapter(this, null, null, OptionLabels.printerTypes, null, null);
            contactSpinner = (EventSpinner) findViewById(R.id.spinnerContact);
            contactSpinner.bindAdapter(this, null, null, OptionLabels.connectionTypes, null, null);
            sizeSpinner = (EventSpinner) findViewById(R.id.spinnerSize);
            sizeSpinner.bindAdapter(this, null, null, OptionLabels.paperSizes, null, null);
            modelEdit = (ArbDBEditText) findViewById(R.id.editModel);
            footerEdit = (ArbDBEditText) findViewById(R.id.editFooter);
            ipEdit = (ArbDBEditText) findViewById(R.id.editIP);
            progressView = findViewById(R.id.progressSearch);
            buzzerCheck = (CheckBox) findViewById(R.id.checkIsBuzzer);
            buzzerCheck.setText(getLang("Buzzer"));
            drawerCheck = (CheckBox) findViewById(R.id.checkIsOpenDrawer);
            drawerCheck.setText(getLang("Open drawer"));
            printImageCheck = (CheckBox) findViewById(R.id.checkIsPrintImage);
            printImageCheck.setText(getLang("Print image"));
            // The magnifier image next to the IP field starts the network search.
            findViewById(R.id.imageSearchIP).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchIp();
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Crd502", e);
        }
        super.startSetting();
    }

    /**
     * Looks for a printer on the local network; the address it finds lands in the IP field.
     */
    public final void searchIp() {
        try {
            // The IP field is locked and the progress indicator is shown before the thread starts,
            // so nothing is typed into the field while the search runs.
            ipEdit.setEnabled(false);
            progressView.setVisibility(View.VISIBLE);
            new IpSearchThread(this).start();
        } catch (Exception e) {
            ArbGlobal.addError("Crd503", e);
        }
    }

    @Override
    public void onDestroy() {
        // ipScanner is null when no search was ever started.
        if (ipScanner != null)
            ipScanner.cancelled = true;
        super.onDestroy();
    }

    @Override
    public void clearFields(boolean focus) {
        super.clearFields(focus);
        try {
            // A cleared card selects the first entry of each list and leaves every option
            // unchecked.
            companySpinner.setIndex(0);
            contactSpinner.setIndex(0);
            sizeSpinner.setIndex(0);
            modelEdit.setText("");
            footerEdit.setText("");
            ipEdit.setText("");
            buzzerCheck.setChecked(false);
            drawerCheck.setChecked(false);
            printImageCheck.setChecked(false);
        } catch (Exception e) {
            ArbGlobal.addError("Crd504", e);
        }
    }

    @Override
    public void readExtraColumns(ArbDbCursor cursor) {
        try {
            companySpinner.setIndex(cursor.getInt("Company"));
            // Model and Footer are handled as integers in both directions: setInt here and getInt
            // in bindColumns.
            modelEdit.setInt(cursor.getInt("Model"));
            contactSpinner.setIndex(cursor.getInt("Contact"));
            sizeSpinner.setIndex(cursor.getInt("Size"));
            footerEdit.setInt(cursor.getInt("Footer"));
            // Server is the only text column and holds the address as it was saved.
            ipEdit.setText(cursor.getStr("Server"));
            buzzerCheck.setChecked(cursor.getBool("IsBuzzer"));
            drawerCheck.setChecked(cursor.getBool("IsOpenDrawer"));
            printImageCheck.setChecked(cursor.getBool("IsPrintImage"));
        } catch (Exception e) {
            ArbGlobal.addError("Crd505", e);
        }
    }

    /**
     * Binds nine parameters after index and returns the last one. For example, index 2 binds
     * parameters 3 through 11 and returns 11. The IP is trimmed so surrounding spaces are never
     * stored.
     */
    public final int bindColumns(ArbDbStatement statement, int index) {
        statement.bindInt(++index, companySpinner.getIndex());
        statement.bindInt(++index, modelEdit.getInt());
        statement.bindInt(++index, contactSpinner.getIndex());
        statement.bindInt(++index, sizeSpinner.getIndex());
        statement.bindInt(++index, footerEdit.getInt());
        statement.bindStr(++index, ipEdit.getStr().trim());
        statement.bindBool(++index, buzzerCheck.isChecked());
        statement.bindBool(++index, drawerCheck.isChecked());
        statement.bindBool(++index, printImageCheck.isChecked());
        return index;
    }

    @Override
    public void bindExtraValues(ArbDbStatement statement, int indexStart) {
        // An insert ignores the returned index, while an update passes it back to its caller.
        bindColumns(statement, indexStart);
    }

    @Override
    public int bindUpdateExtra(ArbDbStatement statement, int index) {
        return bindColumns(statement, index);
    }
}
