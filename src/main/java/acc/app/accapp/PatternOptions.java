/*
 * Shows and saves the options of one pattern row, chosen by a table index (kind) and a row GUID.
 * The static arrays are parallel by kind and by position: for each kind, COLUMNS and CAPTIONS give
 * the check boxes, NUMBERS, NUMBER_CAPTIONS and NUMBER_LABELS the number spinners, and ROWS,
 * ROW_CAPTIONS and ROW_TABLES the row spinners. setKind lists a table's rows in the pattern
 * spinner and calls loadPattern. loadPattern rebuilds optionsLayout from that row's values and
 * records the views in checks and spinners, each carrying its column name as its tag. save turns
 * those views, in the same order, into one UPDATE of the row on display.
 */
package acc.app.accapp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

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
 * row; each yes/no option is a check box on the pattern's column, a number or a row (a return
 * pattern, an account) a spinner. save writes them back to the row on display.
 */
public final class PatternOptions {

    /**
     * Indexed by kind; every other per-kind array below has one entry per table in this same
     * order, and setKind, loadPattern and save index them all with kind.
     */
    public static final String[] TABLES = {"PosPatterns", "BillsPatterns", "BondsPatterns"};
    /**
     * The kind spinner's labels, so its position is the kind and the index into TABLES.
     */
    public static final int[] KIND_CAPTIONS = {R.string.pos_patterns, R.string.bills_patterns, R.string.bonds_patterns};

    /**
     * Column i of a kind pairs with CAPTIONS[kind][i]; loadPattern reads both with the same index,
     * so each row of the two arrays must keep the same length. Kind 0 has 27 check boxes, kind 1
     * four and kind 2 two.
     */
    public static final String[][] COLUMNS = {
            {"IsShowBarcode", "IsShowSearch", "IsShowPrint", "IsShowHoldBills", "IsShowCloseBills", "IsShowDisc",
                    "IsShowExtra", "IsShowTax", "IsShowGift", "IsShowHost", "IsShowTable", "IsShowDelivery",
                    "IsShowDate", "IsUnity", "IsBarcode", "IsNotes", "IsVAT", "IsDiscValue", "IsChangePrice",
                    "IsCloseAfterPrint", "IsDeleteFinal", "IsShowPayType", "IsShowDiscTable", "IsShowExtraTable",
                    "IsUseQuickPrice", "IsValidationNumberRegester", "IsAllowCancel"},
            {"IsInput", "IsAutoEntry", "IsNotGenerateEntry", "IsNotPostWarehouses"},
            {"IsFieldDebit", "IsFieldCredit"}};

    public static final int[][] CAPTIONS = {
            {R.string.pattern_show_barcode, R.string.pattern_show_search, R.string.pattern_show_print,
                    R.string.pattern_show_hold_bills, R.string.pattern_show_close_bills, R.string.pattern_show_disc,
                    R.string.pattern_show_extra, R.string.pattern_show_tax, R.string.pattern_show_gift,
                    R.string.pattern_show_host, R.string.pattern_show_table, R.string.pattern_show_delivery,
                    R.string.pattern_show_date, R.string.pattern_unity, R.string.pattern_barcode,
                    R.string.pattern_notes, R.string.pattern_vat, R.string.pattern_disc_value,
                    R.string.pattern_change_price, R.string.pattern_close_after_print, R.string.pattern_delete_final,
                    R.string.pattern_show_pay_type, R.string.pattern_show_disc_table, R.string.pattern_show_extra_table,
                    R.string.pattern_quick_price, R.string.pattern_check_original, R.string.pattern_allow_cancel},
            {R.string.pattern_input, R.string.pattern_auto_entry, R.string.pattern_not_generate_entry,
                    R.string.pattern_not_post_warehouses},
            {R.string.pattern_field_debit, R.string.pattern_field_credit}};

    /** The options that are a number: the position picked among the labels. */
    public static final String[][] NUMBERS = {{"Type", "TypeMerge"}, {}, {}};
    /**
     * Captions for NUMBERS, by the same indexes.
     */
    public static final int[][] NUMBER_CAPTIONS = {{R.string.pattern_type, R.string.pattern_merge_type}, {}, {}};
    /**
     * Label j of a number option is stored as the integer j: NUMBER_LABELS[0][0] is {touch_sales,
     * keypad_sales}, so a Type of 1 shows keypad_sales.
     */
    public static final int[][][] NUMBER_LABELS = {{{R.string.touch_sales, R.string.keypad_sales},
            {R.string.sales, R.string.returned_sale}}, {}, {}};

