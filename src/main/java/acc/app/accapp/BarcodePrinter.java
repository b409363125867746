/*
 * Prints barcode labels for one material. Setting a material in materialsEdit calls loadMaterial,
 * which fills the barcode, unit and price fields from the Materials row. The print button calls
 * startPreview(false), which packs those fields into one label string and hands it, with the copy
 * count, to a SendAsyncThread on the shared print manager. The menu icon opens the barcode print
 * menu, and a form picked from it comes back through onActivityResult under REQUEST_FORM.
 */
package acc.app.accapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import acc.app.acclib.MaterialsEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseActivity;
import acc.db.arbdatabase.SearchEditText;

import app.core.AppHelper;
import app.core.FileHelper;
import app.core.GuidItem;
import app.core.PreviewLabels;
import app.pos.AppHolder;
import app.pos.PrintMenu;
import app.pos.SendAsyncThread;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * Barcode labels: a material (its first barcode, unit and consumer price fill in and may be
 * changed) printed as a number of labels with the "Barcode" form (BarcodeLabelLoader) on the
 * barcode printer of the settings (SettingsActivity.printerBarcodeGUID). The menu (PrintMenu kind
 * 0) previews the label or imports another form.
 */
public class BarcodePrinter extends BaseActivity {

    /** Request code of the picked label form (PrintMenu row "form import"). */
    public static final int REQUEST_FORM = 15;

    public MaterialsEdit materialsEdit;
    public ArbDBEditText barcodeEdit;
    public ArbDBEditText unityEdit;
    public ArbDBEditText priceEdit;
    public ArbDBEditText qtyEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.barcode_printer);
            setLayoutColorAndLang();
            ((TextView) findViewById(R.id.textTitle)).setText(getLang(R.string.barcode_sales));
            ((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // PrintMenu kind 0 is bound to this activity, so its preview and form import
                    // act on this screen.
                    new PrintMenu(0).bindBarcodePrinter(BarcodePrinter.this, view);
                }
            });
            materialsEdit = (MaterialsEdit) findViewById(R.id.editMaterials);
            materialsEdit.setup(this);
            materialsEdit.setHint(getLang(R.string.material));
            materialsEdit.setOnSetGuid(new SearchEditText.OnGuidSetListener() {
                @Override
                public void onGuidSet(GuidItem item, String str) {
                    // Each time a material is set, its stored barcode, unit and price overwrite
                    // whatever was typed in those three fields.
                    loadMaterial(materialsEdit.getGUID());
                }
            });
            barcodeEdit = (ArbDBEditText) findViewById(R.id.editBarcode);
            barcodeEdit.setHint(getLang(R.string.barcode_sales));
            unityEdit = (ArbDBEditText) findViewById(R.id.editUnity);
            unityEdit.setHint(getLang(R.string.unity));
            priceEdit = (ArbDBEditText) findViewById(R.id.editPrice);
            priceEdit.setHint(getLang(R.string.price));
            qtyEdit = (ArbDBEditText) findViewById(R.id.editQty);
            qtyEdit.setHint(getLang(R.string.qty));
            // One label by default.
            qtyEdit.setInt(1);
            Button buttonPrint = (Button) findViewById(R.id.buttonPrint);
            buttonPrint.setText(getLang(R.string.print));
            buttonPrint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startPreview(false);
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Acc7050", e);
        }
    }

    /** The picked material's first barcode, unit and consumer price. */
    public void loadMaterial(String guid) {
        ArbDbCursor cursor = null;
        try {
            cursor = AppHelper.getDatabase().rawQuery("select Barcode, Unity, Consumer from Materials where GUID = '"
                    + guid.replace("'", "''") + "'");
            cursor.moveToFirst();
            // For an unknown material the fields are left as they are, and finally still closes
            // the cursor.
            if (cursor.isAfterLast())
                return;
            barcodeEdit.setText(cursor.getStr("Barcode"));
            unityEdit.setText(cursor.getStr("Unity"));
            // The consumer price is the price put on the label, and it can be edited before
            // printing.
            priceEdit.setPrice(cursor.getDouble("Consumer"));
        } catch (Exception e) {
            ArbGlobal.addError("Acc7051", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Prints the labels, or with preview shows them first (the preview's print button prints).
     * The label is described as "guid;barcode;unity;price;" (BarcodeLabelLoader).
     */
    public void startPreview(boolean preview) {
        try {
            String guid = materialsEdit.getGUID();
            if (guid.equals("00000000-0000-0000-0000-000000000000")) {
                showMes(R.string.meg_check_material);
                return;
            }
            int copies = qtyEdit.getInt();
            // A count of zero or less, e.g. 0 or -2, still prints one label.
            if (copies <= 0)
                copies = 1;
            // Semicolons separate the label's fields, so they are stripped from the barcode and
            // unit text: barcode 12;34 is sent as 1234. The price is appended the way Java prints
            // a double, e.g. 2.5 as 2.5 and 3 as 3.0.
            String label = guid + ";" + barcodeEdit.getStr().replace(";", "") + ";" + unityEdit.getStr().replace(";", "")
                    + ";" + priceEdit.getDouble() + ";";
            PreviewLabels labels = new PreviewLabels(0);
            labels.title = getLang(R.string.barcode_sales);
            // Printing runs on its own thread on the barcode printer from the settings. With
            // preview true the labels are shown first.
            new SendAsyncThread(AppHolder.printManager, this, label, SettingsActivity.printerBarcodeGUID, preview, labels, copies).start();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7052", e);
        }
    }

    /** A picked label form replaces the user copy of the "Barcode" form. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Only a completed result of the form request that carries data is imported. Any other
            // result goes only to the base class.
            if (requestCode == REQUEST_FORM && resultCode == Activity.RESULT_OK && data != null)
                FileHelper.importReport(this, data, "Barcode", "Barcode");
        } catch (Exception e) {
            ArbGlobal.addError("Acc7053", e);
        }
    }
}
