/*
 * Loads material search results once, in the constructor, by running the caller's SQL and copying
 * each row's GUID, code, name, price and quantity into the items array. The list then reads that
 * array through getCount and getView, which reuse row views through ViewHolder and shade alternate
 * rows. MaterialSearchDialog reads items directly to find the GUID of a tapped row. The query must
 * return columns named GUID, Code, Name, Price and Qty, since each row is read by those names.
 */
package acc.app.accapp;

import app.pos.AppContext;
import app.pos.PosAppHelper;

import acc.db.arbdatabase.BaseActivity;

import android.app.Dialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbBaseAdapter;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;

public final class ProductSearchAdapter extends ArbBaseAdapter {
    public final class ViewHolder {
        public TextView priceText;
        public TextView qtyText;
        public TextView codeText;
        public TextView nameText;

        /**
         * Gives all four cells the same background, so the row reads as one band.
         */
        public final void setRowColor(int color) {
            this.codeText.setBackgroundColor(color);
            this.nameText.setBackgroundColor(color);
            this.qtyText.setBackgroundColor(color);
            this.priceText.setBackgroundColor(color);
        }
    }

    /**
     * Copy of one result row. The defaults remain for any field that was never read.
     */
    public static final class ProductItem {
        public String guid = "";
        public String name = "";
        public String code = "";
        public double qty = 0.0d;
        public double price = 0.0d;
    }

    public Dialog dialog;
    public int gridColor = 0;
    public int selectedColor = -1;
    /**
     * Position drawn in selectedColor. The value -1 matches no position, so no row is highlighted.
     */
    public int selectedRow = -1;
    /**
     * Number of rows reported to the list. It is forced to 0 after a failed load, so the list then
     * shows nothing.
     */
    public int count = 0;
    public ProductItem[] items;
    public BaseActivity database;

    public ProductSearchAdapter(BaseActivity context, Dialog dialog, String query) {
        try {
            this.database = context;
            this.gridColor = AppContext.context.getResources().getColor(R.color.arb_db_back_grid);
            this.selectedColor = AppContext.context.getResources().getColor(R.color.arb_db_select_row);
            this.dialog = dialog;
            ArbDbCursor cursor = null;
            try {
                cursor = AppHelper.database().rawQuery(query);
                this.count = cursor.getCountRow();
                // The array is sized from the cursor's row count before any row is read. Each loop
                // pass fills the next slot and advances index.
                this.items = new ProductItem[this.count];
                int index = 0;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    this.items[index] = new ProductItem();
                    ProductItem productItem = this.items[index];
                    index++;
                    productItem.guid = cursor.getGuid("GUID");
                    this.items[index - 1].code = cursor.getStr("Code");
                    this.items[index - 1].name = cursor.getStr("Name");
                    this.items[index - 1].price = cursor.getDouble("Price");
                    this.items[index - 1].qty = cursor.getDouble("Qty");
                    cursor.moveToNext();
                }
            } finally {
                // The cursor is closed even when reading a row throws. The outer catch then
                // reports zero rows.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc092", e);
            this.count = 0;
        }
    }

    @Override
    public final int getCount() {
        return this.count;
    }

    @Override
    public final Object getItem(int position) {
        // Returns the position itself, not the ProductItem. Callers read items[position] instead.
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        try {
            LayoutInflater layoutInflater = this.dialog.getLayoutInflater();
            ViewHolder viewHolder;
            // Only a new row view is inflated and searched for its cells. A recycled view brings
            // its holder back through the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.box_details_search, (ViewGroup) null);
                viewHolder.codeText = convertView.findViewById(R.id.textCode);
                AppHelper.applyFont(viewHolder.codeText);
                viewHolder.nameText = convertView.findViewById(arb.mhm.arbbarcode.R.id.textName);
                AppHelper.applyFont(viewHolder.nameText);
                viewHolder.priceText = convertView.findViewById(R.id.textPrice);
                AppHelper.applyFont(viewHolder.priceText);
                viewHolder.qtyText = convertView.findViewById(R.id.textQty);
                AppHelper.applyFont(viewHolder.qtyText);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (this.items[position] != null) {
                viewHolder.codeText.setText(this.items[position].code);
                viewHolder.nameText.setText(this.items[position].name);
                viewHolder.qtyText.setText(PosAppHelper.formatPriceWithFlag(this.items[position].qty, false));
                viewHolder.priceText.setText(PosAppHelper.formatAmountWithSettings(this.items[position].price, false));
            } else {
                viewHolder.codeText.setText("");
                viewHolder.nameText.setText("");
                viewHolder.qtyText.setText("");
                viewHolder.priceText.setText("");
            }
            // The selected row wins. Otherwise even positions get -1 and odd ones get gridColor,
            // so position 4 gets -1 and position 5 gets gridColor.
            if (this.selectedRow == position) {
                viewHolder.setRowColor(this.selectedColor);
            } else if (position % 2 == 0) {
                viewHolder.setRowColor(-1);
            } else {
                viewHolder.setRowColor(this.gridColor);
            }
            viewHolder.codeText.setTextColor(Color.BLACK);
            viewHolder.nameText.setTextColor(Color.BLACK);
            viewHolder.qtyText.setTextColor(Color.BLACK);
            viewHolder.priceText.setTextColor(Color.BLACK);
        } catch (Exception e) {
            ArbGlobal.addError("Acc308", e);
        }
        // Runs after the try, so refreshSystem is called for every row drawn, even when binding
        // failed. mainActivity is used when no database context was given.
        BaseActivity contextToRefresh = this.database;
        if (contextToRefresh == null) {
            contextToRefresh = AppHelper.mainActivity;
        }
        refreshSystem(contextToRefresh);
        return convertView;
    }
}
