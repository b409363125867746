package acc.app.accapp;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.lang.reflect.Field;

/**
 * The POS settings (PosMainMenu "setting"): one row for each POS setting of SettingsActivity, a
 * check box for a switch and a number field for a count or amount, bound to the setting's static
 * field. Saving (or closing and answering OK) stores every setting through
 * SettingsActivity.saveSettings.
 */
public class SettingPOS extends SettingsActivity {

    /** The POS settings, by the name of their field (and of their stored key). */
    public static final String[] POS_SETTINGS = {
            "isShowHost", "isPrintPreview", "isPrintBill", "isShowPrice", "isShowQty", "isAccumulationMaterial",
            "isShowGiftPos", "isShowMergeTable", "isShowTotalNet", "isShowBalancesQuick", "isFieldCustomerPos",
            "isShowAddressCust", "isChangePriceTotalPos", "isQuickPriceTotal", "isUseUnityOneSales",
            "isOffersMaterials", "isOffersTotalMaterials", "isOffersMoreMats", "isOffersShowUnity", "isOffersDiscountPos",
            "isShowCalculatorBank", "isShowCalculatorAfterPrinting", "isShowCalculatorAfterMaterial", "isShowPaymentPrint",
            "isShowTypeBillPrint", "isShowClosePos", "isShowButtonSavePos", "isShowButtonPaid", "isShowOpenDrawer",
            "isCloseAfterDrawer", "isPrintLatinDefault", "isPrintLatinOrderDef", "isSaveOrdersQuickly",
            "isUsePosRequestsOnly", "isMatWorthlessWarning", "isBanningSaleZeroPrice", "isShowGroupsOneScreen",
            "isNotShowGroups", "isSaveLocation", "isActiveCallLog",
            "countPrint", "countPrintOrder", "screenCountOrder", "updateTime", "groupCount", "materialCount",
            "tableCount", "typeRoleSystem", "limitAmountAlert2"};

    public LinearLayout optionsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.setting_pos);
            ((TextView) findViewById(R.id.textTitle)).setText(getLang(R.string.setting));
            ((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new CloseClickListener());
            Button buttonSave = (Button) findViewById(R.id.buttonSave);
            buttonSave.setText(getLang(R.string.meg_save_setting));
            buttonSave.setOnClickListener(new CloseClickListener());
            optionsLayout = (LinearLayout) findViewById(R.id.layout_options);
            for (String name : POS_SETTINGS)
                addOption(name);
            setLayoutColorAndLang();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7090", e);
        }
    }

    /** A row bound to the static field name (a missing field gives no row). */
    public void addOption(String name) {
        try {
            final Field field = SettingsActivity.class.getField(name);
            String caption = AppHelper.getLangText(name);
            if (field.getType() == boolean.class) {
                CheckBox check = new CheckBox(this);
                check.setText(caption);
                check.setChecked(field.getBoolean(null));
                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean checked) {
                        try {
                            field.setBoolean(null, checked);
                        } catch (Exception e) {
                            ArbGlobal.addError("Acc7091", e);
                        }
                    }
                });
                optionsLayout.addView(check);
                return;
            }
            TextView label = new TextView(this);
            label.setText(caption);
            optionsLayout.addView(label);
            final EditText edit = new EditText(this);
            final boolean isInt = field.getType() == int.class;
            edit.setInputType(isInt ? InputType.TYPE_CLASS_NUMBER
                    : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            edit.setText(isInt ? Integer.toString(field.getInt(null)) : Double.toString(field.getDouble(null)));
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        if (isInt)
                            field.setInt(null, ArbConvert.StrToInt(s.toString()));
                        else
                            field.setDouble(null, ArbConvert.StrToDouble(s.toString()));
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc7092", e);
                    }
                }
            });
            optionsLayout.addView(edit);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7093", e);
        }
    }
}
