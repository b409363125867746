/*
 * Popup menu of order print actions for a PosBillActivity. startMenu adds the rows, and clickMenu
 * maps the chosen row id to a host action. The Latin variants appear only when isChanged() is
 * true, and the A4 preview is hidden on small screens.
 */
package app.pos;

import acc.app.accapp.PosBillActivity;

import android.view.View;
import android.widget.TextView;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class OrderPrintMenu extends ChangeCheckMenu {

    public PosBillActivity host;

    public void showMenu(PosBillActivity activity, View view) {
        // Assigned before execute because clickMenu and setSizeTextView both call into host.
        this.host = activity;
        super.execute(activity, view);
    }

    @Override
    public void clickMenu(int rowId) {
        // Row ids follow neither display order nor a sequence; for example, 5 is the A4 preview
        // and is listed before 4. An id with no branch does nothing, and failures are logged under
        // Acc1096.
        try {
            if (rowId == 1)
                this.host.printingOrderLatin(this.view);
            else if (rowId == 2)
                this.host.previewOrder(this.view);
            else if (rowId == 3)
                this.host.previewOrderLatin(this.view);
            else if (rowId == 5)
                this.host.previewOrderA4(this.view);
            else if (rowId == 4)
                this.host.openOrderReport(false);
            else if (rowId == 9)
                this.host.openOrderReport(true);
            else if (rowId == 8)
                this.host.printOrderToFile(false);
            else if (rowId == 10)
                this.host.printOrderToFile(true);
        } catch (Exception e) {
            ArbGlobal.addError("Acc1096", e);
        }
    }

    @Override
    public void setSizeTextView(TextView textView) {
        AppHelper.sizeTextView(this.host, textView);
    }

    @Override
    public void startMenu() {
        // The row ids added here are the keys clickMenu checks, so an id and its branch there must
        // change together.
        this.menu = AppHelper.getMenu("menu");
        if (isChanged())
            addRow(1, AppHelper.getString(R.string.printing_in_latin));
        addRow(2, AppHelper.getString(R.string.preview));
        if (isChanged())
            addRow(3, AppHelper.getString(R.string.preview_in_latin));
        if (!AppHelper.isSmallScreen())
            addRow(5, AppHelper.getString(R.string.print_a4));
        addRow(4, AppHelper.getString(R.string.printing_forms));
        if (isChanged())
            addRow(9, AppHelper.getString(R.string.latin_printing_forms));
        addRow(8, AppHelper.getString(R.string.form_import));
        if (isChanged())
            addRow(10, AppHelper.getString(R.string.latin_form_import));
    }
}
