/*
 * Builds a menu whose rows take their labels from the string resources in labelIds, keyed by
 * rowIds or by position, and passes each click to an optional listener.
 */
package app.core;

import android.widget.TextView;

import arb.mhm.arbbarcode.R;
import arb.mhm.arbstandard.ArbMenu;

public final class ActionMenu extends ArbMenu
{

	public int[] rowIds;

	public int[] labelIds;

	public MenuClickListener listener;

    @Override
    public final void setSizeTextView(TextView target)
	{
        AppContext.applyTextSize(AppContext.activity,target);
    }

    @Override
    public final void startMenu()
	{
		menu = AppContext.getStringRes(R.string.arb_menu);
        for (int i = 0; i < labelIds.length; i++){
			// Without rowIds each row id is its position in labelIds; with rowIds, that array must
			// be at least as long as labelIds.
			if(rowIds == null)
		        addRow(i, AppContext.getStringRes(labelIds[i]));
			else
		        addRow(rowIds[i], AppContext.getStringRes(labelIds[i]));
		}
	}

	@Override
	public final void clickMenu(int position)
	{
		if(listener != null)
			listener.onMenuClick(position);
	}

	public interface MenuClickListener
	{
	
		public void onMenuClick(int position);
	}

}
