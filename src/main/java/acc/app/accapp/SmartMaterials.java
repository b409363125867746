package acc.app.accapp;

import acc.app.acclib.GroupsEdit;
import acc.app.acclib.LookupEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.SearchEditText;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.GeneralCardEditor;
import app.pos.MaterialsFillTask;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Quick material card: one unit with its barcode, sale price (Consumer) and cost (Last), the
 * group and the part. It also imports a list of materials from a text file (one material a
 * line: code, name, latin name, barcode, unit, price, cost, notes, group name, part name,
 * separated by commas, semicolons or tabs): each line is put on the card and saved
 * (MaterialsFillTask), and the codes that could not be saved are listed at the end.
 */
public class SmartMaterials extends GeneralCardEditor {
    /**
     * Request code of the file picker of the import.
     */
    public static final int REQUEST_IMPORT = 16;

    public ArbDBEditText barcodeEdit;
    public ArbDBEditText unitEdit;
    public ArbDBEditText priceEdit;
    public ArbDBEditText costEdit;
    public GroupsEdit groupPicker;
    public SearchEditText partPicker;

    public String[] importCodes = new String[0];
    public String[] importNames = new String[0];
    public String[] importLatinNames = new String[0];
    public String[] importBarcodes = new String[0];
    public String[] importUnits = new String[0];
    public String[] importPrices = new String[0];
    public String[] importCosts = new String[0];
    public String[] importNotes = new String[0];
    public String[] importGroups = new String[0];
    public String[] importParts = new String[0];
    /**
     * The codes of the imported lines that were not saved, one a line.
     */
    public String failedList = "";
    /**
     * True while one imported line is being put on the card and saved on the UI thread.
     */
    public volatile boolean isImporting = false;

    @Override
    public void onPrepare() {
        tableName = "Materials";
        title = getLang(R.string.material);
        addExtraField("Barcode", 0);
        addExtraField("Unity", 0);
        addExtraField("Consumer", 0);
        addExtraField("Last", 0);
        addExtraField("GroupGUID", 0);
        addExtraField("PartGUID", 0);
        addExtraField("IsViewPos", 0);
        referencedItems = new SearchItem[2];
        setItemWithGuid(0, "BillItems", "MaterialGUID");
        setItemWithGuid(1, "PosItems", "MaterialGUID");
        applyAccessRights("card_materials", false, false);
    }

    @Override
    public void initViews() {
        try {
            setContentView(R.layout.smart_materials);
            startSetting();
        } catch (Exception e) {
            ArbGlobal.addError("Crd701", e);
        }
    }

    @Override
    public void startSetting() {
        try {
            barcodeEdit = (ArbDBEditText) findViewById(R.id.editBarcode);
            unitEdit = (ArbDBEditText) findViewById(R.id.editUnity);
            priceEdit = (ArbDBEditText) findViewById(R.id.editPrice);
            costEdit = (ArbDBEditText) findViewById(R.id.editCost);
            groupPicker = (GroupsEdit) findViewById(R.id.editGroups);
            groupPicker.labelView = (TextView) findViewById(R.id.textGroups);
            groupPicker.labelView.setText(getLang(R.string.group));
            groupPicker.setup(this);
            LookupEdit parts = (LookupEdit) findViewById(R.id.editParts);
            parts.tableName = "Parts";
            parts.labelView = (TextView) findViewById(R.id.textParts);
            parts.labelView.setText(getLang("Part"));
            parts.setup(this);
            partPicker = parts;
            findViewById(R.id.buttonImport).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppHelper.openFilePicker(SmartMaterials.this, REQUEST_IMPORT);
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Crd702", e);
        }
        super.startSetting();
    }

    public final void clearFields() {
        clearFields(true);
    }

    @Override
    public void clearFields(boolean focus) {
        super.clearFields(focus);
        try {
            barcodeEdit.setText("");
            unitEdit.setText("");
            priceEdit.setText("");
            costEdit.setText("");
            groupPicker.setGUID(AppHelper.EMPTY_GUID);
            partPicker.setGUID(AppHelper.EMPTY_GUID);
        } catch (Exception e) {
            ArbGlobal.addError("Crd703", e);
        }
    }

    @Override
    public void readExtraColumns(ArbDbCursor cursor) {
        try {
            barcodeEdit.setText(cursor.getStr("Barcode"));
            unitEdit.setText(cursor.getStr("Unity"));
            priceEdit.setPrice(cursor.getDouble("Consumer"));
            costEdit.setPrice(cursor.getDouble("Last"));
            groupPicker.setGUID(cursor.getGuid("GroupGUID"));
            partPicker.setGUID(cursor.getGuid("PartGUID"));
        } catch (Exception e) {
            ArbGlobal.addError("Crd704", e);
        }
    }