    /** The options that are a row of ROW_TABLES (its GUID, the zero GUID for none). */
    public static final String[][] ROWS = {{"PosReturnGUID"},
            {"DefBillAccGUID", "DefCashAccGUID", "DefBankAccGUID", "DefDiscAccGUID", "DefExtraAccGUID", "DefDiscItemAccGUID",
                    "DefExtraItemAccGUID", "DefTaxAccGUID", "DefVatAccGUID", "DefBonusAccGUID", "DefBonusContraAccGUID",
                    "DefCardAccGUID", "DefGiftAccGUID", "DefPaypalAccGUID"}, {}};
    public static final int[][] ROW_CAPTIONS = {{R.string.pattern_return},
            {R.string.pattern_acc_bill, R.string.pattern_acc_cash, R.string.pattern_acc_bank, R.string.pattern_acc_disc,
                    R.string.pattern_acc_extra, R.string.pattern_acc_disc_item, R.string.pattern_acc_extra_item,
                    R.string.pattern_acc_tax, R.string.account_vat, R.string.pattern_acc_bonus,
                    R.string.pattern_acc_bonus_contra, R.string.pattern_acc_card, R.string.pattern_acc_gift,
                    R.string.pattern_acc_paypal}, {}};
    /**
     * The table that activity.setRows lists in each row spinner of the kind: PosPatterns for the
     * return pattern of kind 0, Accounts for the accounts of kind 1.
     */
    public static final String[] ROW_TABLES = {"PosPatterns", "Accounts", ""};

