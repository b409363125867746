/*
 * Reloads a SearchTableActivity's results after every edit of one text field, passing the field's
 * full current text; the before-change and on-change callbacks do nothing.
 */
package app.core;

import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.SearchTableActivity;

import android.text.Editable;
import android.text.TextWatcher;

public final class SearchTextWatcher2 implements  TextWatcher {
    public final SearchTableActivity target;
	public final ArbDBEditText editText;

	public SearchTextWatcher2(SearchTableActivity target, ArbDBEditText editText) {
		this.target = target;
		this.editText = editText;
	}

	public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
	}

	public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
	}

	public void afterTextChanged(Editable p1) {
		target.loadResults(editText.getStr());
	}

}
