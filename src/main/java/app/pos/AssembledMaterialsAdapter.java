/*
 * Shows the assembled-material lines stored under one parent GUID in a list and lets the user add,
 * edit and delete them. loadItems reads AssembleMaterial joined with Materials into the items
 * array and count, converting each stored quantity out of the base unit by the line's factor, and
 * getView renders those rows through RowHolder. Tapping a row selects it, and tapping it again
 * opens showEditDialog, whose OK button is handled by SaveClickListener to insert or update. The
 * remove icon goes through RowClickListener and confirmDelete. Each database change is followed by
 * loadItems and then refreshUi, so the list is redrawn from freshly read rows.
 */
package app.pos;

import acc.app.accapp.CardMaterials;
import acc.app.acclib.MaterialsEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.SearchEditText;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.ArabicAlignDialog;
import app.core.GuidItem;
import app.core.SettingsStore;
import app.core.StockLine;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

/** Flat editor for assembled material lines belonging to one parent material GUID. */
public final class AssembledMaterialsAdapter extends BaseAdapter
{
    public ArabicAlignDialog editDialog;
    public CardMaterials activity;
    /**
     * Filled by loadItems, which reuses StockLine fields: status holds the display number,
     * materialGuid the line's own GUID, barcode the material GUID, unitName the material name,
     * warehouseName the unit name, quantity the amount in that unit, conversionRate its factor and
     * level the stored Unity index.
     */
    public StockLine[] items;
    public MaterialsEdit materialsEdit;
    public ArbDBEditText qtyEdit;
    public Spinner unitSpinner;
    public UnitsAdapter unitAdapter;
    /**
     * True while the edit dialog is being built, so the spinner and material listeners ignore
     * changes made by code; showEditDialog sets it to false only after the dialog is shown.
     */
    public boolean loadingUnits = true;
    /** Enables the unit spinner in the edit dialog. */
    public boolean multiUnitEnabled;
    /**
     * Spinner index chosen in the current dialog, or -1 when none has been chosen;
     * SaveClickListener treats -1 as a signal to fall back to the stored unit or to unit 0 with
     * factor 1.
     */
    public int selectedUnitPosition = -1;
    /**
     * Material GUID last applied in the dialog, used by onGuidSet to skip repeated notices for the
     * same material.
     */
    public String lastMaterialGuid = "00000000-0000-0000-0000-000000000000";
    public boolean readOnly;
    public int oddRowColor = -1;
    public int evenRowColor = -1;
    /**
     * Index of the highlighted row, which is also the row that editing and updating act on; -1
     * means no row is selected.
     */
    public int selectedPosition = -1;
    public int selectedRowColor = -1;
    /**
     * Number of loaded rows, returned by getCount; it is set to 0 when parentGuid is the zero
     * GUID.
     */
    public int count;
    public String parentGuid = "00000000-0000-0000-0000-000000000000";

