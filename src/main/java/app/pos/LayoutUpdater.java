/*
 * Shows and sizes the column cells of a report grid, either in the header on the preview screen
 * (when no row view is given) or in a single row view. run walks the adapter's columns and skips
 * any that are not searchable or have zero weight. For each remaining column it looks up two views
 * by generated names, a layout and a text, made from a prefix plus the column index padded to two
 * digits. It makes the layout visible and sets its weight, and it styles the text, also setting
 * the column title when working on the header.
 */
package app.pos;

import acc.app.accapp.ReportGridAdapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppHelper;

import arb.mhm.arbstandard.ArbFile;
import arb.mhm.arbstandard.ArbGlobal;

public final class LayoutUpdater implements Runnable {

    public final ReportGridAdapter panel;
    /**
     * When null, the views are searched in panel.preview and treated as the header.
     */
    public final View rowView;

    public LayoutUpdater(ReportGridAdapter adapter, View layout) {

        panel = adapter;
        rowView = layout;
    }

    @Override
    public void run() {

        try {

            int index, resourceId;
            String name;

            for (index = 0; index < panel.columns.length; index++) {

                if (panel.columns[index].searchable == false) {
                    continue;
                }

                if (panel.columns[index].weight == 0) {
                    continue;
                }

                // Indexes up to 9 get a leading zero: column 3 gives "layout03" and column 12
                // gives "layout12".
                name = "layout";

                if (index <= 9) {
                    name = "layout0";
                }

                name += Integer.toString(index);

                resourceId = ArbFile.getLayoutID(panel.preview, name);

                // A zero id means no such view, so this part is skipped for the column.
                if (resourceId != 0) {

                    LinearLayout layout;

                    if (rowView == null) {
                        layout = (LinearLayout) panel.preview.findViewById(resourceId);
                    } else {
                        layout = (LinearLayout) rowView.findViewById(resourceId);
                    }

                    layout.setVisibility(View.VISIBLE);

                    // Weight 1 keeps the layout's own params. Any other weight gets zero width
                    // with that weight, so the space is shared in proportion, plus a 1-pixel left
                    // margin.
                    if (panel.columns[index].weight != 1) {

                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                                0, LinearLayout.LayoutParams.MATCH_PARENT);

                        param.weight = (float) panel.columns[index].weight;

                        param.leftMargin = 1;

                        layout.setLayoutParams(param);
                    }
                }

                name = "text";

                if (index <= 9) {
                    name = "text0";
                }

                name += Integer.toString(index);

                resourceId = ArbFile.getLayoutID(panel.preview, name);

                if (resourceId != 0) {

                    TextView textView;

                    if (rowView == null) {
                        textView = (TextView) panel.preview.findViewById(resourceId);
                        // Only the header gets its title text, taken from the preview by the
                        // column's columnIndex; row cells are just styled.
                        textView.setText(panel.preview.getColumnTitle(panel.columns[index].columnIndex));
                    } else {
                        textView = (TextView) rowView.findViewById(resourceId);
                    }

                    AppHelper.applyTextStyle(textView);
                }

            }

        } catch (Exception e) {
            ArbGlobal.addError("Acc770", e);
        }

        return;

    }
}
