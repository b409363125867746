package app.core;

import acc.db.arbdatabase.ArbDbButton;

/**
 * {@link android.text.TextWatcher} that refreshes the badge of its
 * {@link ArbDbButton} whenever the watched text changes.
 */
public final class ButtonTextWatcher implements android.text.TextWatcher {

    private final ArbDbButton button;

    public ButtonTextWatcher(ArbDbButton button) {
        this.button = button;
    }

    @Override
    public void afterTextChanged(android.text.Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Refreshes the badge on every edit; the before and after callbacks do nothing.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        button.refreshBadge();
    }
}
