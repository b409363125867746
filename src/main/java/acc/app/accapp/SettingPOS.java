package acc.app.accapp;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.pos.OptionLabels;
import app.pos.PosAppHelper;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/**
 * The POS settings (PosMainMenu "setting", and the settings screen's POS button): the POS
 * settings of SettingsActivity and the customer display (indexCustScreen: 0 none, 1 a second
 * screen, 2 the built-in LCD, 3 a VFD, 4 a full second screen; customerMes) on the layout
 * setting_pos, each control tagged with its setting (SettingsActivity.bindSettings), and the
 * options of a POS pattern (PatternOptions, the POS's pattern first, else the default; users with the
 * bills_patterns permission). Save, or closing and answering OK, stores everything through
 * SettingsActivity.finish (ReloadThread).
 */
public class SettingPOS extends SettingsActivity {
    public PatternOptions patternOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.setting_pos);
            setLayoutColorAndLang();
            ((TextView) findViewById(R.id.textTitle)).setText(getLang(R.string.pos_settings));
            findViewById(R.id.imageMenu).setOnClickListener(new CloseClickListener());
            findViewById(R.id.buttonSave).setOnClickListener(new CloseClickListener());
            setChoices((Spinner) findViewById(R.id.spinnerCustScreen), OptionLabels.secondaryScreens);
            setRows((Spinner) findViewById(R.id.spinnerPrinterOrders), "Printers");
            bindSettings(findViewById(R.id.layout_main));
            if (PosAppHelper.canView("bills_patterns"))
                patternOptions = new PatternOptions(this, null, (Spinner) findViewById(R.id.spinnerPattern),
                        (LinearLayout) findViewById(R.id.layoutPatternOptions), getIntent().hasExtra("PatternsGUID") ? getIntent().getStringExtra("PatternsGUID") : posPatternsDef);
            else
                findViewById(R.id.layoutPatterns).setVisibility(View.GONE);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7090", e);
        }
    }

    /** ReloadThread, before saveSettings: the POS pattern on display keeps its options. */
    @Override
    public void onSettingsSaved() {
        if (patternOptions != null)
            patternOptions.save();
    }
}
