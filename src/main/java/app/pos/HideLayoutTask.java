/*
 * Runnable that hides the origin layout of a bonds screen by setting it to GONE, which frees its
 * space in the layout.
 */
package app.pos;

import acc.app.accapp.BondsSmart;

import android.view.View;

import com.Q_Link.smartpos.R;

public final class HideLayoutTask implements Runnable 
{
    public final BondsSmart   screen;
    
    public HideLayoutTask(BondsSmart screen)
    {
        super();
        this.screen = screen;
    }
    
    @Override
    public final void run()
    {
        screen.findViewById(R.id.layoutOrigin).setVisibility(View.GONE);
    }
}
