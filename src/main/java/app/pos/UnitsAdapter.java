/*
 * Builds the list of selling units for one material. The constructor reads that material's row
 * once and picks per-unit prices from the named price columns, or overrides them with
 * last-purchase or customer prices. It packs the non-empty units into TariffSettings entries:
 * label holds the unit name, decimals its slot 0 to 4, factor the conversion factor, offset the
 * price and unit the barcode. It then turns the material's DefUnit slot into a list index in
 * selectedPosition. getView shows the labels with that entry in blue, and getName and getUnitPrice
 * read entries by position.
 */
package app.pos;

import acc.db.arbdatabase.BaseActivity;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.MaterialPrices;
import app.core.TariffSettings;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class UnitsAdapter extends BaseAdapter {
    /**
     * Compacted unit entries; null when the material GUID is the zero GUID or construction fails,
     * and empty when the material row is missing.
     */
    public TariffSettings[] units;
    public BaseActivity activity;
    /**
     * Filled from the material row; keeps these defaults when no row is read.
     */
    public String currencyGuid = "00000000-0000-0000-0000-000000000000";
    public double currencyValue = 1;

    /**
     * Rows reported to the list; stays 0 unless all units were built.
     */
    public int count = 0;
    /**
     * Starts as the material's DefUnit slot, then becomes that unit's list index, or 0 if the unit
     * is not loaded.
     */
    public int selectedPosition = 0;

    /**
     * partDef is either "0", which gives zero prices, or a column prefix spliced into the SQL:
     * with "Consumer" the prices come from Consumer and Consumer2 through Consumer5. consumer is
     * used only when partDef is LASTCUSTOM.
     */
    public UnitsAdapter(BaseActivity activity, String materialGuid, String partDef, String consumer) {

        try {

            this.activity = activity;
            // The early return leaves units null and count 0.
            if (materialGuid.equals("00000000-0000-0000-0000-000000000000")) {
                count = 0;
                return;
            }
            String query = "";
            if (partDef.equals("0")) {
                query = " select Consumer as ConsumerHold, Consumer2 as Consumer2Hold, Consumer3 as Consumer3Hold, Consumer4 as Consumer4Hold, Consumer5 as Consumer5Hold, Unity, Unit2, Unit3, Unit4, Unit5, Unit2Fact, Unit3Fact, Unit4Fact, Unit5Fact, DefUnit,  0 as Price1, 0 as Price2, 0 as Price3, 0 as Price4, 0 as Price5 ";
            } else {
                query = " select Consumer as ConsumerHold, Consumer2 as Consumer2Hold, Consumer3 as Consumer3Hold, Consumer4 as Consumer4Hold, Consumer5 as Consumer5Hold, Unity, Unit2, Unit3, Unit4, Unit5, Unit2Fact, Unit3Fact, Unit4Fact, Unit5Fact, DefUnit, " + partDef + " as Price1, " + partDef + "2 as Price2, " + partDef + "3 as Price3, " + partDef + "4 as Price4, " + partDef + "5 as Price5 ";
            }
            // Barcodes and currency are selected whatever partDef is.
            query += " , Barcode, Barcode2, Barcode3, Barcode4, Barcode5, CurrencyGUID, CurrencyVal from Materials ";
            query += " where GUID = '" + materialGuid + "' ";
            ArbDbCursor cur = null;
            double unit2Fact;
            double unit3Fact;
            double unit4Fact;
            double unit5Fact;
            double price1;
            double price2;
            double price3;
            double price4;
            double price5;
            String unit1;
            String unit2;
            String unit3;
            String unit4;
            String unit5;
            String barcode1;
            String barcode2;
            String barcode3;
            String barcode4;
            String barcode5;
            int unitCount;
            try {
                cur = AppHelper.getReadDatabase().rawQuery(query);
                cur.moveToFirst();
                // No material row: zero units, so an empty array is created below and the
                // constructor returns.
                if (cur.isAfterLast()) {
                    unitCount = 0;
                    unit1 = unit2 =     unit3 =     unit4 =     unit5 =     barcode1 =     barcode2 =     barcode3 =     barcode4 =    barcode5 = "";
                    price1 = price2 =     price3 =     price4 =     price5 =     unit2Fact =     unit3Fact =     unit4Fact =     unit5Fact = 0;
                } else {
                    selectedPosition = cur.getInt("DefUnit");
                    unit1 = cur.getStr("Unity");
                    unit2 = cur.getStr("Unit2");
                    unit3 = cur.getStr("Unit3");
                    unit4 = cur.getStr("Unit4");
                    unit5 = cur.getStr("Unit5");


                    unit2Fact = cur.getDouble("Unit2Fact");
                    unit3Fact = cur.getDouble("Unit3Fact");
                    unit4Fact = cur.getDouble("Unit4Fact");
                    unit5Fact = cur.getDouble("Unit5Fact");

                    price1 = cur.getDouble("Price1");
                    price2 = cur.getDouble("Price2");
                    price3 = cur.getDouble("Price3");
                    price4 = cur.getDouble("Price4");
                    price5 = cur.getDouble("Price5");

                    barcode1 = cur.getStr("Barcode");
                    barcode2 = cur.getStr("Barcode2");
                    barcode3 = cur.getStr("Barcode3");
                    barcode4 = cur.getStr("Barcode4");
                    barcode5 = cur.getStr("Barcode5");

                    currencyGuid = cur.getGuid("CurrencyGUID");
                    currencyValue = cur.getDouble("CurrencyVal");
                    // Case-insensitive LAST: unit 1 takes the last purchase price and the others
                    // scale it by their factors, e.g. 2.5 with Unit2Fact 12 gives price2 = 30.
                    if (partDef.toUpperCase().equals("LAST")) {

                        // Last Purchase Price
                        price1 = MaterialPrices.lastPurchasePrice(materialGuid, false, true, "");
                        ArbGlobal.addMes("LAST" + Double.toString(price1));
                        price2 = price1 * unit2Fact;
                        price3 = price1 * unit3Fact;
                        price4 = price1 * unit4Fact;
                        price5 = price1 * unit5Fact;

                    }

                    // LASTCUSTOM with a customer set: each unit asks for the customer's price by
                    // slot 0 to 4, and a zero result falls back to the material's matching
                    // Consumer column, e.g. no customer price for slot 1 means price2 = Consumer2.
                    if (partDef.toUpperCase().equals("LASTCUSTOM") && !consumer.equals("00000000-0000-0000-0000-000000000000")) {
                        price1 = MaterialPrices.getCustomerPrice(materialGuid, 0, consumer);
                        price2 = MaterialPrices.getCustomerPrice(materialGuid, 1, consumer);
                        price3 = MaterialPrices.getCustomerPrice(materialGuid, 2, consumer);
                        price4 = MaterialPrices.getCustomerPrice(materialGuid, 3, consumer);
                        price5 = MaterialPrices.getCustomerPrice(materialGuid, 4, consumer);

                        ArbGlobal.addMes("LastCustom" + Double.toString(price1));

                        if (price1 == 0)
                            price1 = cur.getDouble("ConsumerHold");
                        if (price2 == 0)
                            price2 = cur.getDouble("Consumer2Hold");
                        if (price3 == 0)
                            price3 = cur.getDouble("Consumer3Hold");
                        if (price4 == 0)
                            price4 = cur.getDouble("Consumer4Hold");
                        if (price5 == 0)
                            price5 = cur.getDouble("Consumer5Hold");

                    }

                    // Starts at 1 because the first slot always gets an entry, even with an empty
                    // Unity name; slots 2 to 5 count only when named.
                    unitCount = 1;
                    if (!unit2.equals(""))
                        unitCount++;
                    if (!unit3.equals(""))
                        unitCount++;
                    if (!unit4.equals(""))
                        unitCount++;
                    if (!unit5.equals(""))
                        unitCount++;
                }

            } finally {
                if (cur != null)
                    cur.close();
            }


            // Sized before filling; the ++unitIndex writes below stay within it because they use
            // the same emptiness tests as the count.
            units = new TariffSettings[unitCount];
            if (unitCount == 0)
                return;

            int unitIndex = 0;
            if (!unit1.equals("")) {
                units[unitIndex] = new TariffSettings();
                units[unitIndex].label = unit1;
                units[unitIndex].decimals = 0;
                units[unitIndex].factor = 1;
                units[unitIndex].offset = price1;
                units[unitIndex].unit = barcode1;
            } else {
                units[unitIndex] = new TariffSettings();
                if (unitCount > 1)
                    units[unitIndex].label = AppHelper.getResString(R.string.first_unit);
                else
                    units[unitIndex].label = "";
                units[unitIndex].decimals = 0;
                units[unitIndex].factor = 1;
                units[unitIndex].offset = price1;
                units[unitIndex].unit = barcode1;
            }
            // Later slots are packed without gaps while decimals keeps the original slot: if Unit2
            // is empty and Unit3 is "Box", Box sits at index 1 with decimals 2.
            if (!unit2.equals("")) {
                units[++unitIndex] = new TariffSettings();
                units[unitIndex].label = unit2;
                units[unitIndex].decimals = 1;
                units[unitIndex].factor = unit2Fact;
                units[unitIndex].offset = price2;
                units[unitIndex].unit = barcode2;
            }
            if (!unit3.equals("")) {
                units[++unitIndex] = new TariffSettings();
                units[unitIndex].label = unit3;
                units[unitIndex].decimals = 2;
                units[unitIndex].factor = unit3Fact;
                units[unitIndex].offset = price3;
                units[unitIndex].unit = barcode3;
            }

            if (!unit4.equals("")) {
                units[++unitIndex] = new TariffSettings();
                units[unitIndex].label = unit4;
                units[unitIndex].decimals = 3;
                units[unitIndex].factor = unit4Fact;
                units[unitIndex].offset = price4;
                units[unitIndex].unit = barcode4;
            }
            if (!unit5.equals("")) {
                units[++unitIndex] = new TariffSettings();
                units[unitIndex].label = unit5;
                units[unitIndex].decimals = 4;
                units[unitIndex].factor = unit5Fact;
                units[unitIndex].offset = price5;
                units[unitIndex].unit = barcode5;
            }

            // Keeps the selection inside the loaded units by mapping the DefUnit slot to its index.
            int defUnit = selectedPosition;
            selectedPosition = 0;
            // E.g. DefUnit 2 in that case matches Box and gives selectedPosition 1; a DefUnit
            // naming an empty slot matches nothing and leaves 0.
            for (int i = 0; i <= unitIndex; i++)
                if (units[i].decimals == defUnit)
                    selectedPosition = i;

            // Equals unitCount; set only after the entries are complete, so a failure above leaves
            // getCount at 0.
            count = unitIndex + 1;


        } catch (Exception e) {
            ArbGlobal.addError("Acc494", e);
        }
    }

    /**
     * Returns the conversion factor of the unit at position, not its price: 0 when no units were
     * built, 1 when position is past the end, and 1 after logging when a negative position throws.
     */
    public double getUnitPrice(int position) {
        try {
            if (units == null) {
                return 0;
            }
            if (position < units.length) {
                return units[position].factor;
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc031", e);
        }
        return 1;
    }
    /**
     * Label of the unit at position; empty when no units exist, when the position is past the end,
     * or when indexing throws.
     */
    public String getName(int position) {
        try {
            if (units == null) {
                return "";

            }
            if (position < units.length) {
                return units[position].label;
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc032", e);
        }
        return "";
    }

    public int getCount() {
        return count;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * The holder kept in the view tag lets recycled rows skip inflation; text and colour are both
     * rewritten every time so nothing stale remains.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            LayoutInflater mInflater = activity.getLayoutInflater();
            UnitHolder holder;

            if (convertView == null) {
                holder = new UnitHolder();
                convertView = mInflater.inflate(R.layout.box_units, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.textName);
                AppHelper.setupTextView(holder.nameView);


                convertView.setTag(holder);
            } else {
                // view already defined, retrieve view holder
                holder = (UnitHolder) convertView.getTag();
            }

            // Positions beyond the array show blank; a null units array throws here and is logged
            // with the position.
            if (units.length > position && units[position] != null) {
                holder.nameView.setText(units[position].label);
            } else {
                holder.nameView.setText("");
            }

            // Highlight selected unit
            if (selectedPosition == position) {
                holder.nameView.setTextColor(Color.BLUE);
            } else {
                holder.nameView.setTextColor(Color.BLACK);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc936", e, "position: " + Integer.toString(position));
        }
        return convertView;
    }


    /**
     * Holds the single label view of a unit row.
     */
    public final class UnitHolder {
        public TextView nameView;
    }


}
