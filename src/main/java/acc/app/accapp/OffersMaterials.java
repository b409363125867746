/*
 * Edits offer records kept in OffersForm, each holding a name, a group, a material, a quantity, a
 * discount, a type and a set of item lines. Saving goes through saveBaseRecord for a new record or
 * saveRecordDetails for an existing one, and both call saveOffer. saveOffer validates the form,
 * then calls insertOffer or updateOffer, which write the header row, save the items under the
 * offer GUID and call rebuildFormSources. rebuildFormSources replaces the OffersFormSource rows
 * that link the offer to every visible POS pattern and sales bill pattern. Loading reads the
 * header row and fills the widgets on the UI thread.
 */
package acc.app.accapp;

import app.core.AccessLevel;
import app.core.AppHelper;
import app.core.AppPaths;
import app.core.SettingsStore;
import app.pos.BillEditActivity;
import app.pos.DelayedDismissThread;
import app.pos.OffersMaterialsRunnable;
import app.pos.OffersReloadRunnable;
import app.pos.OptionLabels;
import app.pos.QueryBuilder;
import app.pos.Strings;

import acc.app.acclib.GroupsEdit;
import acc.app.acclib.MaterialsEdit;
import acc.app.acclib.OfferTypeSpinner;
import acc.db.arbdatabase.ArbDBEditText;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

