/*
 * Runnable that asks the manual inventory adapter to redraw its rows. Any exception from
 * notifyDataSetChanged is logged under a fixed code and not rethrown.
 */
package app.pos;

import arb.mhm.arbstandard.ArbGlobal;

public final class AdapterRefreshTask2 implements Runnable
{
    public final ManualInventoryAdapter manualInventoryAdapter;
    
    public AdapterRefreshTask2(ManualInventoryAdapter adapter)
    {
        super();
        manualInventoryAdapter = adapter;
    }
    
    @Override
    public final void run()
    {
        try
        {
            manualInventoryAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            ArbGlobal.addError("Acc345", e);
        }
    }
}
