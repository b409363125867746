package arb.mhm.arbstandard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Base of the app's list adapters: an empty list by default, so a subclass overrides only what
 * it shows. Each adapter's getView ends with refreshSystem.
 */
public class ArbBaseAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    // Called after each row is bound. The adapters need nothing more done here, so it does nothing.
    public void refreshSystem(Context context) {
    }
}