    public final int bindColumns(ArbDbStatement statement, int index) {
        statement.bindStr(++index, barcodeEdit.getStr().trim());
        statement.bindStr(++index, unitEdit.getStr().trim());
        statement.bindDouble(++index, priceEdit.getDouble());
        statement.bindDouble(++index, costEdit.getDouble());
        statement.bindGuid(++index, groupPicker.getGUID());
        statement.bindGuid(++index, partPicker.getGUID());
        statement.bindBool(++index, true);
        return index;
    }

    @Override
    public void bindExtraValues(ArbDbStatement statement, int indexStart) {
        bindColumns(statement, indexStart);
    }

    @Override
    public int bindUpdateExtra(ArbDbStatement statement, int index) {
        return bindColumns(statement, index);
    }

    /**
     * Saves the card as a new material at once, on the calling thread, in its own transaction:
     * the import's save of each line. False when the code or name is missing or taken, or the
     * insert fails.
     */
    public final boolean saveMaterial(boolean notUpdate, boolean addNew) {
        try {
            if (codeEdit.getStr().trim().equals("") || nameEdit.getStr().trim().equals(""))
                return false;
            if (!isBeforeTransaction())
                return false;
            boolean saved;
            AppHelper.getDb().transactionBegin();
            try {
                saved = saveBaseRecord(notUpdate, addNew);
                AppHelper.getDb().transactionSuccess();
            } catch (Exception e) {
                AppHelper.getDb().transactionRollback();
                throw e;
            }
            return saved;
        } catch (Exception e) {
            ArbGlobal.addError("Crd705", e);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMPORT && resultCode == RESULT_OK && data != null) {
            try {
                readImportFile(data.getData());
                startImport();
            } catch (Exception e) {
                ArbGlobal.addError("Crd706", e);
            }
        }
    }

    /**
     * Fills the import arrays from the file's lines; a first line starting with "Code" is a
     * header. Missing columns are empty.
     */
    public final void readImportFile(Uri uri) throws Exception {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        InputStream stream = getContentResolver().openInputStream(uri);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().equals(""))
                    continue;
                if (rows.isEmpty() && line.trim().toLowerCase().startsWith("code"))
                    continue;
                String separator = line.indexOf('\t') >= 0 ? "\t" : (line.indexOf(';') >= 0 ? ";" : ",");
                String[] cells = line.split(separator, -1);
                String[] row = new String[10];
                for (int i = 0; i < 10; i++)
                    row[i] = i < cells.length ? cells[i].trim() : "";
                rows.add(row);
            }
        } finally {
            stream.close();
        }
        int count = rows.size();
        importCodes = new String[count];
        importNames = new String[count];
        importLatinNames = new String[count];
        importBarcodes = new String[count];
        importUnits = new String[count];
        importPrices = new String[count];
        importCosts = new String[count];
        importNotes = new String[count];
        importGroups = new String[count];
        importParts = new String[count];
        for (int i = 0; i < count; i++) {
            String[] row = rows.get(i);
            importCodes[i] = row[0];
            importNames[i] = row[1];
            importLatinNames[i] = row[2];
            importBarcodes[i] = row[3];
            importUnits[i] = row[4];
            importPrices[i] = row[5];
            importCosts[i] = row[6];
            importNotes[i] = row[7];
            importGroups[i] = row[8];
            importParts[i] = row[9];
        }
    }

    /**
     * Puts the imported lines on the card one after another on the UI thread (MaterialsFillTask),
     * each waiting for the one before, then shows the card empty and lists the failed codes.
     */
    public final void startImport() {
        failedList = "";
        showProgressDialog(R.string.meg_save_please_wait);
        new Thread() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < importCodes.length; i++) {
                        isImporting = true;
                        runOnUiThread(new MaterialsFillTask(SmartMaterials.this, i));
                        while (isImporting)
                            Thread.sleep(20);
                    }
                } catch (Exception e) {
                    ArbGlobal.addError("Crd707", e);
                } finally {
                    closeDialogWait(null);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            clearFields();
                            if (failedList.equals(""))
                                showMes(R.string.meg_save_successfully);
                            else
                                showMesDialog(R.string.meg_error_saving, failedList);
                        }
                    });
                }
            }
        }.start();
    }
}
