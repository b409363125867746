package arb.mhm.arbstandard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A menu built from rows. A subclass sets `menu` (the title) and adds its rows in startMenu,
 * styles each row's text in setSizeTextView, may give rows an icon in getIcon, and acts in
 * clickMenu, which receives the id given to addRow (not the row's position).
 * execute shows the rows as a list dialog (isListMenu) or as a popup under the anchor view.
 */
public class ArbMenu {
    public String menu = "";
    public boolean isListMenu = true;
    // The id of the row shown as chosen in the list dialog; -1 for none.
    public int rowSelect = -1;
    // The anchor view of the last execute; subclasses pass it on to the actions they start.
    public View view;

    private final ArrayList<Integer> rowsID = new ArrayList<>();
    private final ArrayList<String> rowsText = new ArrayList<>();

    public void addRow(int id, String text) {
        rowsID.add(id);
        rowsText.add(text);
    }

    public void startMenu() {
    }

    public void clickMenu(int id) {
    }

    public void setSizeTextView(TextView text) {
    }

    // A drawable id shown before the row's text; 0 for no icon.
    public int getIcon(int id) {
        return 0;
    }

    public void execute(Activity activity, View anchor) {
        try {
            view = anchor;
            rowsID.clear();
            rowsText.clear();
            startMenu();
            int selected = rowsID.indexOf(rowSelect);
            int layout = (isListMenu && selected >= 0) ? android.R.layout.select_dialog_singlechoice
                    : android.R.layout.select_dialog_item;
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, layout, rowsText) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView text = (TextView) super.getView(position, convertView, parent);
                    setRow(text, position);
                    return text;
                }
            };
            if (isListMenu)
                showList(activity, adapter, selected);
            else
                showPopup(activity, anchor, adapter);
        } catch (Exception e) {
            ArbGlobal.addError("ArbMenu001", e);
        }
    }

    private void setRow(TextView text, int position) {
        try {
            setSizeTextView(text);
            text.setCompoundDrawablesRelativeWithIntrinsicBounds(getIcon(rowsID.get(position)), 0, 0, 0);
        } catch (Exception e) {
            ArbGlobal.addError("ArbMenu002", e);
        }
    }

    private void click(int position) {
        try {
            clickMenu(rowsID.get(position));
        } catch (Exception e) {
            ArbGlobal.addError("ArbMenu003", e);
        }
    }

    private void showList(Activity activity, ArrayAdapter<String> adapter, int selected) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                click(which);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(menu);
        if (selected >= 0)
            builder.setSingleChoiceItems(adapter, selected, listener);
        else
            builder.setAdapter(adapter, listener);
        builder.show();
    }

    private void showPopup(Activity activity, View anchor, ArrayAdapter<String> adapter) {
        final ListPopupWindow popup = new ListPopupWindow(activity);
        popup.setAnchorView(anchor);
        popup.setAdapter(adapter);
        popup.setModal(true);
        // As wide as the widest row (a row measures with the layout params its parent gives it).
        int width = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, new FrameLayout(activity));
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            width = Math.max(width, row.getMeasuredWidth());
        }
        popup.setContentWidth(width);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                popup.dismiss();
                click(position);
            }
        });
        popup.show();
    }
}
