/*
 * Runnable that restores a row adapter's selection from the static selectedGuid. If it finds a
 * match, it marks that position and redraws. If no row matches, it runs a SelectionUpdateRunnable
 * in its place.
 */
package app.pos;

import arb.mhm.arbstandard.ArbGlobal;

public final class SelectRowTask implements Runnable
{
    public final RowAdapter adapter;
    
    public SelectRowTask(RowAdapter adapter)
    {
        super();
        this.adapter = adapter;
    }
    
    @Override
    public final void run()
    {
        try
        {
            // Only the first count items are checked, and the first matching GUID wins when there
            // are duplicates.
            for (int i = 0; i < adapter.count; i++)
            {
                if (adapter.items[i].guid.equals(RowAdapter.selectedGuid))
                {
                    adapter.selectedPosition = i;
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
            // Runs synchronously on the current thread rather than being posted.
            new SelectionUpdateRunnable(adapter).run();
        }
        catch (Exception e)
        {
            ArbGlobal.addError("Acc094", e);
        }
    }
}
