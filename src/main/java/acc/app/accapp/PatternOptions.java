package acc.app.accapp;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.core.AppHelper;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.util.ArrayList;

/**
 * The yes/no options of a pattern on the settings screens: a POS pattern (PosPatterns, read into
 * BillSettings by the POS screens), a bill pattern (BillsPatterns, read into BillSettings2 by the
 * bill screens) or a voucher pattern (BondsPatterns, read into BondSettings by the voucher
 * screens). The kind spinner (when the screen has one) picks the table, the pattern spinner the
 * row; each option is a check box on the pattern's column. save writes the checked state back to
 * the row on display.
 */
public final class PatternOptions {

    public static final String[] TABLES = {"PosPatterns", "BillsPatterns", "BondsPatterns"};
    public static final int[] KIND_CAPTIONS = {R.string.pos_patterns, R.string.bills_patterns, R.string.bonds_patterns};

    public static final String[][] COLUMNS = {
            {"IsShowBarcode", "IsShowSearch", "IsShowPrint", "IsShowHoldBills", "IsShowCloseBills", "IsShowDisc",
                    "IsShowExtra", "IsShowTax", "IsShowGift", "IsShowHost", "IsShowTable", "IsShowDelivery",
                    "IsShowDate", "IsUnity", "IsBarcode", "IsNotes", "IsVAT", "IsDiscValue", "IsChangePrice",
                    "IsCloseAfterPrint", "IsDeleteFinal"},
            {"IsInput", "IsAutoEntry", "IsNotGenerateEntry", "IsNotPostWarehouses"},
            {"IsFieldDebit", "IsFieldCredit"}};

    public static final int[][] CAPTIONS = {
            {R.string.pattern_show_barcode, R.string.pattern_show_search, R.string.pattern_show_print,
                    R.string.pattern_show_hold_bills, R.string.pattern_show_close_bills, R.string.pattern_show_disc,
                    R.string.pattern_show_extra, R.string.pattern_show_tax, R.string.pattern_show_gift,
                    R.string.pattern_show_host, R.string.pattern_show_table, R.string.pattern_show_delivery,
                    R.string.pattern_show_date, R.string.pattern_unity, R.string.pattern_barcode,
                    R.string.pattern_notes, R.string.pattern_vat, R.string.pattern_disc_value,
                    R.string.pattern_change_price, R.string.pattern_close_after_print, R.string.pattern_delete_final},
            {R.string.pattern_input, R.string.pattern_auto_entry, R.string.pattern_not_generate_entry,
                    R.string.pattern_not_post_warehouses},
            {R.string.pattern_field_debit, R.string.pattern_field_credit}};

    public final SettingsActivity activity;
    public final Spinner patternSpinner;
    public final LinearLayout optionsLayout;
    /** The kind on display: an index of TABLES. */
    public int kind = 0;
    /** The patterns of the kind (GUIDs, in the spinner's order) and the one on display. */
    public String[] guids = new String[0];
    public String guid = AppHelper.EMPTY_GUID;
    public final ArrayList<CheckBox> checks = new ArrayList<CheckBox>();

    /**
     * kindSpinner may be null: the screen then shows the POS patterns only. The pattern first on
     * display is defaultGuid when it is in the list.
     */
    public PatternOptions(SettingsActivity activity, Spinner kindSpinner, Spinner patternSpinner,
                          LinearLayout optionsLayout, final String defaultGuid) {
        this.activity = activity;
        this.patternSpinner = patternSpinner;
        this.optionsLayout = optionsLayout;
        try {
            patternSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position >= 0 && position < guids.length && !guids[position].equals(guid))
                        loadPattern(guids[position]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            if (kindSpinner != null) {
                activity.setChoices(kindSpinner, KIND_CAPTIONS);
                kindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position != kind)
                            setKind(position, "");
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            setKind(0, defaultGuid);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7110", e);
        }
    }

    /** Lists the patterns of the kind and shows the options of selectGuid (or of the first). */
    public void setKind(int kind, String selectGuid) {
        ArbDbCursor cursor = null;
        try {
            this.kind = kind;
            ArrayList<String> guidList = new ArrayList<String>();
            ArrayList<String> names = new ArrayList<String>();
            cursor = AppHelper.getDb().rawQuery("select GUID, " + AppHelper.getNameField() + " as Name from "
                    + TABLES[kind] + " order by Number");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                guidList.add(cursor.getGuid("GUID"));
                names.add(cursor.getStr("Name"));
                cursor.moveToNext();
            }
            guids = guidList.toArray(new String[0]);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            patternSpinner.setAdapter(adapter);
            int index = guidList.indexOf(selectGuid);
            if (index < 0)
                index = 0;
            guid = AppHelper.EMPTY_GUID;
            if (guids.length > 0) {
                patternSpinner.setSelection(index);
                loadPattern(guids[index]);
            } else {
                optionsLayout.removeAllViews();
                checks.clear();
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc7111", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /** One check box for each option of the kind, showing the pattern's value. */
    public void loadPattern(String patternGuid) {
        ArbDbCursor cursor = null;
        try {
            guid = patternGuid;
            optionsLayout.removeAllViews();
            checks.clear();
            String[] columns = COLUMNS[kind];
            cursor = AppHelper.getDb().rawQuery("select * from " + TABLES[kind] + " where GUID = '" + patternGuid + "'");
            cursor.moveToFirst();
            boolean found = !cursor.isAfterLast();
            for (int i = 0; i < columns.length; i++) {
                CheckBox check = new CheckBox(activity);
                check.setText(activity.getLang(CAPTIONS[kind][i]));
                check.setTag(columns[i]);
                check.setChecked(found && cursor.getBool(columns[i]));
                optionsLayout.addView(check);
                checks.add(check);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc7112", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /** Writes the options on display to their pattern's row. */
    public void save() {
        try {
            if (guid.equals(AppHelper.EMPTY_GUID) || checks.size() == 0)
                return;
            StringBuilder sql = new StringBuilder("update " + TABLES[kind] + " set ");
            for (int i = 0; i < checks.size(); i++)
                sql.append((String) checks.get(i).getTag()).append(" = ?, ");
            sql.append("ModifiedDate = ? where GUID = ?");
            ArbDbStatement statement = AppHelper.getDb().compileStatement(sql.toString());
            int position = 0;
            for (int i = 0; i < checks.size(); i++)
                statement.bindBool(++position, checks.get(i).isChecked());
            statement.bindDateTime(++position, AppHelper.getDateTimeNow());
            statement.bindGuid(++position, guid);
            statement.executeUpdate();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7113", e);
        }
    }
}
