/*
 * Click handler for a customer-picking dialog: it reads the selected customer's GUID and the
 * entered text, and when the GUID differs from the all-zero one it shows a blocking progress
 * dialog and starts VisitInsertThread with both values and that dialog.
 */
package app.pos;

import acc.app.accapp.VisitedList;
import acc.app.acclib.CustomersEdit;
import acc.db.arbdatabase.ArbDBEditText;

import android.app.ProgressDialog;
import android.view.View;

import app.core.ArabicAlignDialog;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class CustomerSelectClick implements View.OnClickListener {
    public final VisitedList list;
    public final CustomersEdit edit;
    public final ArbDBEditText text;
    public final ArabicAlignDialog dialog;

    public CustomerSelectClick(VisitedList list, CustomersEdit edit, ArbDBEditText text, ArabicAlignDialog dialog) {
        this.list = list;
        this.edit = edit;
        this.text = text;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        try {
            String guid = edit.getGUID();
            String str = text.getStr();
            if (!guid.equals("00000000-0000-0000-0000-000000000000")) {
                ProgressDialog progress = ProgressDialog.show(list, "", list.getLang(R.string.loading_please_wait), true);
                new VisitInsertThread(list, guid, str, progress).start();
            }
            // Runs on both branches, so the picker closes whether or not a visit insert starts; an
            // exception above leaves it open.
            dialog.dismiss();
        } catch (Exception e) {
            ArbGlobal.addError("Acc754", e);
        }
    }
}
