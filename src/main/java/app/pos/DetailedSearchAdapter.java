/*
 * Lists the lines of one saved POS bill in a dialog so the user can pick quantities to copy into
 * the current bill. The constructor runs one query that joins Pos, PosItems and Materials, fills
 * the items array in line order, and installs a click listener on the list view. Each click raises
 * an item's selectedQty by one, up to its bill quantity, and highlights that row. getView draws
 * rows from the array with selected and alternating colours. submitSelected then passes every
 * picked item to the activity's addMaterialToBill with a prorated discount and extra.
 */
package app.pos;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import acc.app.accapp.PosBillActivity;
import acc.db.arbdatabase.BaseActivity;

import app.core.AppHelper;
import app.core.BillSettings;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbBaseAdapter;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class DetailedSearchAdapter extends ArbBaseAdapter {
    /**
     * One entry per bill line, indexed by list position; stays null when the query fails.
     */
    public DetailedSearchAdapter.ItemEntry[] items;
    public PosBillActivity activity;
    public boolean showDisc;
    public boolean showExtra;
    public boolean showVat;
    /**
     * Row count reported to the ListView; set from the cursor and reset to 0 on any constructor
     * failure, so getView is never asked for rows of a missing array.
     */
    public int count;
    /**
     * -1 means no row is highlighted; the click listener sets it to the last clicked position.
     */
    public int selectedPosition;
    public int gridColor;
    public int selectedColor;
    public Dialog dialog;

    public DetailedSearchAdapter(PosBillActivity activity, Dialog dialog, String posGuid, BillSettings settings, ListView listView) {
        this.gridColor = 0;
        this.selectedPosition = -1;
        // Placeholder until the colour resource loads; -1 as an Android colour is opaque white.
        this.selectedColor = -1;
        this.count = 0;

        try {
            this.activity = activity;
            Resources resources = AppHolder.context.getResources();
            this.gridColor = resources.getColor(R.color.arb_db_back_grid);
            resources = AppHolder.context.getResources();
            this.selectedColor = resources.getColor(R.color.arb_db_select_row);
            // These three flags decide which optional columns getView hides when it inflates a
            // row.
            this.showDisc = settings.isDiscValue;
            this.showExtra = settings.isExtraValue;
            this.showVat = settings.isVat;
            this.dialog = dialog;
            ArbDbCursor cursor = null;

            try {
                StringBuilder query = new StringBuilder();
                // The unit case maps it.Unity 1 to 4 onto Unit2 to Unit5 for both name and factor,
                // and any other value onto the base unit with factor 1; for example, Unity 2 gives
                // Unit3 and Unit3Fact.
                query.append(" select  it.VAT, it.VATCelsius, it.MaterialGUID as MaterialGUID, Materials.");
                query.append(AppHelper.getNameColumn());
                query.append(" as MaterialName, it.Price as Price, it.Qty as Qty, ");
                query.append(" it.Unity as UnityID, ");
                query.append(" case it.Unity    ");
                query.append("When 1 then Materials.Unit2    When 2 then Materials.Unit3 ");
                query.append("   When 3 then Materials.Unit4    When 4 then Materials.Unit5 ");
                query.append("   else Materials.Unity ");
                query.append(" end as UnityName, ");
                query.append(" case it.Unity    When 1 then Materials.Unit2Fact    When 2 then Materials.Unit3Fact    When 3 then Materials.Unit4Fact");
                query.append("    When 4 then Materials.Unit5Fact    else 1  end as Fact,  it.Disc, it.Extra, it.BonusQty, ");
                query.append(" it.VatGUID, Materials.Type as MatType, it.Size as SizeItems ");
                query.append(" from Pos  inner join PosItems as it on it.ParentGUID = Pos.GUID  inner join Materials on Materials.GUID = it.MaterialGUID  where Pos.GUID = '");
                // Quotes are doubled so the value stays inside the SQL string literal
                query.append(posGuid == null ? null : posGuid.replace("'", "''"));
                query.append("' ");
                // Ordering by it.Number keeps rows in the bill's own line order.
                query.append(" order by it.Number ");
                String sql = query.toString();
                cursor = AppHelper.getDatabase().rawQuery(sql);
                this.count = cursor.getCountRow();
                // The array is sized from the row count before iteration, so each row has a slot.
                this.items = new DetailedSearchAdapter.ItemEntry[this.count];
                cursor.moveToFirst();

                // row starts at -1 and is raised first, so the first cursor row fills index 0.
                for(int row = -1; !cursor.isAfterLast(); cursor.moveToNext()) {
                    row++;
                    this.items[row] = new DetailedSearchAdapter.ItemEntry();
                    this.items[row].materialId = cursor.getGuid("MaterialGUID");
                    this.items[row].unityName = cursor.getStr("UnityName");
                    this.items[row].materialName = cursor.getStr("MaterialName");
                    this.items[row].price = cursor.getDouble("Price");
                    // The stored quantity is divided by the unit factor; with Qty 24 and Fact 12
                    // the row shows and caps picks at 2.
                    this.items[row].qty = cursor.getDouble("Qty") / cursor.getDouble("Fact");
                    // Disc and Extra are kept as whole-line amounts; submitSelected scales them to
                    // the picked quantity.
                    this.items[row].disc = cursor.getDouble("Disc");
                    this.items[row].extra = cursor.getDouble("Extra");
                    this.items[row].vat = cursor.getDouble("VAT");
                    this.items[row].factor = cursor.getDouble("Fact");
                    this.items[row].unityId = cursor.getInt("UnityID");
                }
            } finally {
                // The cursor is closed even when reading a row throws.
                if (cursor != null) {
                    cursor.close();
                }

            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (DetailedSearchAdapter.this.items[position] != null) {
                            // Each click adds one unit, up to the quantity on the bill
                            if (DetailedSearchAdapter.this.items[position].qty > DetailedSearchAdapter.this.items[position].selectedQty) {
                                DetailedSearchAdapter.ItemEntry item = DetailedSearchAdapter.this.items[position];
                                item.selectedQty++;
                            }

                            // The row is highlighted even when its cap is reached and the quantity
                            // did not change.
                            DetailedSearchAdapter.this.selectedPosition = position;

                            try {
                                if (DetailedSearchAdapter.this.activity != null) {
                                    // The redraw is posted to the UI thread through
                                    // NotifyDataChangedRunnable.
                                    DetailedSearchAdapter.this.activity.runOnUiThread(new NotifyDataChangedRunnable(DetailedSearchAdapter.this));
                                }
                            } catch (Exception e) {
                                ArbGlobal.addError("Acc218", e);
                            }
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc092", e);
                    }
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Acc092", e);
            this.count = 0;
        }
    }

    /**
     * Sends every item with a picked quantity above zero to the bill and returns true if at least
     * one was sent. Discount and extra are prorated: a line with disc 10 over qty 4 and
     * selectedQty 1 passes 10 / 4 * 1 = 2.5. Items are sent in list order; nothing resets
     * selectedQty here.
     */
    public final boolean submitSelected() {
        boolean added = false;

        // The null check on items keeps this a no-op when construction failed before the array
        // existed.
        for(int i = 0; this.items != null && i < this.items.length; ++i) {
            if (this.items[i] != null && this.items[i].selectedQty > 0.0D) {
                added = true;
                double disc = this.items[i].disc / this.items[i].qty * this.items[i].selectedQty;
                double extra = this.items[i].extra / this.items[i].qty * this.items[i].selectedQty;
                this.activity.addMaterialToBill(this.items[i].materialId, this.items[i].selectedQty, this.items[i].price, this.items[i].unityId, this.items[i].unityName, "", this.items[i].factor, "", "", true, true, 0, disc, extra);
            }
        }

        return added;
    }

    public final int getCount() {
        return this.count;
    }

    /**
     * Returns the boxed position, not an ItemEntry; callers read items directly.
     */
    public final Object getItem(int position) {
        return position;
    }

    public final long getItemId(int position) {
        return (long)position;
    }

    /**
     * Builds or reuses a row view and binds items[position] to it. A new view gets a RowHolder
     * stored as its tag, and a recycled view reads that holder back. Errors while binding are
     * logged, and the view is still returned.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        DetailedSearchAdapter.RowHolder holder = null;

        try {
            // Rows are inflated with the dialog's inflater, not the activity's.
            LayoutInflater inflater = this.dialog.getLayoutInflater();
            if (convertView == null) {
                holder = new DetailedSearchAdapter.RowHolder();
                convertView = inflater.inflate(R.layout.box_detailed_search, (ViewGroup)null);
                holder.nameText = (TextView)convertView.findViewById(arb.mhm.arbbarcode.R.id.textName);
                AppHelper.applyFont(holder.nameText);
                holder.unityText = (TextView)convertView.findViewById(R.id.textUnity);
                AppHelper.applyFont(holder.unityText);
                holder.priceText = (TextView)convertView.findViewById(R.id.textPrice);
                AppHelper.applyFont(holder.priceText);
                holder.qtyText = (TextView)convertView.findViewById(R.id.textQty);
                AppHelper.applyFont(holder.qtyText);
                holder.discText = (TextView)convertView.findViewById(R.id.textDisc);
                AppHelper.applyFont(holder.discText);
                holder.extraText = (TextView)convertView.findViewById(R.id.textExtra);
                AppHelper.applyFont(holder.extraText);
                holder.vatText = (TextView)convertView.findViewById(R.id.textVAT);
                AppHelper.applyFont(holder.vatText);
                holder.addQtyText = (TextView)convertView.findViewById(R.id.textAddQty);
                AppHelper.applyFont(holder.addQtyText);
                // Columns are hidden only when a view is first inflated; recycled views keep that
                // state, which holds because the show flags are fixed after construction.
                if (!this.showDisc) {
                    convertView.findViewById(R.id.layoutDisc).setVisibility(View.GONE);
                }

                if (!this.showExtra) {
                    convertView.findViewById(R.id.layoutExtra).setVisibility(View.GONE);
                }

                if (!this.showVat) {
                    convertView.findViewById(R.id.layoutVAT).setVisibility(View.GONE);
                }

                convertView.setTag(holder);
            } else {
                holder = (DetailedSearchAdapter.RowHolder)convertView.getTag();
            }

            // A null entry blanks every field so a recycled view shows no stale data.
            if (this.items[position] != null) {
                holder.nameText.setText(this.items[position].materialName);
                holder.unityText.setText(this.items[position].unityName);
                holder.qtyText.setText(PosAppHelper.formatPriceWithFlag(this.items[position].qty, false));
                holder.priceText.setText(PosAppHelper.formatAmountWithSettings(this.items[position].price, false));
                holder.extraText.setText(PosAppHelper.formatAmountWithSettings(this.items[position].extra, false));
                holder.discText.setText(PosAppHelper.formatAmountWithSettings(this.items[position].disc, false));
                holder.vatText.setText(PosAppHelper.formatAmountWithSettings(this.items[position].vat, false));
                holder.addQtyText.setText(PosAppHelper.formatAmountWithSettings(this.items[position].selectedQty, false));
            } else {
                holder.nameText.setText("");
                holder.unityText.setText("");
                holder.qtyText.setText("");
                holder.priceText.setText("");
                holder.extraText.setText("");
                holder.discText.setText("");
                holder.vatText.setText("");
                holder.addQtyText.setText("");
            }

            // The selected row takes priority, then even rows are white and odd rows use
            // gridColor; position 3 when not selected gets gridColor.
            if (this.selectedPosition == position) {
                holder.setRowColor(this.selectedColor);
            } else if (position % 2 == 0) {
                holder.setRowColor(-1);
            } else {
                holder.setRowColor(this.gridColor);
            }

            // Text is forced to black on every bind, whatever the background colour.
            holder.setTextBlack();
        } catch (Exception e) {
            ArbGlobal.addError("Acc308", e);
        }

        // Falls back to AppHelper.currentActivity when no PosBillActivity was given; refreshSystem
        // runs after every row bind, even one that failed.
        BaseActivity host = this.activity;
        if (this.activity == null) {
            host = AppHelper.currentActivity;
        }

        this.refreshSystem(host);
        return convertView;
    }

    /**
     * Caches a row's eight text views so a recycled view skips the findViewById calls.
     */
    public final class RowHolder {
        public TextView nameText;
        public TextView unityText;
        public TextView priceText;
        public TextView qtyText;
        public TextView discText;
        public TextView extraText;
        public TextView vatText;
        public TextView addQtyText;

        /**
         * Applies one background colour to all eight cells so the whole row changes together.
         */
        public final void setRowColor(int color) {
            this.nameText.setBackgroundColor(color);
            this.unityText.setBackgroundColor(color);
            this.qtyText.setBackgroundColor(color);
            this.priceText.setBackgroundColor(color);
            this.extraText.setBackgroundColor(color);
            this.discText.setBackgroundColor(color);
            this.vatText.setBackgroundColor(color);
            this.addQtyText.setBackgroundColor(color);
        }

        public final void setTextBlack() {
            int color = Color.BLACK;
            this.nameText.setTextColor(color);
            this.unityText.setTextColor(color);
            this.qtyText.setTextColor(color);
            this.priceText.setTextColor(color);
            this.extraText.setTextColor(color);
            this.discText.setTextColor(color);
            this.vatText.setTextColor(color);
            this.addQtyText.setTextColor(color);
        }
    }

    /**
     * Values read from one bill line; factor defaults to 1, and selectedQty starts at 0 and only
     * the click listener raises it.
     */
    public static final class ItemEntry {
        public String materialId = "";
        public String materialName = "";
        public String unityName = "";
        public int unityId = 0;
        public double qty = 0.0D;
        public double price = 0.0D;
        public double disc = 0.0D;
        public double extra = 0.0D;
        public double vat = 0.0D;
        public double selectedQty = 0.0D;
        public double factor = 1.0D;
    }
}
