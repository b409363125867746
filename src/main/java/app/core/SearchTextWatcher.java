package app.core;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A {@link TextWatcher} that refreshes the given search box on every
 * change and runs its after-text action once the text has changed.
 */
public final class SearchTextWatcher implements TextWatcher {
    private final ClearableEditText searchBox;

    public SearchTextWatcher(ClearableEditText searchBox) {
        this.searchBox = searchBox;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Android calls this before afterTextChanged, so the box is refreshed before its
        // after-text action fires.
        searchBox.refresh();
    }

    @Override
    public void afterTextChanged(Editable s) {
        searchBox.clickAfterText();
    }
}
