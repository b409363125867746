/*
 * Wraps a Refresher so its refreshList call can be passed to any Runnable consumer.
 */
package app.pos;

public final class RefreshRunnable implements Runnable
{
    public final Refresher activity;
     
    public RefreshRunnable(Refresher activity_param){
        this.activity = activity_param;
    }
    @Override
    public void run()
    {
        activity.refreshList();
    }
}
