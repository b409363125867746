/*
 * Runnable that attaches a role screen's adapter to its list view. Any exception is logged under a
 * fixed code.
 */
package app.pos;

import acc.app.accapp.RoleSystem;

import arb.mhm.arbstandard.ArbGlobal;

public final class SetAdapterTask implements Runnable
{
    public final RoleSystem screen;
    
    public SetAdapterTask(RoleSystem screen)
    {
        super();
        this.screen = screen;
    }
    
    @Override
    public final void run()
    {
        try
        {
            screen.list.setAdapter(screen.adapter);
        } 
        catch (Exception e)
        {
            ArbGlobal.addError("Acc464", e);
        }
    }
}
