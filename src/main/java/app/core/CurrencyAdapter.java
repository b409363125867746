/*
 * Supplies a fixed list of currencies to an Android adapter view, each row showing the currency
 * name in Arabic or English. The constructor fills a 25-slot array with 17 Currency entries and
 * records how many in count; getCount reports only that number, so the empty trailing slots are
 * never requested. getView builds or recycles a row through a ViewHolder and colours it to mark
 * the selectedIndex row. Callers change the highlight by setting selectedIndex or selectedColor;
 * these fields are public, and the adapter does not notify its view when they change.
 */
package app.core;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import acc.db.arbdatabase.BaseActivity;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

final public class CurrencyAdapter extends BaseAdapter {

    /**
     * Source of the LayoutInflater used in getView, and the context passed to the text styling
     * helper.
     */
    public BaseActivity activity;
    /**
     * Number of filled slots in currencies; stays 0 if the constructor fails before its last step,
     * giving an empty list.
     */
    public int count = 0;
    /**
     * Capacity 25, of which indexes 0 to 16 are filled; getView still guards against a null slot.
     */
    public Currency[] currencies;
    /**
     * Position drawn in blue; -1 matches no position, so no row is highlighted by default.
     */
    public int selectedIndex = -1;
    /**
     * Text colour for every row other than selectedIndex.
     */
    public int selectedColor = Color.BLACK;

    /**
     * Fills the table in a fixed order, advancing i after each entry, so a currency's position is
     * its place in this sequence: US Dollar is 0 and Indian rupee is 16. count is set from i only
     * at the end, making it 17. Any exception is logged as DB061 and leaves count at 0, so a
     * partly built table is never shown.
     */
    public CurrencyAdapter(BaseActivity a) {
        super();
        try {
            currencies = new Currency[25];
            this.activity = a;
            int i = 0;
            currencies[i] = new Currency();
            currencies[i].symbol = "$";
            currencies[i].englishName = "US Dollar";
            currencies[i].arabicName = "دولار أمريكي";
            currencies[i].englishSubunit = "Cent";
            currencies[i].arabicSubunit = "سنت";
            // subunitsPerUnit is how many subunits make one unit: 100 cents per dollar here, and
            // 1000 for entries such as the Iraq Dinar.
            currencies[i].subunitsPerUnit = 100;
            i++;
            currencies[i] = new Currency();
            currencies[i].symbol = "€";
            currencies[i].englishName = "Euro";
            currencies[i].arabicName = "يورو";
            currencies[i].englishSubunit = "Cent";
            currencies[i].arabicSubunit = "سنت";
            currencies[i].subunitsPerUnit = 100;
            i++;
            currencies[i] = new Currency();
            currencies[i].symbol = "ر.س.";
            currencies[i].englishName = "Saudi Riyal";
            currencies[i].arabicName = "ريال سعودي";
            currencies[i].englishSubunit = "Halalat";
            currencies[i].arabicSubunit = "هللة";
            currencies[i].subunitsPerUnit = 100;
            i++;
            currencies[i] = new Currency();
            currencies[i].symbol = "ل.ت";
            currencies[i].englishName = "Turkish Lira";
            currencies[i].arabicName = "ليرة تركية";
            currencies[i].englishSubunit = "Piasters";
            currencies[i].arabicSubunit = "قرش";
            currencies[i].subunitsPerUnit = 100;
            i++;
            currencies[i] = new Currency();
            currencies[i].symbol = "د.ع";
            currencies[i].englishName = "Iraq Dinar";
            currencies[i].arabicName = "دينار عراقي";
            currencies[i].englishSubunit = "Fils";
            currencies[i].arabicSubunit = "فلس";
            currencies[i].subunitsPerUnit = 1000;
            i++;
            currencies[i] = new Currency();
            currencies[i].symbol = "د.أ";
            currencies[i].englishName = "Jordanian Dinar";
            currencies[i].arabicName = "دينار أردني";
            currencies[i].englishSubunit = "Fils";
            currencies[i].arabicSubunit = "فلس";
            currencies[i].subunitsPerUnit = 1000;
            i++;
            currencies[i] = new Currency();
            currencies[i].symbol = "د.هـ.";
            currencies[i].englishName = "UAE Dirham";
            currencies[i].arabicName = "درهم إماراتي";
            currencies[i].englishSubunit = "Fils";
            currencies[i].arabicSubunit = "فلس";
            currencies[i].subunitsPerUnit = 100;
            i++;
            currencies[i] = new Currency();
            currencies[i].symbol = "ل.س.";
            currencies[i].englishName = "Syrian Pound";
            currencies[i].arabicName = "ليرة سورية";
            currencies[i].englishSubunit = "Piasters";
            currencies[i].arabicSubunit = "قرش";
            currencies[i].subunitsPerUnit = 100;
            i++;
            currencies[i] = new Currency();
            currencies[i].symbol = "ل.ل";
            currencies[i].englishName = "Lebanon Pound";
            currencies[i].arabicName = "ليرة لبنانية";
            currencies[i].englishSubunit = "Piastres";
            currencies[i].arabicSubunit = "قرش";
            currencies[i].subunitsPerUnit = 100;
            i++;
            currencies[i] = new Currency();
            currencies[i].symbol = "ر.ي.";
            currencies[i].englishName = "Yemen Riyal";
            currencies[i].arabicName = "ريال يمني";
            currencies[i].englishSubunit = "Fils";
            currencies[i].arabicSubunit = "هللة";
            currencies[i].subunitsPerUnit = 100;
            i++;
            currencies[i] = new Currency();
            currencies[i].symbol = "جـ.م.";
            currencies[i].englishName = "Egypt Pound";
            currencies[i].arabicName = "جنيه مصري";
            currencies[i].englishSubunit = "Piasters";
            currencies[i].arabicSubunit = "قرش";
            currencies[i].subunitsPerUnit = 100;
            i++;
            currencies[i] = new Currency();
            currencies[i].symbol = "ر.ع.";
            currencies[i].englishName = "Omani Rial";
            currencies[i].arabicName = "ريال عماني";
            currencies[i].englishSubunit = "baizas";
            currencies[i].arabicSubunit = "بيسة";
            currencies[i].subunitsPerUnit = 1000;
            i++;
            currencies[i] = new Currency();
            currencies[i].symbol = "د.ك.";
            currencies[i].englishName = "Kuwait Dinar";
            currencies[i].arabicName = "دينار كويتي";
            currencies[i].englishSubunit = "Fils";
            currencies[i].arabicSubunit = "فلس";
            currencies[i].subunitsPerUnit = 1000;
            i++;
            currencies[i] = new Currency();
            currencies[i].symbol = "د.ب";
            currencies[i].englishName = "Bahrain Dinar";
            currencies[i].arabicName = "دينار بحريني";
            currencies[i].englishSubunit = "Fils";
            currencies[i].arabicSubunit = "فلس";
            currencies[i].subunitsPerUnit = 1000;
            i++;
            currencies[i] = new Currency();
            currencies[i].symbol = "ر.ق.";
            currencies[i].englishName = "Qatar Riyal";
            currencies[i].arabicName = "ريال قطري";
            currencies[i].englishSubunit = "Dirhams";
            currencies[i].arabicSubunit = "هللة";
            currencies[i].subunitsPerUnit = 100;
            i++;
            currencies[i] = new Currency();
            currencies[i].symbol = "MYR";
            currencies[i].englishName = "Malaysian ringgit";
            currencies[i].arabicName = "رينجت ماليزي";
            currencies[i].englishSubunit = "Sen";
            currencies[i].arabicSubunit = "سن";
            currencies[i].subunitsPerUnit = 100;
            i++;
            currencies[i] = new Currency();
            currencies[i].symbol = "₹";
            currencies[i].englishName = "Indian rupee";
            currencies[i].arabicName = "روبية هندية";
            currencies[i].englishSubunit = "Paise";
            currencies[i].arabicSubunit = "بايز";
            currencies[i].subunitsPerUnit = 100;
            i++;
            count = i;

        } catch (Exception e) {
            ArbGlobal.addError("DB061", e);
        }
    }

