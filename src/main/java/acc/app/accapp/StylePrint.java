package acc.app.accapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import acc.db.arbdatabase.BaseActivity;

import app.core.AppHelper;
import app.core.FileHelper;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * The print form (.rpg) of a document: the form named by the extra "fileReport" (the user's copy
 * in the reports folder, else the form shipped with the app) shown as text to edit. "Save" writes
 * the user's copy, which the printing then uses; "import" replaces it with a picked file; "export"
 * shares it; "reset" deletes it, so the shipped form is used again. Extras: typeReport ("Pos",
 * "Order", "Bill": shown in the title), fileReport, isLatin.
 */
public class StylePrint extends BaseActivity {

    public static final int REQUEST_IMPORT = 15;

    public String typeReport = "";
    public String fileReport = "";
    public boolean isLatin;
    public EditText formEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.style_print);
            setLayoutColorAndLang();
            Intent intent = getIntent();
            if (intent.getStringExtra("typeReport") != null)
                typeReport = intent.getStringExtra("typeReport");
            if (intent.getStringExtra("fileReport") != null)
                fileReport = intent.getStringExtra("fileReport");
            isLatin = intent.getBooleanExtra("isLatin", false);
            ((TextView) findViewById(R.id.textTitle)).setText(getLang(R.string.printing_forms) + ": " + typeReport + " (" + fileReport + ")");
            ((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new CloseClickListener());
            formEdit = (EditText) findViewById(R.id.editForm);
            button(R.id.buttonSave, R.string.meg_save_setting, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (saveForm())
                        showMes(R.string.meg_save_successfully);
                }
            });
            button(R.id.buttonImport, R.string.form_import, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppHelper.openFilePicker(StylePrint.this, REQUEST_IMPORT);
                }
            });
            button(R.id.buttonExport, R.string.export, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (saveForm())
                        FileHelper.shareFile(StylePrint.this, getFormFile(), "rpg", false);
                }
            });
            button(R.id.buttonClearAll, R.string.reset_default, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetForm();
                }
            });
            loadForm();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7080", e);
        }
    }

    private Button button(int id, int text, View.OnClickListener listener) {
        Button button = (Button) findViewById(id);
        button.setText(getLang(text));
        button.setOnClickListener(listener);
        return button;
    }

    /** The user's copy of the form. */
    public File getFormFile() {
        return new File(FileHelper.getReportsDir(), fileReport + ".rpg");
    }

    /**
     * The form's text: the user's copy, else the shipped form, else empty. A language form that
     * does not exist (Bill1_ar) shows the form printing then uses: the one without the language
     * (Bill1), as ReportPrinter falls back to it.
     */
    public void loadForm() {
        StringBuilder text = new StringBuilder();
        try {
            String name = fileReport;
            String[] languages = {"_ar", "_de", "_tr"};
            for (int i = 0; i < languages.length && !FileHelper.reportExists(name); i++) {
                if (name.contains(languages[i]))
                    name = name.replace(languages[i], "");
            }
            InputStream in = FileHelper.openReport(name);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null)
                    text.append(line).append("\n");
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            ArbGlobal.addMes("StylePrint: no form " + fileReport);
        }
        formEdit.setText(text.toString());
    }

    public boolean saveForm() {
        try {
            File file = getFormFile();
            file.getParentFile().mkdirs();
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                writer.write(formEdit.getText().toString());
            } finally {
                writer.close();
            }
            return true;
        } catch (Exception e) {
            ArbGlobal.addError("Acc7081", e);
            showMes(R.string.meg_error_saving);
        }
        return false;
    }

    public void resetForm() {
        try {
            File file = getFormFile();
            if (file.exists())
                file.delete();
            loadForm();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7082", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == REQUEST_IMPORT && resultCode == Activity.RESULT_OK && data != null) {
                FileHelper.importReport(this, data, fileReport, typeReport);
                loadForm();
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc7083", e);
        }
    }
}
