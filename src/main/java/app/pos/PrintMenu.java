/*
 * Builds a print and preview menu for one of four screen types and sends the selected row id to
 * the matching method on that screen. A bind method (bindBarcodePrinter, bindBill, bindForm,
 * bindAccount or show) stores the screen in target and then calls the inherited execute. startMenu
 * fills rows according to kind, two settings checks and isChanged(). clickMenu casts target back
 * to the type chosen by kind and switches on the row id. The same ids mean different actions
 * across kinds, so startMenu and clickMenu must be kept in step for each kind.
 */
package app.pos;

import acc.app.accapp.BarcodePrinter;
import acc.app.accapp.PosBillActivity;
import acc.db.arbdatabase.BaseActivity;

import android.view.View;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.FileHelper;
import app.core.SettingsStore;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class PrintMenu extends ChangeCheckMenu {

    // 0: barcode printer, 1: bill, 2: bond, any other value: POS bill
    public final int kind;
    /**
     * Declared as BaseActivity so that one field can hold any of the four screens. Each switch
     * branch casts it to the type that kind implies, so the bind method used must match kind.
     */
    public BaseActivity target;

    public PrintMenu(int kind) {
        this.kind = kind;
    }

    /**
     * Use this with kind 1, because clickMenu and setSizeTextView cast target to BillEditActivity
     * for that kind.
     */
    public final void bindBill(BillEditActivity user, View view) {
        this.target = user;
        super.execute(user, view);
    }

    /**
     * Use this with kind 2, whose branches cast target to BondActivity.
     */
    public final void bindForm(BondActivity user, View view) {
        this.target = user;
        super.execute(user, view);
    }

    /**
     * view here is the inherited field, not a parameter, and is passed straight through to the
     * screen's print and preview methods.
     */
    @Override
    public final void clickMenu(int id) {
        switch (kind) {
            case 0: {
                try {
                    // Row 2 opens the preview with true. Row 8 first calls ensureStorageAccess
                    // with the screen's open-failed text and then opens the form import with the
                    // fixed argument 15.
                    if (id == 2) {
                        ((BarcodePrinter) target).startPreview(true);
                    } else if (id == 8) {
                        BarcodePrinter printer = (BarcodePrinter) target;
                        FileHelper.ensureStorageAccess(printer, printer.getLang(R.string.open_failed));
                        AppHelper.openFormImport(printer, 15);
                    }
                } catch (Exception th) {
                    // An exception from the cast or from the screen call is logged under a
                    // per-kind code: Acc1097 for barcode and POS, Acc1094 for bill, Acc1095 for
                    // bond.
                    ArbGlobal.addError("Acc1097", th);
                }
                break;
            }
            case 1: {
                try {
                    // For kind 1, ids 6 and 7 are the unmodified print and preview and 1 to 3 are
                    // Latin print, preview and Latin preview. Id 5 is A4, while 4/9 and 8/10 are
                    // false/true pairs where true is the Latin variant offered when isChanged()
                    // holds.
                    if (id == 6) {
                        ((BillEditActivity) target).printingWithout(view);
                    } else if (id == 7) {
                        ((BillEditActivity) target).previewWithout(view);
                    } else if (id == 1) {
                        ((BillEditActivity) target).printingLatin(view);
                    } else if (id == 2) {
                        ((BillEditActivity) target).previewBill(view);
                    } else if (id == 3) {
                        ((BillEditActivity) target).previewLatin(view);
                    } else if (id == 5) {
                        ((BillEditActivity) target).previewA4(view);
                    } else if (id == 4) {
                        ((BillEditActivity) target).openPrintPreview(false);
                    } else if (id == 9) {
                        ((BillEditActivity) target).openPrintPreview(true);
                    } else if (id == 8) {
                        ((BillEditActivity) target).showOpenFailed(false);
                    } else if (id == 10) {
                        ((BillEditActivity) target).showOpenFailed(true);
                    }
                } catch (Exception th) {
                    ArbGlobal.addError("Acc1094", th);
                }
                break;
            }
            case 2: {
                try {
                    // Bond ids are numbered differently from bill ids. Unmodified print and
                    // preview are 5 and 6, and A4 is 4. Ids 7 and 9 call printReport, and
                    // startMenu for kind 2 adds neither row.
                    if (id == 5) {
                        ((BondActivity) target).printingWithout(view);
                    } else if (id == 6) {
                        ((BondActivity) target).previewWithout(view);
                    } else if (id == 1) {
                        ((BondActivity) target).printingLatin(view);
                    } else if (id == 2) {
                        ((BondActivity) target).previewBill(view);
                    } else if (id == 3) {
                        ((BondActivity) target).previewLatin(view);
                    } else if (id == 4) {
                        ((BondActivity) target).previewA4(view);
                    } else if (id == 7) {
                        ((BondActivity) target).printReport(false);
                    } else if (id == 9) {
                        ((BondActivity) target).printReport(true);
                    } else if (id == 8) {
                        ((BondActivity) target).showOpenFailed(false);
                    } else if (id == 10) {
                        ((BondActivity) target).showOpenFailed(true);
                    }
                } catch (Exception th) {
                    ArbGlobal.addError("Acc1095", th);
                }
                break;
            }
            default: {
                try {
                    // The POS bill branch uses the same id numbers as kind 1 but calls
                    // openBillReport for 4/9 and printBillToFile for 8/10.
                    if (id == 6) {
                        ((PosBillActivity) target).printingWithout(view);
                    } else if (id == 7) {
                        ((PosBillActivity) target).previewWithout(view);
                    } else if (id == 1) {
                        ((PosBillActivity) target).printingLatin(view);
                    } else if (id == 2) {
                        ((PosBillActivity) target).previewBill(view);
                    } else if (id == 3) {
                        ((PosBillActivity) target).previewLatin(view);
                    } else if (id == 5) {
                        ((PosBillActivity) target).previewA4(view);
                    } else if (id == 4) {
                        ((PosBillActivity) target).openBillReport(false);
                    } else if (id == 9) {
                        ((PosBillActivity) target).openBillReport(true);
                    } else if (id == 8) {
                        ((PosBillActivity) target).printBillToFile(false);
                    } else if (id == 10) {
                        ((PosBillActivity) target).printBillToFile(true);
                    }
                } catch (Exception th) {
                    ArbGlobal.addError("Acc1097", th);
                }
                break;
            }
        }
    }

    /**
     * Same cast-by-kind rule as clickMenu. This method has no try/catch, so a target whose type
     * does not match kind is not logged here.
     */
    @Override
    public final void setSizeTextView(TextView tv) {
        switch (kind) {
            case 0: AppHelper.applyTextSize((BarcodePrinter) target, tv); break;
            case 1: AppHelper.applyTextSize((BillEditActivity) target, tv); break;
            case 2: AppHelper.applyTextSize((BondActivity) target, tv); break;
            default: AppHelper.applyTextSize((PosBillActivity) target, tv); break;
        }
    }

    /**
     * Use this with kind 0, whose branches cast target to BarcodePrinter.
     */
    public final void bindBarcodePrinter(BarcodePrinter user, View view) {
        this.target = user;
        super.execute(user, view);
    }

    /**
     * Use this for any kind other than 0, 1 or 2. Those kinds fall to the default branches, which
     * cast to PosBillActivity.
     */
    public final void bindAccount(PosBillActivity user, View view) {
        this.target = user;
        super.execute(user, view);
    }

    /** The name the POS bill screen opens the menu by (its print button's long press). */
    public final void show(PosBillActivity user, View view) { bindAccount(user, view); }

    @Override
    public final void startMenu() {
        switch (kind) {
            case 0: {
                menu = AppHelper.createMenu("menu");
                // The barcode menu always holds exactly two rows, 2 and 8, and does not depend on
                // the settings or on isChanged().
                addRow(2, AppHelper.getLangText(R.string.preview));
                addRow(8, AppHelper.getLangText(R.string.form_import));
                break;
            }
            case 1: {
                menu = AppHelper.createMenu("menu");
                // Rows are appended in code order. With feature R on, changes present and A4
                // allowed, the bill menu holds 6, 7, 1, 2, 3, 5, 4, 9, 8, 10. With all three
                // conditions false it holds only 2, 4, 8.
                if (SettingsStore.isFeatureREnabled()) {
                    addRow(6, AppHelper.getLangText(R.string.print_without_modification));
                    addRow(7, AppHelper.getLangText(R.string.preview_without_modification));
                }
                if (isChanged()) {
                    addRow(1, AppHelper.getLangText(R.string.printing_in_latin));
                }
                addRow(2, AppHelper.getLangText(R.string.preview));
                if (isChanged()) {
                    addRow(3, AppHelper.getLangText(R.string.preview_in_latin));
                }
                // The A4 row is skipped when AppHelper reports A4 printing disabled. Its id is 5
                // here and 4 in the bond menu.
                if (!AppHelper.isPrintA4Disabled()) {
                    addRow(5, AppHelper.getLangText(R.string.print_a4));
                }
                addRow(4, AppHelper.getLangText(R.string.printing_forms));
                if (isChanged()) {
                    addRow(9, AppHelper.getLangText(R.string.latin_printing_forms));
                }
                addRow(8, AppHelper.getLangText(R.string.form_import));
                if (isChanged()) {
                    addRow(10, AppHelper.getLangText(R.string.latin_form_import));
                }
                break;
            }
            case 2: {
                menu = AppHelper.createMenu("menu");
                if (SettingsStore.isFeatureREnabled()) {
                    // The bond menu has no printing-forms rows (4/9), which is why ids 4, 5 and 6
                    // are free for A4 and the unmodified rows.
                    addRow(5, AppHelper.getLangText(R.string.print_without_modification));
                    addRow(6, AppHelper.getLangText(R.string.preview_without_modification));
                }
                if (isChanged()) {
                    addRow(1, AppHelper.getLangText(R.string.printing_in_latin));
                }
                addRow(2, AppHelper.getLangText(R.string.preview));
                if (isChanged()) {
                    addRow(3, AppHelper.getLangText(R.string.preview_in_latin));
                }
                if (!AppHelper.isPrintA4Disabled()) {
                    addRow(4, AppHelper.getLangText(R.string.print_a4));
                }
                // With every condition true the bond menu holds 5, 6, 1, 2, 3, 4, 8, 10. With none
                // true it holds 2 and 8.
                addRow(8, AppHelper.getLangText(R.string.form_import));
                if (isChanged()) {
                    addRow(10, AppHelper.getLangText(R.string.latin_form_import));
                }
                break;
            }
            default: {
                // The default menu builds the same rows in the same order as kind 1, so its ids
                // match the default branch of clickMenu.
                menu = AppHelper.createMenu("menu");
                if (SettingsStore.isFeatureREnabled()) {
                    addRow(6, AppHelper.getLangText(R.string.print_without_modification));
                    addRow(7, AppHelper.getLangText(R.string.preview_without_modification));
                }
                if (isChanged()) {
                    addRow(1, AppHelper.getLangText(R.string.printing_in_latin));
                }
                addRow(2, AppHelper.getLangText(R.string.preview));
                if (isChanged()) {
                    addRow(3, AppHelper.getLangText(R.string.preview_in_latin));
                }
                if (!AppHelper.isPrintA4Disabled()) {
                    addRow(5, AppHelper.getLangText(R.string.print_a4));
                }
                addRow(4, AppHelper.getLangText(R.string.printing_forms));
                if (isChanged()) {
                    addRow(9, AppHelper.getLangText(R.string.latin_printing_forms));
                }
                addRow(8, AppHelper.getLangText(R.string.form_import));
                if (isChanged()) {
                    addRow(10, AppHelper.getLangText(R.string.latin_form_import));
                }
                break;
            }
        }
    }
}
