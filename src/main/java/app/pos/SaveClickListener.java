/*
 * Click handler that passes the edited text to the table selector's updateNote, then closes the
 * dialog; if updateNote throws, the dialog stays open and the error is logged.
 */
package app.pos;

import acc.db.arbdatabase.ArbDBEditText;

import android.view.View;

import app.core.ArabicAlignDialog;

import arb.mhm.arbstandard.ArbGlobal;

public final class SaveClickListener implements android.view.View.OnClickListener {
    public final TableSelector owner;
    public final ArbDBEditText input;
    public final ArabicAlignDialog dialog;

    public SaveClickListener(TableSelector owner, ArbDBEditText input, ArabicAlignDialog dialog) {
        this.owner=owner;
        this.input=input;
        this.dialog=dialog;
    }

    @Override
    public void onClick(View v) {
        try {
            owner.updateNote(input.getStr());
            dialog.dismiss();
        }
        catch (Exception e) {ArbGlobal.addError("Acc754", e);}
    }
}