    final public int getCount() {
        return count;
    }

    /**
     * Returns the position itself as a boxed Integer, not the Currency; callers that need the
     * entry read currencies[position].
     */
    final public Object getItem(int position) {
        return position;
    }

    /**
     * The id is also the position, so ids stay stable only while the table order is unchanged.
     */
    final public long getItemId(int position) {
        return position;
    }

    /**
     * Recycles rows with the view holder pattern: a new row is inflated, its text view found and
     * styled once, and the holder stored as the view's tag; a recycled convertView supplies its
     * holder from the tag, skipping inflation and lookup. Errors are logged as DB366, and
     * convertView is returned as it stands.
     */
    final public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        try {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.arb_db_box_adapter, null);
                holder.nameView = (TextView) convertView.findViewById(arb.mhm.arbbarcode.R.id.textName);
                AppHelper.styleTextView(activity, holder.nameView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (currencies[position] != null) {
                // indexLangDB equal to 1 selects the Arabic name; any other value selects English.
                holder.nameView.setText(SettingsStore.indexLangDB == 1 ? currencies[position].arabicName : currencies[position].englishName);
            } else {
                holder.nameView.setText("");
            }
            // Colour is set on every call, not only on inflation, because a recycled row still
            // carries the colour of the position it last showed.
            holder.nameView.setTextColor(selectedIndex == position ? Color.BLUE : selectedColor);
        } catch (Exception e) {
            ArbGlobal.addError("DB366", e);
        }
        return convertView;
    }

    /**
     * Caches the row's name view so recycled rows skip findViewById.
     */
    public final class ViewHolder {

        public TextView nameView;

    }
}
