package app.pos;

import android.content.DialogInterface;
import android.view.View;

import app.core.ArabicAlignDialog;

/**
 * Cancels the dialog: as a view's click listener it cancels the dialog it was built with; as a
 * dialog button (the Cancel button of the delete confirmation) it cancels the dialog it belongs to.
 */
public final class DialogCancelListener implements View.OnClickListener, DialogInterface.OnClickListener
{
	public final ArabicAlignDialog dialog;

	public DialogCancelListener(ArabicAlignDialog dialog)
	{
		super();
		this.dialog = dialog;
	}

	public DialogCancelListener()
	{
		this(null);
	}

	@Override
	public final void onClick(View view)
	{
		dialog.cancel();
	}

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
