package app.pos;

import android.view.View;

import app.core.ArabicAlignDialog;

public final class DialogCancelListener implements View.OnClickListener
{
	public final ArabicAlignDialog dialog;

	public DialogCancelListener(ArabicAlignDialog dialog)
	{
		super();
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view)
	{
		dialog.cancel();
	}
}
