/*
 * Runnable that shows the origin layout of a bonds screen. It fills its text with the translated
 * entry-bonds caption, a colon and the given bond name.
 */
package app.pos;

import acc.app.accapp.BondsSmart;

import android.view.View;

import app.core.AppHelper;

import com.Q_Link.smartpos.R;

public final class ShowBondNameTask implements Runnable
{
    public final BondsSmart screen;
    public final String name;
    
    public ShowBondNameTask(BondsSmart screen, String str)
    {
        super();
        this.screen = screen;
        this.name = str;
    }
    
    @Override
    public final void run()
    {
        screen.findViewById(R.id.layoutOrigin).setVisibility(View.VISIBLE);
        screen.textOrigin.setText(AppHelper.getString(R.string.entry_bonds) + ": " + name);
    }
}
