/*
 * Builds a list of the posted EntryBonds records that touch one account and lets the user mark
 * existing ones for removal, then writes those marks and any new lines back to the database. The
 * constructor fills the shared lines array in three passes: an optional opening-balance row, then
 * the items each bond holds on other accounts, then the caller's new lines. getView paints each
 * row, and ToggleClickListener adds or removes a row's item GUID in rowNotes. findSelectedIndex is
 * how drawing, clicking and saving each decide whether a row is marked. saveEntries reads the same
 * arrays, so it sees exactly the marks the user left.
 */
package app.pos;

import acc.app.accapp.MovementFund;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.ConfigData;
import app.core.SettingsStore;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

public final class EntryBondAdapter extends TransactionDetailsAdapter {

    /**
     * Owning screen: it supplies the layout inflater, the deletePermanently flag read in
     * saveEntries and the onDetailsChanged callback.
     */
    public MovementFund fund;
    /**
     * Account whose entries are listed. Every query filters on it, and saveEntries writes it as
     * one side of each new pair of items.
     */
    public String accountGuid;

    /**
     * Per-bond counts from the constructor's first pass. itemCount is the number of items the bond
     * has on this account, and linkedCount is the number it has on other accounts; together they
     * decide whether the bond's rows stay editable.
     */
    public final class BondEntry {
        public String guid = "";
        public int itemCount = 0;
        public int linkedCount = 0;
    }

    /**
     * Cached in the row view's tag, so a recycled view skips the findViewById lookups.
     */
    public final class ViewHolder {
        public TextView textNumber;
        public TextView textAccount;
        public TextView textDebit;
        public TextView textCredit;
        public TextView textCost;

        public TextView textNotes;
        public ImageView imageRemove;
        public LinearLayout linearRemove;

        /**
         * Colors every cell and the remove area, so the whole row shows a single state color.
         */
        public void setRowBackground(int color) {
            linearRemove.setBackgroundColor(color);
            textNumber.setBackgroundColor(color);
            textAccount.setBackgroundColor(color);
            textDebit.setBackgroundColor(color);
            textCredit.setBackgroundColor(color);
            textCost.setBackgroundColor(color);
            textNotes.setBackgroundColor(color);
        }

        public void setTextColors(int color) {
            textNumber.setTextColor(color);
            textAccount.setTextColor(color);
            textDebit.setTextColor(color);
            textCredit.setTextColor(color);
            textCost.setTextColor(color);
            textNotes.setTextColor(color);
        }
    }

