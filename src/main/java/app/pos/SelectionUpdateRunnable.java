/*
 * Selects the first row of a RowAdapter and shows that row's order details; when the adapter holds
 * no rows it shows details for the constant GUID instead and leaves the selection unchanged.
 */
package app.pos;

import arb.mhm.arbstandard.ArbGlobal;

public final class SelectionUpdateRunnable implements Runnable
{
    public final RowAdapter activity;
    
    public SelectionUpdateRunnable(RowAdapter activity)
    {
        this.activity = activity;
    }
    @Override
    public void run()
    {
        try
        {
            if (activity.count == 0)
            {
                activity.activity.showOrderDetails("00000000-0000-0000-0000-000000000000");
                return;
            }
            // selectedGuid is static, so this selection is shared by every RowAdapter.
            RowAdapter.selectedGuid = activity.items[0].guid;
            activity.activity.showOrderDetails(activity.items[0].guid);
            activity.selectedPosition = 0;
            // Redraws the list so the new selection at position 0 is shown.
            activity.notifyDataSetChanged();
        }catch(Exception e){
            ArbGlobal.addError("Acc094", e);
        }
    }
}
