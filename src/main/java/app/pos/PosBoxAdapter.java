/*
 * Feeds a list view with one row per SaleTotals entry that has any nonzero amount. The constructor
 * filters the input into the rows array and caches two resource colors. getView inflates or
 * recycles a box_admin row, hides payment columns by app type and settings, fills nine text cells
 * through a RowHolder and colors the row. totalAmount sums the rows not marked closed, and
 * selectedRow, a public field a caller can set, picks which row gets the selection color.
 */
package app.pos;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import acc.db.arbdatabase.BaseActivity;

import app.core.AppHelper;
import app.core.SaleTotals;
import app.core.SettingsStore;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class PosBoxAdapter extends BaseAdapter {
    /**
     * Source of the layout inflater in getView; it stays null when the constructor gets a null
     * array, which does no harm only because count is then 0.
     */
    public BaseActivity activity;

    /**
     * Filtered entries, sized exactly to count; getView indexes it directly by list position.
     */
    public SaleTotals[] rows;

    public int count = 0;

    public int gridColor = 0;

    /**
     * Position painted with selectedColor; -1 matches no position, so nothing is highlighted until
     * a caller sets it.
     */
    public int selectedRow = -1;

    public int selectedColor = -1;

    /**
     * Filters in two passes with the same test, all seven amounts equal to 0.0: the first counts
     * survivors to size rows, the second copies them in order. The two tests must stay identical,
     * or the copy runs past the array or leaves null slots. Example: three entries where only the
     * middle one has cash, card, check, voucher, discount, tax and tip all at 0.0 give count 2 and
     * rows holding entries 0 and 2.
     */
    public PosBoxAdapter(BaseActivity activity, SaleTotals[] items) {
        try {
            int index;
            
            // A null array leaves rows, activity and both colors at their defaults and count at 0.
            if (items == null) {
                this.count = 0;
                return;
            }
            this.selectedRow = -1;
            this.activity = activity;
            this.count = 0;
            for (index = 0; index < items.length; ++index) {
                if (items[index].cash == 0.0 && items[index].card == 0.0 && items[index].check == 0.0 && items[index].voucher == 0.0 && items[index].discount == 0.0 && items[index].tax == 0.0 && items[index].tip == 0.0) {
                    continue;
                }
                ++this.count;
            }
            this.rows = new SaleTotals[this.count];
            // Starts at -1 because the copy pre-increments, so the first kept entry lands in slot
            // 0.
            index = -1;
            for (int i = 0; i < items.length; ++i) {
                if (items[i].cash == 0.0 && items[i].card == 0.0 && items[i].check == 0.0 && items[i].voucher == 0.0 && items[i].discount == 0.0 && items[i].tax == 0.0 && items[i].tip == 0.0) {
                    continue;
                }
                this.rows[++index] = items[i];
            }
            this.gridColor = activity.getResources().getColor(R.color.arb_db_back_grid);
            this.selectedColor = activity.getResources().getColor(R.color.arb_db_select_row);
        } catch (Exception e) {
            // A null element in items ends up here; count may already be set while rows is partly
            // filled and the colors are still unread.
            ArbGlobal.addError("Acc417", e);
        }
    }

    /**
     * Adds getTotal of every kept row whose closed flag is false; if a row throws, the error is
     * logged and the sum built so far is returned.
     */
    public final double totalAmount() {
        double total = 0.0;
        try {
            for (int i = 0; i < this.count; ++i) {
                if (this.rows[i].closed) {
                    continue;
                }
                total += this.rows[i].getTotal();
            }
            return total;
        } catch (Exception e) {
            ArbGlobal.addError("Acc734", e);
            return total;
        }
    }

    @Override
    public final int getCount() {
        return this.count;
    }

    @Override
    public final Object getItem(int index) {
        // Returns the position itself, not the SaleTotals entry; the data for a position is
        // rows[index].
        return index;
    }

    @Override
    public final long getItemId(int index) {
        return index;
    }

    /**
     * The holder and the column hiding are set up only for freshly inflated views; recycled views
     * reuse the tagged holder, so their column visibility reflects the app type and settings at
     * inflate time. Text and color are reset on every call because a recycled view still carries
     * its previous row's values.
     */
    @Override
    public final View getView(int index, View convertView, ViewGroup parent) {
        RowHolder holder;
        try {
            LayoutInflater inflater = this.activity.getLayoutInflater();
            if (convertView == null) {
                holder = new RowHolder();
                convertView = inflater.inflate(R.layout.box_admin, null);
                holder.userText = (TextView) convertView.findViewById(R.id.textUser);
                holder.boxText = (TextView) convertView.findViewById(R.id.textBoxPOS);
                holder.bondText = (TextView) convertView.findViewById(R.id.textBondPOS);
                holder.bankText = (TextView) convertView.findViewById(R.id.textBankPOS);
                holder.futuresText = (TextView) convertView.findViewById(R.id.textFuturesPOS);
                holder.cardText = (TextView) convertView.findViewById(R.id.textCardPOS);
                holder.giftText = (TextView) convertView.findViewById(R.id.textGiftPOS);
                holder.paypalText = (TextView) convertView.findViewById(R.id.textPaypalPOS);
                holder.totalText = (TextView) convertView.findViewById(R.id.textTotal);
                AppHelper.applyTextStyle(holder.userText);
                AppHelper.applyTextStyle(holder.boxText);
                AppHelper.applyTextStyle(holder.bondText);
                AppHelper.applyTextStyle(holder.bankText);
                AppHelper.applyTextStyle(holder.futuresText);
                AppHelper.applyTextStyle(holder.cardText);
                AppHelper.applyTextStyle(holder.giftText);
                AppHelper.applyTextStyle(holder.paypalText);
                AppHelper.applyTextStyle(holder.totalText);
                // The three settings checks below can hide some of these same layouts again, which
                // changes nothing further.
                if(PosAppHelper.appType == 14) {
                    convertView.findViewById(R.id.layoutPaypalPOS).setVisibility(View.GONE);
                    convertView.findViewById(R.id.layoutGiftPOS).setVisibility(View.GONE);
                    convertView.findViewById(R.id.layoutCardPOS).setVisibility(View.GONE);
                    convertView.findViewById(R.id.layoutFuturesPOS).setVisibility(View.GONE);
                    convertView.findViewById(R.id.layoutBondPOS).setVisibility(View.GONE);
                }
                if(! SettingsStore.isShowPayCreditCard) {
                    convertView.findViewById(R.id.layoutCardPOS).setVisibility(View.GONE);
                }
                if(! SettingsStore.isShowPayGiftCard) {
                    convertView.findViewById(R.id.layoutGiftPOS).setVisibility(View.GONE);
                }
                if(! SettingsStore.isShowPayPaypal) {
                    convertView.findViewById(R.id.layoutPaypalPOS).setVisibility(View.GONE);
                }
                convertView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }

            // A null entry blanks every cell so no text from a recycled row remains visible.
            if(rows[index] != null) {
                holder.userText.setText(rows[index].name);
                holder.boxText.setText(PosAppHelper.formatAmountWithSettings(rows[index].cash, false));
                holder.bondText.setText(PosAppHelper.formatAmountWithSettings(rows[index].voucher, false));
                holder.bankText.setText(PosAppHelper.formatAmountWithSettings(rows[index].card, false));
                holder.futuresText.setText(PosAppHelper.formatAmountWithSettings(rows[index].check, false));
                holder.cardText.setText(PosAppHelper.formatAmountWithSettings(rows[index].discount, false));
                holder.giftText.setText(PosAppHelper.formatAmountWithSettings(rows[index].tax, false));
                holder.paypalText.setText(PosAppHelper.formatAmountWithSettings(rows[index].tip, false));
                holder.totalText.setText(PosAppHelper.formatAmountWithSettings(rows[index].getTotal(), false));
            } else {
                holder.userText.setText("");
                holder.boxText.setText("");
                holder.bondText.setText("");
                holder.bankText.setText("");
                holder.futuresText.setText("");
                holder.cardText.setText("");
                holder.giftText.setText("");
                holder.paypalText.setText("");
                holder.totalText.setText("");
            }

            // Set colors
            if(rows[index] != null && rows[index].closed == true) {
                // Closed rows take this fixed color ahead of selection and striping, so a closed
                // row keeps it even when it is the selected row.
                holder.setRowColor(-3803963);
            } else if (this.selectedRow == index) {
                holder.setRowColor(this.selectedColor);
            } else if (index % 2 == 0) {
                // Reached only for open, unselected rows: even positions such as 0 or 2 get this
                // fixed color, while an odd one such as 3 falls through to gridColor.
                holder.setRowColor(-1);
            } else {
                holder.setRowColor(this.gridColor);
            }
            // Text is set black after every background choice, including the selection and closed
            // colors.
            holder.setTextBlack();

        } catch (Exception e) {
            ArbGlobal.addError("Acc324", e);
        }
        return convertView;
    }

    /**
     * Caches the nine TextViews of one inflated row so recycled rows skip view lookups; its two
     * methods apply one background color, or black text, to all nine cells alike.
     */
    public final class RowHolder {
        public TextView userText;
        public TextView boxText;
        public TextView bankText;
        public TextView futuresText;
        public TextView cardText;
        public TextView giftText;
        public TextView paypalText;
        public TextView bondText;
        public TextView totalText;

        public final void setRowColor(int color) {
            this.userText.setBackgroundColor(color);
            this.boxText.setBackgroundColor(color);
            this.bondText.setBackgroundColor(color);
            this.bankText.setBackgroundColor(color);
            this.futuresText.setBackgroundColor(color);
            this.cardText.setBackgroundColor(color);
            this.giftText.setBackgroundColor(color);
            this.paypalText.setBackgroundColor(color);
            this.totalText.setBackgroundColor(color);
        }

        public final void setTextBlack() {
            this.userText.setTextColor(Color.BLACK);
            this.boxText.setTextColor(Color.BLACK);
            this.bondText.setTextColor(Color.BLACK);
            this.bankText.setTextColor(Color.BLACK);
            this.futuresText.setTextColor(Color.BLACK);
            this.cardText.setTextColor(Color.BLACK);
            this.giftText.setTextColor(Color.BLACK);
            this.paypalText.setTextColor(Color.BLACK);
            this.totalText.setTextColor(Color.BLACK);
        }
    }
}