    /**
     * Linear scan of rowNotes from slot 0 through lastSelectedRow, skipping null slots left by
     * unmarking. It returns the slot holding value, or -1. Example: with rowNotes {"A", null, "C"}
     * and lastSelectedRow 2, "C" gives 2 and "B" gives -1.
     */
    public int findSelectedIndex(String value) {
        for (int index = 0; index <= lastSelectedRow; index++) {
            if (rowNotes[index] != null && rowNotes[index].equals(value)) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Toggles the mark on the row whose index is stored in the clicked view's tag.
     */
    public final class ToggleClickListener implements View.OnClickListener {

        public void onClick(View view) {

            int index = (Integer) view.getTag();

            if (index >= 0) {
                if (lines[index] != null) {
                    // A row with an empty description has no item GUID to store, so it cannot be
                    // marked.
                    if (lines[index].description.equals("") == false) {
                        try {

                            String text = lines[index].description;
                            int selectedIndex = findSelectedIndex(text);

                            // Unmarking nulls the slot but leaves lastSelectedRow where it is. A
                            // new mark always takes the next higher slot, so freed slots are not
                            // reused.
                            if (selectedIndex != -1) {
                                rowNotes[selectedIndex] = null;
                            } else {
                                lastSelectedRow++;
                                rowNotes[lastSelectedRow] = text;
                            }

                            // Redraws the list so the row switches to or from the red marked
                            // background.
                            notifyDataSetChanged();

                        } catch (Exception e) {
                            ArbGlobal.addError("Acc008", e);
                        }
                    }
                }
            }

        }

    }

    /**
     * pExact clears the selection and marks. pShowDetails lists bonds on or after pEntryDate
     * rather than only on it. pShowCost shows the cost column. pShowNotes decides the cost center
     * of the second item written by saveEntries. The first pItemCount entries of pLines are
     * appended as new rows.
     */
    public EntryBondAdapter(MovementFund activity, ListView listView, ConfigData[] pLines, int pItemCount, String pAccountGuid, String pEntryDate, boolean pExact, boolean pShowDetails, boolean pShowCost, boolean pShowNotes) {
        super();

        try {

            // Only when pExact is set are the selection and marks reset; otherwise the values
            // already in the superclass fields are kept.
            if (pExact) {
                selectedIndex = -1;
                lastSelectedRow = -1;
            }

            costEnabled = pShowCost;
            notesEnabled = pShowNotes;
            accountGuid = pAccountGuid;
            this.listView = listView;
            fund = activity;
            parentScreen = activity;

            gridColor = activity.getResources().getColor(R.color.arb_db_back_grid);
            selectedRowColor = activity.getResources().getColor(R.color.arb_db_select_row);

            // Fixed capacity of 5000 rows for the list and for the bond table.
            lines = new ConfigData[500 * 10];
            BondEntry[] bondEntries = new BondEntry[500 * 10];
            ArbDbCursor cursor = null;

            try {

                // One row per bond that is posted and not in the recycle bin and has items on this
                // account. Num is how many of those items the bond holds.
                String query = " select EntryBonds.GUID, EntryBonds.Number, count(*) as Num from EntryBonds " +
                        " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID " +
                        " where AccountGUID = '" + pAccountGuid + "' and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1)  ";

                if (pShowDetails) {
                    query += " and EntryBonds.Date >= '" + pEntryDate + "'";
                } else {
                    query += " and EntryBonds.Date = '" + pEntryDate + "'";
                }

                query += " group by EntryBonds.GUID, EntryBonds.Number order by EntryBonds.Number ";

                cursor = AppHelper.getDatabase().rawQuery(query);

                cursor.moveToFirst();
                // Starts at -1 so the first increment fills slot 0.
                int index = -1;

                while (!cursor.isAfterLast()) {

                    index++;
                    bondEntries[index] = new BondEntry();
                    bondEntries[index].guid = cursor.getGuid("GUID");
                    bondEntries[index].itemCount = cursor.getInt("Num");

                    String whereText = " AccountGUID <> '" + pAccountGuid + "' and ParentGUID = '" + bondEntries[index].guid + "' ";

                    // Counts the same bond's items that are on any other account.
                    bondEntries[index].linkedCount = AppHelper.getDatabase().getCount("EntryBondsItems", whereText);

                    cursor.moveToNext();
                }

                // Null terminator that stops the loop below. With no bonds, index stays -1, slot 0
                // becomes null, and that loop does not run.
                bondEntries[index + 1] = null;

                cursor.close();

                // Reset for filling lines. It stays -1 unless the balance row below takes slot 0.
                index = -1;

                // Net debit minus credit on this account before pEntryDate, over posted bonds not
                // in the recycle bin.
                query = " select sum(EntryBondsItems.Debit - EntryBondsItems.Credit) as Amount from EntryBonds " +
                        " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID " +
                        " where AccountGUID = '" + pAccountGuid + "' " +
                        " and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) " +
                        " and EntryBonds.Date < '" + pEntryDate + "' ";

                cursor = AppHelper.getDatabase().rawQuery(query);

                cursor.moveToFirst();

                // first row carries the balance before the selected date
                if (!cursor.isAfterLast()) {

                    // An aggregate query without group by returns one row, so this branch normally
                    // adds the opening-balance row.
                    double amount = cursor.getDouble("Amount");

                    index = 0;

                    lines[index] = new ConfigData();

                    // A negative net goes to the debit column (price) as a positive value, and
                    // anything else goes to credit (discount). Example: -250 gives price 250 and
                    // discount 0, while 80 gives price 0 and discount 80.
                    if (amount < 0) {
                        lines[index].price = amount * -1;
                        lines[index].discount = 0;
                    } else {
                        lines[index].price = 0;
                        lines[index].discount = amount;
                    }

                    // The row is numbered 1 and is not editable, so it can be neither selected nor
                    // marked.
                    lines[index].typeNumber = 1;
                    lines[index].categoryCode = "00000000-0000-0000-0000-000000000000";
                    lines[index].description = "00000000-0000-0000-0000-000000000000";
                    lines[index].notes = "00000000-0000-0000-0000-000000000000";
                    lines[index].code = AppHelper.getString(R.string.previous_balance);
                    lines[index].isVisible = false;
                }

                cursor.close();

                // Walks the bonds collected above until it reaches the null terminator.
                for (int bondIndex = 0; bondEntries[bondIndex] != null; bondIndex++) {

                    // Items of this bond that sit on other accounts, with their account code and
                    // name. The left join plus Coalesce yields empty cost text when an item has no
                    // cost.
                    query = " select EntryBondsItems.GUID as GUID, Accounts.GUID as AccGUID, Accounts.Code, Accounts." + AppHelper.getNameColumn() + " as Name, EntryBondsItems.Debit, EntryBondsItems.Credit, EntryBondsItems.Notes as Notes " +
                            " , EntryBondsItems.CostGUID , Coalesce(Cost.Code, '') as CostCode, Coalesce(Cost." + AppHelper.getNameColumn() + ", '') as CostName " +
                            " from EntryBondsItems " +
                            " inner join Accounts on Accounts.GUID = AccountGUID " +
                            " left join Cost on Cost.GUID = EntryBondsItems.CostGUID " +
                            " where AccountGUID <> '" + pAccountGuid + "' and EntryBondsItems.ParentGUID = '" + bondEntries[bondIndex].guid + "' ";

                    cursor = AppHelper.getDatabase().rawQuery(query);

                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {

                        // Continues after the balance row, or starts at 0 when there is none.
                        index++;

                        lines[index] = new ConfigData();

                        // typeNumber is the displayed row number. categoryCode holds the parent
                        // bond GUID, description the item GUID, notes the account GUID, price and
                        // discount the debit and credit, image the notes, groupGuid the cost GUID
                        // and barcode the cost name.
                        lines[index].typeNumber = index + 1;
                        lines[index].categoryCode = bondEntries[bondIndex].guid;
                        lines[index].description = cursor.getGuid("GUID");

                        lines[index].notes = cursor.getGuid("AccGUID");
                        lines[index].prefix = cursor.getStr("Code");
                        lines[index].code = cursor.getStr("Name");
                        lines[index].price = cursor.getDouble("Debit");
                        lines[index].discount = cursor.getDouble("Credit");
                        lines[index].image = cursor.getStr("Notes");

                        cursor.getStr("CostCode");
                        lines[index].groupGuid = cursor.getGuid("CostGUID");
                        lines[index].barcode = cursor.getStr("CostName");

                        // A bond referenced by a Bills row through EntryGUID, or by a PosBonds row
                        // through ExportGUID, is locked.
                        int itemcount = AppHelper.getDatabase().getCount("Bills", "EntryGUID = '" + lines[index].categoryCode + "'");

                        if (itemcount > 0) {
                            lines[index].isVisible = false;
                        } else {
                            itemcount = AppHelper.getDatabase().getCount("PosBonds", "ExportGUID = '" + lines[index].categoryCode + "'");

                            if (itemcount > 0) {
                                lines[index].isVisible = false;
                            } else {

                                // A row stays editable only when the bond has exactly one item on
                                // this account and exactly one on other accounts. Example: 1 item
                                // here and 2 elsewhere fails the check, so the row is relabeled
                                // with the mentioned string and locked.
                                if ((bondEntries[bondIndex].itemCount == 1) && (bondEntries[bondIndex].itemCount == bondEntries[bondIndex].linkedCount)) {

                                } else {

                                    lines[index].code = AppHelper.getString(R.string.mentioned);
                                    lines[index].isVisible = false;

                                }
                            }
                        }

                        cursor.moveToNext();
                    }

                    cursor.close();

                }

                // Caller rows are stored by reference, so the numbering and flags set here also
                // change the caller's objects. isTaxable marks them as new, and saveEntries
                // creates a fresh bond for each of them.
                for (int itemIndex = 0; itemIndex < pItemCount; itemIndex++) {

                    index++;

                    lines[index] = pLines[itemIndex];
                    lines[index].typeNumber = index + 1;
                    lines[index].isTaxable = true;
                }

                // rowCount is set only when every pass succeeds; on failure it keeps its earlier
                // value.
                rowCount = index + 1;

            } catch (Exception e) {
                // Closes whichever cursor was open when a query or read failed.
                if (cursor != null) {
                    cursor.close();
                }
                ArbGlobal.addError("Acc609", e);
            }

        } catch (Exception ex) {

            ArbGlobal.addError("Acc609", ex);
        }

        // The first tap on an editable row selects it. A tap on the row that is already selected
        // opens the details dialog. Locked rows never become selected.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (selectedIndex != position)  {

                    if (lines[position].isVisible == true) {
                        selectedIndex = position;
                        notifyDataSetChanged();
                    }

                } else {

                    showDetailsDialog();

                }
            }
        });
    }

    @Override
    public int getCount() {
        return rowCount;
    }

    @Override
    public Object getItem(int index) {
        return index;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    /**
     * Inflates and configures a row view only when no recycled view is given, then fills the texts
     * and colors on every call.
     */
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        View view  = convertView;

        LayoutInflater inflater = fund.getLayoutInflater();

        if (convertView == null) {

            holder = new ViewHolder();
            view = inflater.inflate(R.layout.box_details_entry_bonds, null);

            AppHelper.applyTextStyle(holder.textNumber = (TextView) view.findViewById(R.id.textNumber));
            AppHelper.applyTextStyle(holder.textAccount = (TextView) view.findViewById(R.id.textAccount));
            AppHelper.applyTextStyle(holder.textDebit = (TextView) view.findViewById(R.id.textDebit));
            AppHelper.applyTextStyle(holder.textCredit = (TextView) view.findViewById(R.id.textCredit));
            AppHelper.applyTextStyle(holder.textCost = (TextView) view.findViewById(R.id.textCost));
            AppHelper.applyTextStyle(holder.textNotes = (TextView) view.findViewById(R.id.textNotes));

            holder.imageRemove = view.findViewById(R.id.imageRemove);
            holder.linearRemove = view.findViewById(R.id.linearRemove);
            holder.imageRemove.setVisibility(View.VISIBLE);

            // The cost column is dropped when the constructor was given pShowCost false.
            if (costEnabled == false) {
                view.findViewById(R.id.linearCost).setVisibility(View.GONE);
            }

            // The currency and VAT areas of the shared row layout are hidden on every row of this
            // list.
            QueryBuilder.setViewsVisibility(view, R.id.linearCurrency, View.GONE,
                    R.id.layoutVatValue, View.GONE);

            view.findViewById(R.id.layoutVatRate).setVisibility(View.GONE);

            view.setTag(holder); // attach the holder to the view

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null line is drawn as a blank row.
        if (lines[index] != null) {

            holder.textNumber.setText(Integer.toString(lines[index].typeNumber));
            holder.textAccount.setText(lines[index].displayName());
            holder.textDebit.setText(PosAppHelper.formatAmountWithSettings(lines[index].price, false));
            holder.textCredit.setText(PosAppHelper.formatAmountWithSettings(lines[index].discount, false));
            holder.textCost.setText(lines[index].barcode);
            holder.textNotes.setText(lines[index].image);

            // Only editable rows get toggle listeners and show the remove area; locked rows hide
            // it.
            if (lines[index].isVisible == true) {
                holder.linearRemove.setTag(Integer.valueOf(index));
                holder.linearRemove.setOnClickListener(new ToggleClickListener());

                holder.imageRemove.setTag(Integer.valueOf(index));
                holder.imageRemove.setOnClickListener(new ToggleClickListener());
                ((View) holder.imageRemove.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View) holder.imageRemove.getParent()).setVisibility(View.GONE);
            }

        } else {
            holder.textNumber.setText("");
            holder.textAccount.setText("");
            holder.textDebit.setText("");
            holder.textCredit.setText("");
            holder.textCost.setText("");
            holder.textNotes.setText("");

            // Blank rows also get listeners, and onClick ignores them because their line is null.
            holder.linearRemove.setTag(Integer.valueOf(index));
            holder.linearRemove.setOnClickListener(new ToggleClickListener());

            holder.imageRemove.setTag(Integer.valueOf(index));
            holder.imageRemove.setOnClickListener(new ToggleClickListener());
        }

        int back = 0;

        // This local shadows the field, which is why the selection test below uses
        // this.selectedIndex.
        int selectedIndex = findSelectedIndex(lines[index].description);

        // Priority: marked rows are red, then the selected row, then alternating colors. Example:
        // unmarked, unselected row 4 is even and gets altRowColor, while row 5 gets gridColor.
        if (selectedIndex != -1) {

            back = Color.RED;

        } else if (this.selectedIndex == index) {
            back = selectedRowColor;
        } else {
            if ((index & 1) == 0) {
                back = altRowColor;
            } else {
                back = gridColor;
            }
        }

        holder.setRowBackground(back);
        // Locked rows get gray text and editable ones black.
        int color = lines[index].isVisible == false ? 0xff736c68 : 0xff000000;
        holder.setTextColors(color);

        return view;
    }

    @Override
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Forwards data changes to the owning screen.
     */
    @Override
    public void onDataChanged() {
        fund.onDetailsChanged();
    }

    /**
     * Writes the user's changes. Marked rows remove their whole parent bond, and new or changed
     * rows become a two-item bond.
     */
    public void saveEntries(String entryGUID, String nowDate) throws SQLException {

        try {

            // Under the read-only setting nothing is written.
            if (SettingsStore.isReadOnly == true) {
                return;
            }

            // Every item written here uses the default currency at rate 1.
            String currencyGuid = AppHelper.defaultCurrency.guid;
            String guid;

            for (int i = 0; i < rowCount; i++) {

                int selectedIndex = findSelectedIndex(lines[i].description);

                // Removal acts on the parent bond in categoryCode, not on the single item. When
                // several listed rows share a bond, the same command runs once for each of them.
                if (selectedIndex != -1) {

                    guid = lines[i].categoryCode;

                    // Permanent removal deletes the items before their header.
                    if (fund.deletePermanently == true) {

                        String query = QueryBuilder.concat(" delete from EntryBondsItems where ParentGUID = '", guid, "'");

                        AppHelper.getDatabase().execSQL(query);

                        query = " delete from EntryBonds where GUID = '" + guid + "'";

                        AppHelper.getDatabase().execSQL(query);

                    } else {

                        // Otherwise the bond is moved to the recycle bin and stamped with device,
                        // time and user.
                        ArbDbStatement sql = AppHelper.getDatabase().compileStatement(" update EntryBonds set " +
                                " IsRecycleBin = ?, " +
                                " DeviceSave = ?, " +
                                " ModifiedDate = ?, " +
                                " UserGUID = ? " +
                                " where GUID = ? ");

                        // Positional bind counter; the bind calls must follow the order of the
                        // placeholders.
                        int index = 1;

                        sql.bindBool(index++, true);
                        sql.bindInt(index++, AppHelper.getDeviceNumber());
                        sql.bindDateTime(index++, AppHelper.getDateTimeNow());
                        sql.bindGuid(index++, AppHelper.userGuid);

                        sql.bindGuid(index++, guid);

                        sql.executeUpdate();

                    }

                } else if ((lines[i].isTaxable == true) || (lines[i].isActive == true)) {

                    guid = lines[i].categoryCode;

                    // New rows first get a bond header with a fresh GUID, so the items below have
                    // a parent.
                    if (lines[i].isTaxable == true) {

                        guid = ArbSQLGlobal.newGuid();

                        PosAppHelper bll = new PosAppHelper();

                        bll.saveEntryBond(guid, entryGUID, nowDate, currencyGuid, 1.0, 0, true, AppHelper.userGuid);

                    }

                    String costCenterGuid = PosAppHelper.getCostCenterGuid(accountGuid);

                    // Existing items of the bond are deleted before the pair is inserted, so
                    // saving again does not duplicate them.
                    String query = QueryBuilder.concat(" delete from EntryBondsItems where ParentGUID = '", guid, "'");

                    AppHelper.getDatabase().execSQL(query);

                    double debit = 0;
                    double credit = 0;

                    // Item 1 sits on the row's account, with this account as contra, and carries
                    // the row's own debit and credit.
                    ArbDbStatement sql = AppHelper.getDatabase().compileStatement( " insert into EntryBondsItems " +
                            " (Number, GUID, AccountGUID, ContraAccGUID," +
                            " Debit, Credit, CurrencyGUID, CurrencyVal," +
                            " Date, DateTime, Notes, CostGUID, ParentGUID)" +
                            " values" +
                            " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

                    int index = 1;

                    sql.bindInt(index++, 1);

                    sql.bindGuid(index++, ArbSQLGlobal.newGuid());
                    sql.bindGuid(index++, lines[i].notes);
                    sql.bindGuid(index++, accountGuid);

                    debit = lines[i].price;
                    credit = lines[i].discount;

                    sql.bindDouble(index++, debit);
                    sql.bindDouble(index++, credit);
                    sql.bindGuid(index++, currencyGuid);
                    sql.bindDouble(index++, 1);

                    // The Date column receives the entryGUID parameter, and DateTime receives
                    // nowDate.
                    sql.bindDate(index++, entryGUID);
                    sql.bindDateTime(index++, nowDate);
                    sql.bindStr(index++, lines[i].image);
                    sql.bindGuid(index++, lines[i].groupGuid);

                    sql.bindGuid(index++, guid);

                    sql.executeInsert();

                    // Item 2 mirrors item 1 on this account with debit and credit swapped.
                    // Example: price 100 and discount 0 give item 1 debit 100 and item 2 credit
                    // 100.
                    sql = AppHelper.getDatabase().compileStatement(" insert into EntryBondsItems " +
                            " (Number, GUID, AccountGUID, ContraAccGUID," +
                            " Debit, Credit, CurrencyGUID, CurrencyVal," +
                            " Date, DateTime, Notes, CostGUID, ParentGUID)" +
                            " values" +
                            " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

                    index = 1;

                    sql.bindInt(index++, 2);
                    sql.bindGuid(index++, ArbSQLGlobal.newGuid());

                    sql.bindGuid(index++, accountGuid);
                    sql.bindGuid(index++, lines[i].notes);

                    debit = lines[i].discount;
                    credit = lines[i].price;

                    sql.bindDouble(index++, debit);
                    sql.bindDouble(index++, credit);
                    sql.bindGuid(index++, currencyGuid);
                    sql.bindDouble(index++, 1);
                    sql.bindDate(index++, entryGUID);

                    sql.bindDateTime(index++, nowDate);
                    sql.bindStr(index++, lines[i].image);

                    // With pShowNotes on, item 2 takes the row's cost instead of this account's
                    // cost center.
                    if (notesEnabled == true) {
                        costCenterGuid = lines[i].groupGuid;
                    }

                    sql.bindGuid(index++, costCenterGuid);
                    sql.bindGuid(index++, guid);

                    sql.executeInsert();

                }

            }

        } catch (Exception ex) {
            // Rethrown so the caller sees any database failure.
            throw ex;
        }

    }

}
