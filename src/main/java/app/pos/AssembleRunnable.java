/*
 * Wraps an AssembleOperation so that its updateViews call can be handed to anything that runs a
 * Runnable.
 */
package app.pos;

import acc.app.accapp.AssembleOperation;

public final class AssembleRunnable implements Runnable
{
    public final AssembleOperation activity;
    
    public AssembleRunnable(AssembleOperation activity)
    {
        this.activity = activity;
    }
    @Override
    public void run()
    {
        activity.updateViews();
    }
}