    public final SettingsActivity activity;
    public final Spinner patternSpinner;
    public final LinearLayout optionsLayout;
    /** The kind on display: an index of TABLES. */
    public int kind = 0;
    /** The patterns of the kind (GUIDs, in the spinner's order) and the one on display. */
    public String[] guids = new String[0];
    /**
     * EMPTY_GUID while no pattern is loaded, which makes save return without writing.
     */
    public String guid = AppHelper.EMPTY_GUID;
    /**
     * The views of the pattern on display, in the order save writes their columns; each view's tag
     * is its column name.
     */
    public final ArrayList<CheckBox> checks = new ArrayList<CheckBox>();
    public final ArrayList<Spinner> spinners = new ArrayList<Spinner>();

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
            // Registered before setKind runs, so the selection setKind makes also reaches it;
            // comparing with guid skips reloading the pattern that loadPattern has just shown.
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
                        // Only a change to another kind rebuilds the pattern list.
                        if (position != kind)
                            setKind(position, "");
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            // Starts on the POS patterns whether or not there is a kind spinner.
            setKind(0, defaultGuid);
        } catch (Exception e) {
            ArbGlobal.addError("Acc7110", e);
        }
    }

    /** Lists the patterns of the kind and shows the options of selectGuid (or of the first). */
    public void setKind(int kind, String selectGuid) {
        ArbDbCursor cursor = null;
        try {
            // kind is set first because loadPattern, called below, indexes the per-kind arrays
            // with it.
            this.kind = kind;
            ArrayList<String> guidList = new ArrayList<String>();
            ArrayList<String> names = new ArrayList<String>();
            // Names and GUIDs are read in one pass in Number order, so spinner position i always
            // names guids[i].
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
            // A selectGuid not in the list gives -1 and falls back to the first pattern.
            int index = guidList.indexOf(selectGuid);
            if (index < 0)
                index = 0;
            // Reset before loading so that, with an empty table, no earlier GUID stays for save to
            // update; clear then leaves no check boxes either.
            guid = AppHelper.EMPTY_GUID;
            if (guids.length > 0) {
                patternSpinner.setSelection(index);
                loadPattern(guids[index]);
            } else {
                clear();
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc7111", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public void clear() {
        optionsLayout.removeAllViews();
        checks.clear();
        // Each spinner's row list is dropped from activity.rowGuids before the spinner list is
        // emptied, so the map keeps no spinners that have left the screen.
        for (Spinner spinner : spinners)
            activity.rowGuids.remove(spinner);
        spinners.clear();
    }

    /** A spinner on the column with its caption beside it, in the options. */
    public Spinner addSpinner(String column, int caption) {
        LinearLayout row = new LinearLayout(activity);
        TextView text = new TextView(activity);
        text.setText(activity.getLang(caption));
        // Zero width with weight 1 lets the caption take whatever width the spinner leaves; the
        // spinner is 160 dp turned into pixels, so a density of 2 gives 320 px.
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Spinner spinner = new Spinner(activity);
        // The tag is the column that save writes this spinner's value to.
        spinner.setTag(column);
        row.addView(spinner, new LinearLayout.LayoutParams((int) (160 * activity.getResources().getDisplayMetrics().density),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        optionsLayout.addView(row);
        spinners.add(spinner);
        return spinner;
    }

    /** One check box for each yes/no option of the kind, a spinner for each other, showing the pattern's value. */
    public void loadPattern(String patternGuid) {
        ArbDbCursor cursor = null;
        try {
            // Set first so that the pattern spinner's listener treats this pattern as the one on
            // display.
            guid = patternGuid;
            clear();
            String[] columns = COLUMNS[kind];
            // A GUID with no row leaves found false: every box unchecked, numbers at 0 and rows at
            // position 0.
            cursor = AppHelper.getDb().rawQuery("select * from " + TABLES[kind] + " where GUID = '" + patternGuid + "'");
            cursor.moveToFirst();
            boolean found = !cursor.isAfterLast();
            for (int i = 0; i < columns.length; i++) {
                CheckBox check = new CheckBox(activity);
                check.setText(activity.getLang(CAPTIONS[kind][i]));
                check.setTag(columns[i]);
                // The && keeps getBool from reading a cursor that has no row.
                check.setChecked(found && cursor.getBool(columns[i]));
                optionsLayout.addView(check);
                checks.add(check);
            }
            for (int i = 0; i < NUMBERS[kind].length; i++) {
                Spinner spinner = addSpinner(NUMBERS[kind][i], NUMBER_CAPTIONS[kind][i]);
                activity.setChoices(spinner, NUMBER_LABELS[kind][i]);
                // A stored value outside the labels is not selected, leaving the spinner as
                // setChoices left it.
                int value = found ? cursor.getInt(NUMBERS[kind][i]) : 0;
                if (value >= 0 && value < spinner.getCount())
                    spinner.setSelection(value);
            }
            for (int i = 0; i < ROWS[kind].length; i++) {
                Spinner spinner = addSpinner(ROWS[kind][i], ROW_CAPTIONS[kind][i]);
                // setRows fills the spinner from the kind's table and returns the GUIDs in spinner
                // order.
                ArrayList<String> rows = activity.setRows(spinner, ROW_TABLES[kind]);
                // The stored GUID is upper-cased to match the listed GUIDs; a GUID not listed
                // gives -1, which Math.max turns into position 0.
                spinner.setSelection(Math.max(0, rows.indexOf(found ? cursor.getGuid(ROWS[kind][i]).toUpperCase() : "")));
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
            // Nothing is on display: no pattern loaded or no check boxes built.
            if (guid.equals(AppHelper.EMPTY_GUID) || checks.size() == 0)
                return;
            // Columns go in the order checks, then spinners, and the binds below must follow it.
            // For kind 2 the text is update BondsPatterns set IsFieldDebit = ?, IsFieldCredit = ?,
            // ModifiedDate = ? where GUID = ?, bound at 1 to 4; kind 0 has 27 checks and 3
            // spinners, so ModifiedDate is parameter 31 and GUID 32.
            StringBuilder sql = new StringBuilder("update " + TABLES[kind] + " set ");
            for (int i = 0; i < checks.size(); i++)
                sql.append((String) checks.get(i).getTag()).append(" = ?, ");
            for (Spinner spinner : spinners)
                sql.append((String) spinner.getTag()).append(" = ?, ");
            sql.append("ModifiedDate = ? where GUID = ?");
            ArbDbStatement statement = AppHelper.getDb().compileStatement(sql.toString());
            int position = 0;
            for (int i = 0; i < checks.size(); i++)
                statement.bindBool(++position, checks.get(i).isChecked());
            for (Spinner spinner : spinners) {
                // A spinner with a list in activity.rowGuids stores the GUID at its position; one
                // without is a number option and stores the position itself.
                ArrayList<String> rows = activity.rowGuids.get(spinner);
                if (rows == null)
                    statement.bindInt(++position, spinner.getSelectedItemPosition());
                else
                    statement.bindGuid(++position, rows.get(spinner.getSelectedItemPosition()));
            }
            // ModifiedDate takes the current time on every save.
            statement.bindDateTime(++position, AppHelper.getDateTimeNow());
            statement.bindGuid(++position, guid);
            statement.executeUpdate();
        } catch (Exception e) {
            ArbGlobal.addError("Acc7113", e);
        }
    }
}