public class OffersMaterials extends BillEditActivity
{
  /**
   * Group and material pickers, quantity and discount inputs and offer type selector, all bound in
   * startSetting and written back to the header row by saveOffer.
   */
  public GroupsEdit groupsEdit;
  public MaterialsEdit materialsEdit2;
  public ArbDBEditText qtyEdit2;
  public ArbDBEditText discountEdit2;
  public OfferTypeSpinner typeSpinner;

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    try
    {
      setContentView(SettingsStore.isScreenLandscape ? R.layout.offers_materials_landscape
          : R.layout.offers_materials_portrait);
      this.setupView();
    }
    catch (Exception ex)
    {
      ArbGlobal.addError("Acc286", ex);
    }
  }

  public final void setupView()
  {
    try
    {
      // Enables the item grid, which then becomes read-only when the default level is below 2.
      hasItems = true;
      setItemsEditable(true);
      if (SettingsStore.getDefaultLevel() < 2)
        setItemsEditable(false);
      billSettings.showExtra = false;
      billSettings.showPrice = false;
      billSettings.autoPost = false;
      billSettings.simpleTotals = true;
      // startSetting, called next, assigns priceField, showPrice and showExtra again, and its
      // values are the ones left in place.
      billSettings.priceField = AppPaths.priceLevels[6];
      startSetting();
      gravityLayoutView(R.id.layoutTitleMain);
      gravityLayoutView(R.id.layoutTitleItems);
      // Reset after all setup so that nothing assigned during setup counts as an unsaved change.
      hasChanges = false;
    }
    catch (Exception ex)
    {
      ArbGlobal.addError("Acc286", ex);
    }
  }

  @Override
  public final void startSetting()
  {
    // The header table; item lines use getTableName instead, which returns OffersFormItems.
    tableName = "OffersForm";
    nameColumn = "Name";
    numberColumn = sortField = "Number";
    extraCondition = "";
    hasDetails = false;
    billSettings.simpleTotals = true;
    billSettings.priceField = AppPaths.priceLevels[0];
    billSettings.showPrice = false;
    billSettings.showExtra = false;
    title = AppHelper.getText(R.string.offers_materials);
    this.applyAccessRights("offers_materials", false, false);
    setupButtons(false);
    nameEdit = findViewById(R.id.editName);
    groupsEdit = findViewById(R.id.editGroupsMain);
    groupsEdit.labelView = findViewById(R.id.textGroupsMain);
    groupsEdit.setupEdit(this, false);

    materialsEdit2 = findViewById(R.id.editMaterialsMain);
    materialsEdit2.labelView = findViewById(R.id.textMaterialsMain);
    materialsEdit2.setupEdit(this);

    typeSpinner = findViewById(R.id.spinnerType);
    try
    {
      // A failure here is only logged, and setup goes on to bind the remaining fields.
      typeSpinner.setup(this, null, OptionLabels.offerTypes);
    }
    catch (Exception ex)
    {
      ArbGlobal.addError("Acc229", ex);
    }

    qtyEdit2 = findViewById(R.id.editQtyMain);

    discountEdit2 = findViewById(R.id.editDiscMain);

    // Type 0 enables quantity and shows the item grid, type 1 enables discount and hides the grid,
    // and any other index disables both inputs and hides the grid.
    typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> adapter, View v, int position, long id)
      {
        try
        {
          int type = typeSpinner.getIndex();
          qtyEdit2.setEnabled(type == 0);
          discountEdit2.setEnabled(type == 1);
          if (type == 0)
          {
            findViewById(R.id.include_bill_details).setVisibility(View.VISIBLE);
          }
          else
          {
            findViewById(R.id.include_bill_details).setVisibility(View.INVISIBLE);
          }
        }
        catch (Exception ex)
        {
          ArbGlobal.addError("Acc781", ex);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapter)
      {
      }
    });

    // With add access blocked the save area is removed from the layout entirely.
    if (this.getAddAccess() == AccessLevel.Block)
    {
      findViewById(R.id.layoutSave).setVisibility(View.GONE);
    }

    // Runs after every field is bound so the base setup and refreshButtons see the finished view.
    super.startSetting();
    refreshButtons();
  }

  /**
   * Joins the name filter and extraCondition with "and", omitting the where clause when both are
   * empty. For name "ab" and an empty condition the result is the select ending in "where
   * (coalesce(OffersForm.Name, '') LIKE '%ab%')".
   */
  @Override
  public final String buildQuery(String name)
  {
    String result = "";
    super.buildQuery(name);
    try
    {
      String condition = extraCondition;
      String nameFilter;

      // A null name throws here; the catch logs it and the method returns the empty string.
      if (!name.equals(""))
      {
        // quotes doubled so the search text stays inside the SQL literal
        nameFilter = " (coalesce(OffersForm.Name, '') LIKE '%" + name.replace("'", "''") + "%') ";
      }
      else
      {
        nameFilter = "";
      }

      result = " select OffersForm.Number as Number, OffersForm.GUID as GUID, OffersForm.Number as Code, OffersForm.Name ";
      result = " select OffersForm.Number as Number, OffersForm.GUID as GUID, OffersForm.Number as Code, OffersForm.Name  from OffersForm ";

      if (!nameFilter.equals(""))
      {
        result = " select OffersForm.Number as Number, OffersForm.GUID as GUID, OffersForm.Number as Code, OffersForm.Name  from OffersForm  where "
            + nameFilter;
        if (condition.equals(""))
        {
          return result;
        }
        result = result + " and " + condition;
      }
      else
      {
        if (condition.equals(""))
        {
          return result;
        }
        result = " select OffersForm.Number as Number, OffersForm.GUID as GUID, OffersForm.Number as Code, OffersForm.Name  from OffersForm "
            + " where " + condition;
      }
    }
    catch (Exception ex)
    {
      ArbGlobal.addError("Acc259", ex);
    }

    return result;
  }

  @Override
  public final void initValuesForAdd()
  {
    // After the base reset, quantity defaults to 1 so a new offer passes saveOffer's zero-quantity
    // check.
    super.initValuesForAdd();
    try
    {
      groupsEdit.clear();
      materialsEdit2.clear();
      qtyEdit2.setQty(1.0D);
      recalculateTotals();
      updateForm();
    }
    catch (Exception ex)
    {
      ArbGlobal.addError("Acc509", ex);
    }
  }

  @Override
  public final void loadRecordByGuid(String rGuid) throws SQLException
  {
    super.loadRecordByGuid(rGuid);
    // The GUID is placed inside a quoted SQL literal, so it must contain no quote.
    String where = QueryBuilder.concat(" where GUID = '", rGuid, "'");
    String sql = Strings.concat(Strings.newBuilder(
        " select Number, Name, Type, DiscOffer, GroupGUID, MaterialGUID, Qty, SecurityID, ModifiedDate, UserGUID from ")
        .append(tableName).toString(), where);

    ArbDbCursor cursor = AppHelper.getDatabase().rawQuery(sql);
    cursor.moveToFirst();
    // With no matching row the cursor is closed and the widgets keep their current values.
    if (cursor.isAfterLast())
    {
      cursor.close();
      return;
    }
    readCursorFields(cursor);
    // The cursor stays open until this runnable reads it, and it is closed here rather than in the
    // calling method.
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          nameEdit.setStr(cursor.getStr("Name"));
          groupsEdit.setGUID(cursor.getGuid("GroupGUID"));
          materialsEdit2.setGUID(cursor.getGuid("MaterialGUID"));
          qtyEdit2.setQty(cursor.getDouble("Qty"));
          discountEdit2.setPrice(cursor.getDouble("DiscOffer"));
          typeSpinner.setIndex(cursor.getInt("Type"));
          // Item fields are cleared before refreshItems reloads the grid for this record.
          clearItemFields();
          if (cursor != null)
          {
            cursor.close();
          }
          refreshItems(true);
          recalculateTotals();
        }
        catch (Exception ex)
        {
          ArbGlobal.addError("Acc783", ex);
        }
      }
    });
  }

  @Override
  public final void deleteRecord() throws SQLException
  {
    // Source link rows for the offer are removed before the base class deletes the record itself.
    AppHelper.getDatabase().execSQL(Strings.newBuilder("delete from OffersFormSource where ParentGUID = '")
        .append(recordGuid)
        .append("'")
        .toString());
    super.deleteRecord();
  }

  public final boolean insertOffer(boolean posting, String groupGuid, String matGuid, double qty,
      double discount, String offerName, int type)
  {
    try
    {
      // The next number is the current maximum plus one; with a maximum of 7 the offer gets number
      // 8.
      int maxNumber = AppHelper.getMaxNumber(tableName, extraCondition) + 1;
      String guid = ArbSQLGlobal.newGuid();

      String insertSQL = " insert into " + tableName
          + "  (Number, GUID, GroupGUID, MaterialGUID, Qty, DiscOffer, Name, Type, ModifiedDate, UserGUID) ";

      insertSQL += " values ";

      insertSQL += " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

      ArbDbStatement statement = AppHelper.getDatabase().compileStatement(insertSQL);
      statement.bindInt(1, maxNumber);
      statement.bindGuid(2, guid);
      statement.bindGuid(3, groupGuid);
      statement.bindGuid(4, matGuid);
      statement.bindDouble(5, qty);
      statement.bindDouble(6, discount);
      statement.bindStr(7, offerName);
      statement.bindInt(8, type);
      statement.bindDateTime(9, AppHelper.getDateTimeNow());
      statement.bindGuid(10, AppHelper.userGuid);
      statement.executeInsert();

      // recordGuid is set to the new GUID so that a later reload or update targets this row.
      recordGuid = guid;
      saveItems(guid, false, billSettings.autoPost);
      rebuildFormSources(guid);

      runOnUiThread(new OffersReloadRunnable(this, posting));

      AppHelper.showToast(R.string.meg_added_successfully);
      return true;
    }
    catch (Exception ex)
    {
      ArbGlobal.addError("Acc1039", ex);
      return false;
    }
  }

  public final boolean updateOffer(boolean posting, String groupGuid, String matGuid, double qty,
      double discount, String offerName, int type)
  {
    try
    {
      // Number and GUID are left unchanged; the row is matched by recordGuid.
      String sql = " update " + tableName + " set  GroupGUID = ?, MaterialGUID = ?, Qty = ?,"
          + " DiscOffer = ?, Name = ?, Type = ?," + " ModifiedDate = ?, UserGUID = ? " + " where GUID = ? ";

      ArbDbStatement statement = AppHelper.getDatabase().compileStatement(sql);
      statement.bindGuid(1, groupGuid);
      statement.bindGuid(2, matGuid);
      statement.bindDouble(3, qty);
      statement.bindDouble(4, discount);
      statement.bindStr(5, offerName);
      statement.bindInt(6, type);
      statement.bindDateTime(7, AppHelper.getDateTimeNow());
      statement.bindGuid(8, AppHelper.userGuid);
      statement.bindGuid(9, recordGuid);
      statement.executeUpdate();

      saveItems(recordGuid, false, billSettings.autoPost);
      rebuildFormSources(recordGuid);

      runOnUiThread(new OffersMaterialsRunnable(this, posting));

      AppHelper.showToast(R.string.meg_update_successfully);
      return true;
    }
    catch (Exception ex)
    {
      ArbGlobal.addError("Acc648", ex);
      return false;
    }
  }

  public final boolean saveOffer(boolean posting, boolean viewMsg, boolean newRec)
  {
    try
    {
      // An offer of type 0 with no item lines is rejected before any other check.
      if ((this.getItemsCount() == 0) && (typeSpinner.getIndex() == 0))
      {
        AppHelper.showToast(R.string.meg_no_details);
        return false;
      }

      final String groupGuid = groupsEdit.getGUID();
      final String matGuid = materialsEdit2.getGUID();

      String offerName = nameEdit.getStr();
      int type = typeSpinner.getIndex();
      double qty = qtyEdit2.getDouble();
      double discount = discountEdit2.getDouble();

      if (offerName.equals(""))
      {
        AppHelper.showToast(R.string.meg_check_name);
        return false;
      }

      // Applies to every type, including discount offers whose quantity input is disabled.
      if (qty == 0)
      {
        AppHelper.showToast(R.string.meg_check_qty);
        return false;
      }

      // newRec selects between a fresh row and an update of recordGuid.
      return newRec ? insertOffer(posting, groupGuid, matGuid, qty, discount, offerName,
          type) : updateOffer(posting, groupGuid, matGuid, qty, discount, offerName, type);
    }
    catch (Exception ex)
    {
      ArbGlobal.addError("Acc402", ex);
      return false;
    }
  }

  public final void rebuildFormSources(final String parentGuid) throws SQLException
  {
    // Existing links are deleted first, so calling this again leaves only one set of rows.
    AppHelper.getDatabase().execSQL(
        QueryBuilder.concat("delete from OffersFormSource where ParentGUID = '", parentGuid, "'"));

    // A single counter runs across both queries. With 2 POS patterns and 3 bill patterns the rows
    // get numbers 1 to 5, and the bill patterns take 3 to 5.
    int number = 0;

    ArbDbCursor cursorPos = AppHelper.getReadDatabase().rawQuery(
        " select GUID from PosPatterns where (IsView = 1) and (TypeMerge = 0) ");
    try
    {
      cursorPos.moveToFirst();
      while (!cursorPos.isAfterLast())
      {
        number++;
        insertFormSource(parentGuid, cursorPos.getGuid("GUID"), number);
        cursorPos.moveToNext();
      }
    }
    finally
    {
      cursorPos.close();
    }

    ArbDbCursor cursorBills = AppHelper.getReadDatabase().rawQuery(
        " select GUID from BillsPatterns where (IsView = 1) and (Type = 1) and (BillType = 1) and (IsNotPostWarehouses = 0) ");
    try
    {
      cursorBills.moveToFirst();
      while (!cursorBills.isAfterLast())
      {
        number++;
        insertFormSource(parentGuid, cursorBills.getGuid("GUID"), number);
        cursorBills.moveToNext();
      }
    }
    finally
    {
      cursorBills.close();
    }
  }

  public final void insertFormSource(String parentGuid, String patternGuid, int number) throws SQLException
  {
    ArbDbStatement statement = AppHelper.getDatabase().compileStatement(
        " insert into OffersFormSource "
            + " (Number, GUID, PatternGUID, ParentGUID) values (?, ?, ?, ?)");
    statement.bindInt(1, number);
    // Each link row gets its own GUID; the statement is closed even when the insert fails.
    statement.bindGuid(2, ArbSQLGlobal.newGuid());
    statement.bindGuid(3, patternGuid);
    statement.bindGuid(4, parentGuid);
    try
    {
      statement.executeInsert();
    }
    finally
    {
      statement.close();
    }
  }

  @Override
  public final void onModifyClick()
  {
    // addItems(false) runs before the base handler, and onModifyClick, clickSave, startAddRecord
    // and clickPrint all follow this same order.
    addItems(false);
    super.onModifyClick();
  }

  @Override
  public void clickSave(View v)
  {
    addItems(false);
    super.clickSave(v);
  }

  /**
   * Gives the table for the item lines, which is distinct from the tableName header field.
   */
  @Override
  public final String getTableName()
  {
    return "OffersFormItems";
  }

  @Override
  public final boolean saveRecordDetails(boolean posting, boolean viewMsg) throws SQLException
  {
    // The base result is ignored, and the return value comes from saveOffer alone; saveBaseRecord
    // below works the same way with newRec true.
    super.saveRecordDetails(posting, viewMsg);
    return saveOffer(posting, viewMsg, false);
  }

  @Override
  public final boolean saveBaseRecord(boolean posting, boolean viewMsg) throws SQLException
  {
    super.saveBaseRecord(posting, viewMsg);
    return saveOffer(posting, viewMsg, true);
  }

  @Override
  public final void startAddRecord()
  {
    addItems(false);
    super.startAddRecord();
  }

  /**
   * Shows the offer just saved again (OffersMaterialsRunnable after an update, OffersReloadRunnable
   * after an insert, as their settings ask).
   */
  public final void reload()
  {
    reloadRecord(recordGuid);
  }

  @Override
  public void clickPrint(View v)
  {
    try
    {
      addItems(false);
      String msg = AppHelper.getText(R.string.print_please_wait);
      // An indeterminate dialog with an empty title, handed to DelayedDismissThread once it is
      // shown.
      ProgressDialog dialog = ProgressDialog.show(this, "", msg, true);
      new DelayedDismissThread(dialog).start();
    }
    catch (Exception ex)
    {
      ArbGlobal.addError("Acc903", ex);
    }
  }
}
