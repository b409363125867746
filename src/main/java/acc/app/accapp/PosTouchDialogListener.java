package acc.app.accapp;

/** Forwards selected text to the POS touch screen. */
public final class PosTouchDialogListener implements MaterialSearchDialog.OnMaterialSelectedListener {
    public final PosTouchBase base;

    /** Constructs a touch dialog listener. */
	public PosTouchDialogListener(PosTouchBase base) {
		this.base = base;
	}

    /** Handles the selected search text. */
	@Override
	public final void onSelected(String selectedText) {
		this.base.onTextEntered(selectedText, false);
	}
}