    /** Loads child lines for parentGuid and wires row selection and editing. */
    public AssembledMaterialsAdapter(CardMaterials activity, ListView listview, String parentGuid)
    {
        count = 0;
        this.activity = activity;
        oddRowColor = AppHelper.getOddRowColor();
        selectedRowColor = AppHelper.getSelectedRowColor();
        selectedPosition = -1;
        this.parentGuid = parentGuid;
        // Units can only be chosen when the default level is above 1; otherwise the unit row is
        // hidden, and quantities are saved with factor 1 unless an edited line keeps its stored
        // unit.
        multiUnitEnabled = SettingsStore.getDefaultLevel() > 1;
        readOnly = AppHelper.readOnlyMode;
        loadItems();
        // The first tap on a row only selects and highlights it; a second tap on the row that is
        // already selected opens the edit dialog for it, unless read-only mode is on.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public final void onItemClick(AdapterView<?> adapterview, View view, int position, long id)
            {
                try
                {
                    if (selectedPosition != position)
                    {
                        selectedPosition = position;
                        refreshUi();
                        return;
                    }
                    if (!readOnly)
                        showEditDialog(false);
                }
                catch (Exception exception)
                {
                    ArbGlobal.addError("Acc041", exception);
                }
            }
        });
    }

    /** Confirms row delete by guid from AssembleMaterial. */
    public final void confirmDelete(final String guid)
    {
        try
        {
            // The dialog is not cancelable, so it closes only through OK, which deletes the line
            // and reloads the list, or through Cancel, which just closes it.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
            builder.setMessage(activity.getLang(R.string.mes_sure_delete_selected_record));
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getLang(R.string.acc_ok), new android.content.DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        // guid is the AssembleMaterial row GUID taken from items[i].materialGuid,
                        // not the material GUID.
                        AppHelper.getDatabase().execSQL("delete from AssembleMaterial where GUID = '" + guid + "'");
                        loadItems();
                        refreshUi();
                    }
                    catch (Exception e)
                    {
                        ArbGlobal.addError("Acc217", e);
                    }
                }
            });
            builder.setNegativeButton(activity.getLang(R.string.acc_cancel), new app.pos.CancelClickListener());
            builder.create().show();
            return;
        }
        catch (Exception e)
        {
            ArbGlobal.addError("DB029", e);
        }
    }

    /** Posts notifyDataSetChanged to the UI thread after database edits. */
    public final void refreshUi()
    {
        try
        {
            // runOnUiThread runs the task at once when already on the UI thread and queues it
            // otherwise, so this can be called from any thread after items changes.
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        notifyDataSetChanged();
                        return;
                    }
                    catch (Exception exception)
                    {
                        ArbGlobal.addError("Acc345", exception);
                    }
                }
            });
            return;
        }
        catch (Exception e)
        {
            ArbGlobal.addError("Acc218", e);
        }
    }

    public final void loadItems()
    {
        // When parentGuid is the zero GUID, no query runs and count is reset to 0; items keeps
        // whatever it held before.
        if (parentGuid.equals("00000000-0000-0000-0000-000000000000"))
        {
            count = 0;
            return;
        }
        try
        {
            ArbDbCursor cursor = null;
            String strSql = " select it.GUID, it.Unity as UnityID, it.IsFlexible, it.IsRequired, it.Qty, it.Number as Number, it.MaterialGUID as MaterialGUID, Materials.Code as MaterialCode, Materials." + AppHelper.getNameField() + " as MaterialName, Materials." + AppHelper.getLatinNameField() + " as MaterialLatinName ";
            // Unity selects the unit: 1 to 4 use Unit2 to Unit5 and their factors, and any other
            // value uses the base unit with factor 1. For example, Unity 1 returns Unit2Fact as
            // Fact and Unit2 as UnityName.
            strSql += " ,case it.Unity    When 1 then Materials.Unit2Fact    When 2 then Materials.Unit3Fact    When 3 then Materials.Unit4Fact    When 4 then Materials.Unit5Fact    else 1  end as Fact ";
            strSql += " ,case it.Unity    When 1 then Materials.Unit2    When 2 then Materials.Unit3    When 3 then Materials.Unit4    When 4 then Materials.Unit5    else Materials.Unity  end as UnityName ";
            strSql += " from AssembleMaterial as it  inner join Materials on Materials.GUID = MaterialGUID ";
            strSql += " where it.ParentGUID = '" + parentGuid + "'  order by it.Number ";
            try
            {
                cursor = AppHelper.getDatabase().rawQuery(strSql);
                // items is sized from the row count before the loop, so count and items.length
                // match when loading succeeds.
                count = cursor.getCountRow();
                items = new StockLine[count];
                cursor.moveToFirst();
                int row = -1;
                while (!cursor.isAfterLast())
                {
                    row++;
                    items[row] = new StockLine();
                    // The displayed number is the 1-based position in Number order, not the stored
                    // Number value.
                    items[row].status = row + 1;
                    items[row].materialGuid = cursor.getGuid("GUID");
                    items[row].barcode = cursor.getGuid("MaterialGUID");
                    items[row].unitName = cursor.getStr("MaterialName");
                    items[row].warehouseName = cursor.getStr("UnityName");
                    // Qty is stored in the base unit and shown in the line's own unit. For
                    // example, Qty 24 with Fact 12 shows as 2. A Fact of 0 is treated as 1, so Qty
                    // 5 shows as 5 instead of being divided by zero.
                    double factor = cursor.getDouble("Fact");
                    if(factor == 0)
                        factor = 1;
                    items[row].quantity = cursor.getDouble("Qty") / factor;
                    items[row].conversionRate = factor;
                    items[row].level = cursor.getInt("UnityID");
                    cursor.moveToNext();
                }
            }
            catch(Throwable throwable)
            {
                // The cursor is closed before the error is rethrown to the outer handler, which
                // only logs it.
                if(cursor != null)
                    cursor.close();
                throw throwable;
            }
            cursor.close();
            return;
        }
        catch(Exception exception)
        {
            ArbGlobal.addError("Acc264", exception);
        }
    }

    /** Loads the units of a material into the unit spinner. */
    public final void loadUnitSpinner(String materialGuid)
    {
        // Without multi-unit support nothing is loaded, and unitAdapter keeps its previous value,
        // which may be null.
        if (!multiUnitEnabled)
            return;
        try
        {
            unitAdapter = new UnitsAdapter(activity, materialGuid, "PriceNull", "00000000-0000-0000-0000-000000000000");
            unitSpinner.setAdapter(unitAdapter);
            // The adapter reports its own preferred position; 0 is skipped because a freshly bound
            // spinner already shows its first item.
            int position = unitAdapter.selectedPosition;
            if (position != 0)
                unitSpinner.setSelection(position);
            return;
        }
        catch (Exception exception)
        {
            ArbGlobal.addError("Acc510", exception);
        }
    }

    /** Shows add or edit dialog; insert (1) vs update (2) OK tag, cancel tag 0. */
    public final void showEditDialog(final boolean add)
    {
        if (readOnly)
            return;
        try
        {
            // Set before the dialog is filled, so that listener calls triggered by code during
            // setup are ignored.
            loadingUnits = true;
            // Only one edit dialog can be open at a time; a request made while one is showing is
            // dropped.
            if (editDialog != null && editDialog.isShowing())
                return;
            lastMaterialGuid = "00000000-0000-0000-0000-000000000000";
            selectedUnitPosition = -1;
            editDialog = new ArabicAlignDialog(activity, R.layout.edit_details_assembled, R.string.details);
            editDialog.autoAlign();
            materialsEdit = (MaterialsEdit)editDialog.findViewById(R.id.editMaterials);
            materialsEdit.labelView = (TextView)editDialog.findViewById(R.id.textMaterial);
            materialsEdit.bindActivity(activity);
            qtyEdit = (ArbDBEditText)editDialog.findViewById(R.id.editQty);
            // The tag starts as Integer 1 and is replaced with the chosen unit's factor, as a
            // Double, when the user picks a unit.
            qtyEdit.setTag(Integer.valueOf(1));
            unitSpinner = (Spinner)editDialog.findViewById(R.id.spinnerUnity);
            if (multiUnitEnabled) {
                unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Ignores selections made during setup, repeats of the current position
                        // and calls made before any unit list exists; otherwise it records the
                        // position that SaveClickListener reads.
                        if (loadingUnits || selectedUnitPosition == position || unitAdapter == null)
                            return;
                        selectedUnitPosition = position;
                        double factor = unitAdapter.units[position].factor;
                        qtyEdit.setTag(Double.valueOf(factor));
                    }

                    @Override
                    public final void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });
            } else {
                editDialog.findViewById(R.id.layoutUnity).setVisibility(View.GONE);
            }
            materialsEdit.setOnSetGuid(new SearchEditText.OnGuidSetListener()
            {
                @Override
                public final void onGuidSet(GuidItem item, String initialValue)
                {
                    // Reacts only to material changes made by the user. For a new material, the
                    // quantity resets to 1, the unit list is reloaded, and the unit whose unit
                    // value equals initialValue is selected.
                    if (loadingUnits)
                        return;
                    ArbGlobal.addMes("changeMaterial: " + item.guid);
                    if (lastMaterialGuid.equals(item.guid))
                        return;
                    lastMaterialGuid = item.guid;
                    selectedUnitPosition = -1;
                    try
                    {
                        qtyEdit.setText(PosAppHelper.formatDecimalTrimmed(1));
                        qtyEdit.setTag(Integer.valueOf(1));
                        loadUnitSpinner(item.guid);
                        if (multiUnitEnabled && unitAdapter != null) {
                            for (int position = 0; position < unitAdapter.count; position++)
                                if (unitAdapter.units[position].unit.equals(initialValue)) {
                                    unitSpinner.setSelection(position);
                                    break;
                                }
                        }
                        return;
                    }
                    catch (Exception exception)
                    {
                        ArbGlobal.addError("Acc491", exception);
                    }
                }
            });
            Button buttonOK = (Button)editDialog.findViewById(R.id.buttonOK);
            // Tag 1 makes SaveClickListener insert a new line and tag 2 update the selected one,
            // while tag 0 on Cancel only closes the dialog.
            buttonOK.setTag(add ? Integer.valueOf(1) : Integer.valueOf(2));
            buttonOK.setOnClickListener(new SaveClickListener());
            Button buttonCancel = (Button)editDialog.findViewById(R.id.buttonCancel);
            buttonCancel.setTag(Integer.valueOf(0));
            buttonCancel.setOnClickListener(new SaveClickListener());
            // Editing needs selectedPosition to point at a loaded row; the form is filled with
            // that row's material, its quantity in its own unit and, when units are enabled, its
            // unit.
            if (!add)
            {
                materialsEdit.setGUID(items[selectedPosition].barcode);
                lastMaterialGuid = items[selectedPosition].barcode;
                qtyEdit.setText(PosAppHelper.formatDecimalTrimmed(items[selectedPosition].quantity));
                if(multiUnitEnabled)
                {
                    loadUnitSpinner(items[selectedPosition].barcode);
                    int position = 0;
                    // The loop checks every unit and selects each one whose label equals the
                    // stored unit name, so selectedUnitPosition ends at the last match; with no
                    // match it stays -1.
                    for(; position < unitAdapter.count; position++)
                    {
                        if(!unitAdapter.units[position].label.equals(items[selectedPosition].warehouseName))
                            continue;
                        selectedUnitPosition = position;
                        unitSpinner.setSelection(selectedUnitPosition);
                    }
                }
            }
            editDialog.setCanceledOnTouchOutside(false);
            editDialog.show();
            // Cleared only after the dialog is shown, so listener calls made during the setup
            // above are ignored.
            loadingUnits = false;
            return;
        }
        catch (Exception exception)
        {
            ArbGlobal.addError("Acc701", exception);
        }
    }

    /**
     * Returns count rather than items.length, so the list shows nothing while count is 0, even if
     * items still holds older rows.
     */
    public final int getCount()
    {
        return count;
    }

    public final Object getItem(int position)
    {
        // Returns the position itself, boxed as an Integer.
        return Integer.valueOf(position);
    }

    public final long getItemId(int position)
    {
        return position;
    }

    /** Renders one assembled line with its remove button. */
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        try
        {
            LayoutInflater layoutinflater = activity.getLayoutInflater();
            RowHolder holder;
            // A recycled row reuses the RowHolder stored in its tag. Tags and listeners are set
            // again on every call because a recycled view may now show a different position.
            if(convertView == null)
            {
                holder = new RowHolder();
                convertView = layoutinflater.inflate(R.layout.box_assembled, null);
                holder.numberView = (TextView)convertView.findViewById(R.id.textNumberAdapter);
                AppHelper.styleText(holder.numberView);
                holder.materialView = (TextView)convertView.findViewById(R.id.textMaterialAdapter);
                AppHelper.styleText(holder.materialView);
                holder.qtyView = (TextView)convertView.findViewById(R.id.textQtyAdapter);
                AppHelper.styleText(holder.qtyView);
                holder.unitView = (TextView)convertView.findViewById(R.id.textUnityAdapter);
                AppHelper.styleText(holder.unitView);
                holder.removeImage = (ImageView)convertView.findViewById(R.id.imageRemoveAdapter);
                holder.removeLayout = (LinearLayout)convertView.findViewById(R.id.linearRemoveAdapter);
                holder.removeImage.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            } else
            {
                holder = (RowHolder)convertView.getTag();
            }
            // A null slot shows empty number, material and quantity texts but still gets its
            // remove tags and listeners.
            if(items[position] != null)
            {
                holder.numberView.setText(Integer.toString(items[position].status));
                holder.materialView.setText(items[position].unitName);
                holder.qtyView.setText(PosAppHelper.formatDecimalTrimmed(items[position].quantity));
                holder.unitView.setText(items[position].warehouseName);
                holder.removeLayout.setTag(Integer.valueOf(position));
                holder.removeLayout.setOnClickListener(new RowClickListener());
                holder.removeImage.setTag(Integer.valueOf(position));
                holder.removeImage.setOnClickListener(new RowClickListener());
                holder.numberView.setTextColor(Color.BLACK);
                holder.materialView.setTextColor(Color.BLACK);
                holder.qtyView.setTextColor(Color.BLACK);
                holder.unitView.setTextColor(Color.BLACK);
            } else
            {
                holder.numberView.setText("");
                holder.materialView.setText("");
                holder.qtyView.setText("");
                holder.removeLayout.setTag(Integer.valueOf(position));
                holder.removeLayout.setOnClickListener(new RowClickListener());
                holder.removeImage.setTag(Integer.valueOf(position));
                holder.removeImage.setOnClickListener(new RowClickListener());
            }
            // The selected row gets selectedRowColor and the other rows alternate by parity. For
            // example, with selectedPosition 3, row 3 is highlighted, row 2 uses evenRowColor and
            // row 1 uses oddRowColor.
            holder.setRowColor(selectedPosition == position ? selectedRowColor : (position % 2 == 0 ? evenRowColor : oddRowColor));
            return convertView;
        }
        catch(Exception exception)
        {
            ArbGlobal.addError("Acc036", exception);
        }
        return convertView;
    }

    /** OK inserts or updates the line with qty scaled by the unit factor; cancel only closes the dialog. */
    public final class SaveClickListener implements android.view.View.OnClickListener
    {
        public final void onClick(View v)
        {
            try
            {
                // The button tag chooses the action: 1 inserts, 2 updates, and any other value
                // only closes the dialog.
                int tagValue = ((Integer)v.getTag()).intValue();
                Dialog dialog;
                if(tagValue == 1 || tagValue == 2)
                {
                    String guid = materialsEdit.getGUID();
                    double quantity = qtyEdit.getDouble();
                    int unityPosition = 0;
                    double fact = 1;
                    // With a spinner choice, the saved Unity is that unit's decimals value and the
                    // factor is its factor. Otherwise, an update that keeps the same material
                    // reuses the stored Unity and factor, and every other case saves Unity 0 with
                    // factor 1.
                    if(selectedUnitPosition != -1) {
                        unityPosition = unitAdapter.units[selectedUnitPosition].decimals;
                        fact = unitAdapter.units[selectedUnitPosition].factor;
                    } else if (tagValue == 2 && guid.equals(items[selectedPosition].barcode)) {
                        unityPosition = items[selectedPosition].level;
                        fact = items[selectedPosition].conversionRate;
                    }

                    ArbGlobal.addMes("unityID: " + unityPosition);
                    ArbGlobal.addMes("fact: " + fact);

                    // Validation runs after the form is read. It returns with the dialog still
                    // open, first when the material is the zero GUID and then when the quantity is
                    // zero.
                    if(guid.equals("00000000-0000-0000-0000-000000000000"))
                    {
                        AppHelper.showMessage(R.string.meg_check_material);
                        return;
                    }
                    if(quantity == 0)
                    {
                        AppHelper.showMessage(R.string.meg_check_qty);
                        return;
                    }
                    if(tagValue == 1)
                    {
                        // The new line is numbered one past what getLastNumber reports for this
                        // parent; for example, 3 gives 4.
                        int number = AppHelper.getLastNumber("AssembleMaterial", "ParentGUID = '" + parentGuid + "'") + 1;
                        ArbDbStatement dbstatement = AppHelper.getDatabase().compileStatement(" insert into AssembleMaterial  (Number, GUID, MaterialGUID, Qty, Unity, ModifiedDate, UserGUID, ParentGUID)  values  (?, ?, ?, ?, ?, ?, ?, ?)");
                        dbstatement.bindInt(1, number);
                        dbstatement.bindGuid(2, ArbSQLGlobal.newGuid());
                        dbstatement.bindGuid(3, guid);
                        // Quantity is stored in the base unit: 2 with factor 12 saves Qty 24,
                        // which loadItems divides back to 2.
                        dbstatement.bindDouble(4, quantity * fact);
                        dbstatement.bindInt(5, unityPosition);
                        dbstatement.bindDateTime(6, AppHelper.getDateTimeNow());
                        dbstatement.bindGuid(7, AppHelper.userGuid);
                        dbstatement.bindGuid(8, parentGuid);
                        dbstatement.executeInsert();
                    } else
                    {
                        ArbDbStatement dbstatement1 = AppHelper.getDatabase().compileStatement(" update AssembleMaterial set  MaterialGUID = ?, Qty = ?, Unity = ?, ModifiedDate = ?, UserGUID = ?  where GUID = ? ");
                        dbstatement1.bindGuid(1, guid);
                        dbstatement1.bindDouble(2, quantity * fact);
                        dbstatement1.bindInt(3, unityPosition);
                        dbstatement1.bindDateTime(4, AppHelper.getDateTimeNow());
                        dbstatement1.bindGuid(5, AppHelper.userGuid);
                        // The update targets the line's own GUID, kept in materialGuid, while the
                        // chosen material GUID goes into MaterialGUID.
                        dbstatement1.bindGuid(6, items[selectedPosition].materialGuid);
                        dbstatement1.executeUpdate();
                    }
                    // The list is reloaded from the database before the dialog closes, so
                    // positions and numbers reflect the saved state.
                    loadItems();
                    refreshUi();
                    refreshUi();
                    dialog = editDialog;
                } else
                {
                    dialog = editDialog;
                }
                // Save and Cancel both close the same editDialog and then hide the keyboard. If an
                // exception is thrown earlier, the dialog stays open and the error is only logged.
                dialog.dismiss();
                if (activity != null)
                    activity.hideKeyboard();
                return;
            }
            catch (Exception exception)
            {
                ArbGlobal.addError("Acc765", exception);
            }
        }
    }

    /** Selects the tapped line and asks to delete it. */
    public final class RowClickListener implements android.view.View.OnClickListener
    {
        public final void onClick(View v)
        {
            try
            {
                if(readOnly)
                    return;
                int position = ((Integer)v.getTag()).intValue();
                // Only a loaded row whose own GUID is neither empty nor the zero GUID can be
                // deleted; the row is selected and redrawn before the confirmation opens.
                if(position >= 0 && items[position] != null && !items[position].materialGuid.equals("") && !items[position].materialGuid.equals("00000000-0000-0000-0000-000000000000"))
                {
                    selectedPosition = position;
                    refreshUi();
                    confirmDelete(items[position].materialGuid);
                }
                return;
            }
            catch (Exception exception)
            {
                ArbGlobal.addError("Acc217", exception);
            }
        }
    }

    /**
     * Caches the five views of one inflated row so getView can skip repeated findViewById lookups;
     * setRowColor paints the remove area and all four texts with one color.
     */
    public final class RowHolder
    {
        public ImageView removeImage;
        public LinearLayout removeLayout;
        public TextView numberView;
        public TextView materialView;
        public TextView qtyView;
        public TextView unitView;

        public final void setRowColor(int color)
        {
            removeLayout.setBackgroundColor(color);
            numberView.setBackgroundColor(color);
            materialView.setBackgroundColor(color);
            qtyView.setBackgroundColor(color);
            unitView.setBackgroundColor(color);
        }
    }

}
