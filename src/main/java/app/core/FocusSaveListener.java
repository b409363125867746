/*
 * Focus handler for a SearchEditText: when the field loses focus it calls resolveText(true) on
 * that editor and logs any exception; gaining focus does nothing.
 */
package app.core;

import android.view.View;

import acc.db.arbdatabase.SearchEditText;

import arb.mhm.arbstandard.ArbGlobal;

public final class FocusSaveListener implements View.OnFocusChangeListener
{
    public FocusSaveListener(SearchEditText searchEditText) {
        this.editor = searchEditText;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if(!hasFocus) {
            try {
                this.editor.resolveText(true);
            } catch (Exception e) {
                ArbGlobal.addError("DB134", e);
            }
        }
    }

    public final SearchEditText editor;
}
