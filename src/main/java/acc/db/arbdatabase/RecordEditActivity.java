/*
 * Base screen for editing one database record at a time: it builds the toolbar, holds the current
 * record's number and GUID, and moves between records in order of the number column. Permissions
 * are set by applyAccessRights and can be overridden per action by the access-mode fields; the
 * save and delete paths read them through the get…Access getters. Saving runs on a worker thread
 * inside a database transaction and goes to saveBaseRecord for a new record or saveRecordDetails
 * for an existing one, then runs the add or modify hook on another thread. Navigation builds a
 * one-row query, reads the number and GUID from it and loads that record, while view updates are
 * posted through runOnUiThread. The hooks (updateForm, onAfterAdd, onAfterModify, onDataChanged
 * and the two save methods) are empty or trivial here, so a screen handles its own fields by
 * overriding them.
 */
package acc.db.arbdatabase;

import app.pos.ActionMenu;
import app.pos.EntryMenu;
import app.pos.PosAppHelper;

import app.core.AccessLevel;
import app.core.AppHelper;
import app.core.AppSettings;
import app.core.DataSync;
import app.core.DbImages;
import app.core.DbStepThread;
import app.core.DeleteThread;
import app.core.DialogCloseListener;
import app.core.EmptyClickListener;
import app.core.EmptyClickListener2;
import app.core.IgnoreClickListener;
import app.core.LayoutHider;
import app.core.ManualSaveListener;
import app.core.QuitDialogListener;
import app.core.SafeQuitTask;
import app.core.SaveTask;
import app.core.SaveTransactionThread;
import app.core.SettingsClickListener;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbColorPickerDialog;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbDateTime;
import arb.mhm.arbstandard.ArbDialogImage;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbImage;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

public class RecordEditActivity extends DatabaseActivity {
    /**
     * Sentinel GUID marking a new, unsaved record; every new-record test compares recordGuid with
     * it, and clearFields and resetRecordId put it back.
     */
    private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    /**
     * When false, startSetting hides the New button; applyAccessRights clears it for the Printers
     * table when appType is 14.
     */
    public boolean showNewButton = true;
    /**
     * Passed by clickSave as the notUpdate flag through saveInBackground down to the save methods
     * and the after-save hooks.
     */
    public boolean notUpdateOnSave = true;
    /**
     * Set by the default save methods; finish tests it together with recyclable and syncs instead
     * of asking to exit.
     */
    public boolean dataChanged = false;

    /**
     * Raised while newRecord runs and set by setLoading; checkCanModify clears it whenever a save
     * is attempted.
     */
    public boolean busy = false;
    /**
     * Comma-separated list of quoted, quote-escaped GUIDs built by addSelectedId and passed to the
     * sync dialog in syncChanges.
     */
    public String selectedIds = "";

    /**
     * Read by closeIfRequested; loadFromIntentExtras copies closeAfterExtras into it, and
     * loadRecordAsync and loadFromQuery clear it.
     */
    public boolean closeWhenDone = false;
    /**
     * Set by readCursorFields when a level-2 record belongs to another user and the current user
     * is not an admin; cleared by clearFields and on every cursor read.
     */
    public boolean readOnlyByOther = false;
    /**
     * Switches image storage from the Images table to Attachments, uses a single-bound resize, and
     * turns on the modified-date check before saving and deleting an existing record.
     */
    public boolean isAttachment = false;
    /**
     * Adds the IsExport column to the query in checkRecordNotChanged; a record flagged as exported
     * then refuses the save.
     */
    public boolean hasExportFlag = false;
    /**
     * Read from the IsRecycleBin column only when deletePermanently is false; while true,
     * checkCanModify refuses every save.
     */
    public boolean isRecycleBin = false;
    /**
     * Chooses the delete prompt text and whether readCursorFields reads IsRecycleBin.
     */
    public boolean deletePermanently = true;

    // رقم مستوى الأمان للصفحة
    public int securityLevel = 0;
    // رقم مستوى الأمان للصفحة حين تم تحميل الصفحة
    public int loadedSecurityLevel = 0;
    /**
     * Owner of the record on screen; clearFields sets it to the current user, and the High access
     * checks compare it with AppHelper.userGuid ignoring case.
     */
    public String ownerGuid = "";
    /**
     * Owner as read from the database; checkCanModify uses it with loadedSecurityLevel, so changes
     * to ownerGuid after loading do not affect that check.
     */
    public String loadedOwnerGuid = "";
    /**
     * ModifiedDate text captured by readCursorFields; checkRecordNotChanged refuses the save when
     * the stored value no longer equals it.
     */
    public String modifiedDate = "";
    /**
     * Together with dataChanged, makes finish sync the changes instead of going to confirmExit.
     */
    public boolean recyclable = false;

    /**
     * Number-column value of the record on screen, or -1 for a new record; prior and next queries
     * compare against it, and showTotal blanks the box for -1.
     */
    public int recordId = -1;
    public String recordGuid = EMPTY_GUID;
    public String emptyGuid = EMPTY_GUID;

    public ArbDBEditText codeEdit;
    public ArbDBEditText nameEdit;
    public ArbDBEditText latinNameEdit;
    public ArbDBEditText notesEdit = null;
    public ArbDBEditText orderEdit;
    public ArbDBEditText fieldEdit;

    public CheckBox isViewCheck;

    /**
     * When true, startSetting wires the image card and delete button, and clearFields and
     * loadRecordByGuid refresh the card image.
     */
    public boolean hasImage = false;
    /**
     * When true, getExtraSelect adds the Color column and startSetting shows the colour button.
     */
    public boolean hasColor = false;

    /**
     * Only while true does startSetting hide the Latin-name row, and only when
     * AppSettings.showLatinName is off.
     */
    public boolean showLatinName = true;
    /**
     * Only while true does startSetting hide the code row, and only when AppSettings.showCode is
     * off.
     */
    public boolean showCode = true;
    public ArbDBEditTotal totalEdit;

    /**
     * Starting value for the colour picker; setColor overwrites it with AppHelper.getColorValue of
     * each chosen colour.
     */
    public int currentColor = 16777215;

    public Button colorButton;
    public ImageView imageCard;

    /**
     * When false, startSetting binds none of the toolbar views or edit fields, so they stay null
     * and refreshState stops early at the firstImage check.
     */
    public boolean showButtons = true;

    /**
     * Text put in the title view by reloadTitle; an empty string keeps whatever the layout already
     * shows.
     */
    public String title = "";

    /**
     * Copied into closeWhenDone when the screen opens with a GUID or Name extra.
     */
    public boolean closeAfterExtras = false;
    /**
     * When true, clearFields pre-fills the code with AppHelper.getDefaultText; otherwise the code
     * starts blank.
     */
    public boolean autoCode = true;

    /**
     * The four navigation flags are computed by refreshState from row counts before the views are
     * enabled on the UI thread.
     */
    public boolean canGoFirst = true;
    public boolean canGoPrior = true;
    public boolean canGoNext = true;
    public boolean canGoLast = true;

    /**
     * Content URI created for the camera capture; onActivityResult reads the picture back from it
     * for request 13.
     */
    public Uri imageUri;
    /**
     * Picture chosen but not yet saved; saveCardImage stores it, and loadCardImage clears it.
     */
    public Bitmap cardBitmap;
    /**
     * Set when the user removes the card image; saveCardImage then deletes the stored image
     * instead of saving cardBitmap. loadCardImage and a newly picked picture clear it.
     */
    public boolean imageDeleted = false;
    /**
     * When false, checkCanModify skips the confidentiality-owner test.
     */
    public boolean checkOwnership = true;

    public ImageView lastImage;
    public ImageView nextImage;
    public ImageView priorImage;
    public ImageView firstImage;

    public ImageView addImage;
    public ImageView deleteImage;
    public ImageView newImage;
    public ImageView modifiedImage;
    public ImageView gridImage;
    public ImageView securityImage;

    public ImageView favoritesImage;

    /**
     * Permission levels filled in by applyAccessRights; the get…Access getters return them unless
     * the matching mode field overrides them.
     */
    public AccessLevel addAccess = AccessLevel.Allow;
    public AccessLevel modifyAccess = AccessLevel.Allow;
    public AccessLevel deleteAccess = AccessLevel.Allow;
    public AccessLevel browseAccess = AccessLevel.Allow;
    public AccessLevel printAccess = AccessLevel.Allow;

    /**
     * Per-action overrides read by the getters: 3 forces Allow, 2 forces Block, and any other
     * value defers to the level field. setAccessLevels, setModifyMode and setDeleteMode change
     * them.
     */
    public int addAccessMode = 1;
    public int modifyAccessMode = 1;
    public int deleteAccessMode = 1;
    public int printAccessMode = 1;

    public RecordEditActivity() {
    }

    ///////////////////////////////////////////////////

    public static void closeIfRequested(RecordEditActivity formEdit) {
        ArbGlobal.addMes("checkCloseAfter:00");
        if (formEdit.closeWhenDone) {
            ArbGlobal.addMes("checkCloseAfter:01");
            formEdit.runOnUiThread(new SafeQuitTask(formEdit));
        }
    }

    /**
     * Add is enabled only for a new record (recordId below zero), Modify and Delete only for a
     * loaded one; it touches views, so it runs from refreshState's UI-thread runnable.
     */
    public static void updateNavButtons(RecordEditActivity formEdit) {

        boolean isNew = (formEdit.recordId < 0);

        formEdit.addImage.setEnabled(isNew);
        formEdit.modifiedImage.setEnabled(!isNew);
        formEdit.deleteImage.setEnabled(!isNew);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the four permissions for formID, then narrows them by mode, table and appType in a
     * fixed order in which later steps override earlier ones, so trial mode and lockAll/showOnly
     * have the final say. startSetting hides toolbar groups from these fields, so it has to run
     * first for the buttons to match; it may also extend extraCondition, which every navigation
     * query and count then uses.
     */
    public final void applyAccessRights(String formID, boolean allowInTrial, boolean showOnly) {

        AccessLevel typeAllow = AccessLevel.Allow;
        AccessLevel typeCantShow = AccessLevel.Block;

        addAccess = PosAppHelper.getPermission("AddID", formID);
        modifyAccess = PosAppHelper.getPermission("ModifiedID", formID);
        deleteAccess = PosAppHelper.getPermission("DeleteID", formID);
        browseAccess = PosAppHelper.getPermission("BrowseID", formID);
        // In POS mode, add, modify and delete are blocked for every table except Pos, Printers and
        // Customers.
        if (AppHelper.isPosMode() && !tableName.equals("Pos") && !tableName.equals("Printers") && !tableName.equals("Customers")) {
            addAccess = typeCantShow;
            modifyAccess = typeCantShow;
            deleteAccess = typeCantShow;
        }

        // Printers and Customers get modify back for appType 2 or 3, and add as well for appType
        // 2, overriding the POS block above.
        if (tableName.equals("Printers") || tableName.equals("Customers")) {
            if (PosAppHelper.appType == 2 || PosAppHelper.appType == 3) {
                if (PosAppHelper.appType == 2) addAccess = typeAllow;
                modifyAccess = typeAllow;
            }
        }

        if (tableName.equals("Bonds") && PosAppHelper.appType == 15) {
            modifyAccess = typeCantShow;
            deleteAccess = typeCantShow;
        }
        // Printers under appType 14 can only be viewed and edited: New is hidden and add and
        // delete are blocked.
        if (tableName.equals("Printers") && PosAppHelper.appType == 14) {
            showNewButton = false;
            addAccess = typeCantShow;
            deleteAccess = typeCantShow;
        }
        // Delete is blocked in POS mode for every table, including those spared by the earlier POS
        // rule.
        if (AppHelper.isPosMode()) deleteAccess = typeCantShow;
        // appType 10 blocks all four actions, including printing.
        if (PosAppHelper.appType == 10) {
            addAccess = typeCantShow;
            modifyAccess = typeCantShow;
            deleteAccess = typeCantShow;
            printAccess = typeCantShow;
        }

        // Overridable hooks run after the table rules but before trial and lock rules, so those
        // rules still win over a subclass's choice.
        addAccess = adjustAddAccess(addAccess);
        modifyAccess = adjustModifyAccess(modifyAccess);
        deleteAccess = deleteAccess;
        // Printing is allowed whenever add or modify is not blocked; otherwise printAccess keeps
        // its earlier value, for example Block from the appType 10 rule.
        if (addAccess != typeCantShow || modifyAccess != typeCantShow) printAccess = typeAllow;

        if (AppHelper.isTrialMode && !allowInTrial) {
            addAccess = typeCantShow;
            modifyAccess = typeCantShow;
            deleteAccess = typeCantShow;
        }

        if (AppSettings.lockAll || showOnly) {
            addAccess = typeCantShow;
            modifyAccess = typeCantShow;
            deleteAccess = typeCantShow;
            printAccess = typeCantShow;
        }

        // restrict browsing to the user's own records, or to nothing at all
        if (browseAccess == AccessLevel.High) {
            // Filling an empty altColumnZero with an always-true condition makes
            // getNewRecordNumber and the default code use it instead of the user filter added
            // below, so they still count over all rows.
            if (altColumnZero.equals("")) altColumnZero = " (1 = 1) ";
            if (!extraCondition.equals("")) extraCondition = extraCondition + " and ";
            // With tableName "Items" and no earlier condition, extraCondition becomes a test that
            // Items.UserGUID equals the current user's GUID, so counts and navigation see only
            // that user's rows.
            extraCondition = extraCondition + " " + tableName + ".UserGUID = '" + AppHelper.userGuid + "'";
        } else if (browseAccess == typeCantShow) {
            if (altColumnZero.equals("")) altColumnZero = " (1 = 1) ";
            if (!extraCondition.equals("")) extraCondition = extraCondition + " and ";
            // An always-false condition, so counts find zero rows and navigation loads nothing.
            extraCondition = extraCondition + " (1 = 2) ";
        }
    }

    /**
     * Default returns the level unchanged; an override can loosen or tighten add rights for its
     * own table.
     */
    public AccessLevel adjustAddAccess(AccessLevel addAccess) {
        return addAccess;
    }

    /**
     * Default returns the level unchanged; an override can loosen or tighten modify rights for its
     * own table.
     */
    public AccessLevel adjustModifyAccess(AccessLevel modifyAccess) {
        return modifyAccess;
    }

    /**
     * Extra select list added to the form's record query; only colour-enabled screens read the
     * Color column.
     */
    @Override
    public String getExtraSelect() {
        if (hasColor) {
            return " , Color as Color ";
        }
        return "";
    }

    public void setName(String value) {
        nameEdit.setText(value);
    }

    /**
     * Only logs; both default save methods call it before reporting success.
     */
    public void onAfterTransactionSave() {
        addMes("isAfterTransactionSave");
    }

    /**
     * Save path for an existing record, called by checkAndSave inside the transaction opened by
     * saveInBackground. Returning false does not roll back: the transaction is still marked
     * successful and saveInBackground shows the save error.
     */
    public boolean saveRecordDetails(boolean notUpdate, boolean addNew) throws SQLException {
        onAfterTransactionSave();
        dataChanged = true;

        return true;
    }

    /**
     * Save path for a new record, called by checkAndSave inside the transaction; the default
     * writes nothing and reports success.
     */
    public boolean saveBaseRecord(boolean notUpdate, boolean addNew) throws SQLException {
        onAfterTransactionSave();
        dataChanged = true;

        return true;
    }

    /**
     * Called on the UI thread by executeAndRefresh after its SQL runs and before the form is
     * reset.
     */
    public void onDataChanged() {
    }

    /**
     * Opens the sync dialog for this table and the collected GUIDs only when the server connection
     * is ready; any failure is only logged.
     */
    public void syncChanges() {
        try {
            if (AppSettings.isServerSQLReady()) {
                DataSync.StartSyncDialog(this, tableName, "", selectedIds);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("DB157", ex);
        }
    }

    /**
     * After adding GUIDs a and b, selectedIds holds 'a', 'b' — each value escaped by sqlText and
     * wrapped in quotes, ready for an SQL IN list.
     */
    public final void addSelectedId(String guid) {
        if (selectedIds.equals("")) {
            selectedIds = "'" + sqlText(guid) + "'";
        } else {
            selectedIds = selectedIds + ", '" + sqlText(guid) + "'";
        }
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal, for example it's
     * becomes it''s; null becomes an empty string.
     */
    private static String sqlText(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * A new record is always editable; an existing one needs modify rights other than Block, and
     * High rights also need the current user to be the owner, compared ignoring case.
     */
    public final boolean canEditCurrent() {
        if (recordGuid.equals(EMPTY_GUID)) {
            return true;
        }
        if (getModifyAccess() == AccessLevel.Block) {
            return false;
        }
        if (getModifyAccess() == AccessLevel.High && !ownerGuid.toUpperCase().equals(AppHelper.userGuid.toUpperCase())) {
            return false;
        }
        return true;
    }

    /**
     * The exact negation of canEditCurrent: false for a new record, true when modify is blocked or
     * when High rights apply to another user's record.
     */
    public final boolean isCurrentReadOnly() {
        if (recordGuid.equals(EMPTY_GUID)) {
            return false;
        }
        if (getModifyAccess() == AccessLevel.Block) {
            return true;
        }
        return getModifyAccess() == AccessLevel.High && !ownerGuid.toUpperCase().equals(AppHelper.userGuid.toUpperCase());
    }

    /**
     * A new record is blocked when add is Block and an existing one when modify is Block; the
     * leading test covers the case where both are blocked.
     */
    public final boolean isSaveBlocked() {
        AccessLevel typeBlocked = AccessLevel.Block;
        if (getModifyAccess() == typeBlocked && getAddAccess() == typeBlocked) {
            return true;
        }
        if (recordGuid.equals(EMPTY_GUID) && getAddAccess() == typeBlocked) {
            return true;
        }
        return !recordGuid.equals(EMPTY_GUID) && getModifyAccess() == typeBlocked;
    }

    /**
     * Called from checkBeforeSave on the save thread; only an existing attachment record gets the
     * concurrency and lock-period check, and every other record passes.
     */
    public boolean isBeforeTransaction() throws SQLException {
        addMes("isBeforeTransactionSave:00");
        if (!recordGuid.equals(EMPTY_GUID) && isAttachment) {
            if (!checkRecordNotChanged(recordGuid)) {
                return false;
            }
        }
        addMes("isBeforeTransactionSave:01");
        return true;
    }

    /**
     * Runs on the calling thread before any save thread starts and shows its own message on
     * refusal. Order: a recycle-bin record is refused first, then the confidentiality owner test,
     * then add rights for a new record or modify rights for an existing one. Any exception is
     * logged and counts as refusal.
     */
    public boolean checkCanModify() {
        AccessLevel typeBlocked = AccessLevel.Block;
        addMes("isBeforeThreadSave");
        busy = false;
        try {
            boolean can = true;
            if (isRecycleBin) {
                showMes(R.string.mes_invoice_cannot_modified_recycle_bin);
                can = false;
            } else if (checkOwnership && !recordGuid.equals(EMPTY_GUID) && !PosAppHelper.isAdmin) {
                // Levels 1 and 2 limit editing to the owner and level 0 does not; the loaded
                // copies are used, not securityLevel, which setSecurityIcon overwrites.
                if (loadedSecurityLevel == 1 || loadedSecurityLevel == 2) {
                    if (!loadedOwnerGuid.toUpperCase().equals(AppHelper.userGuid.toUpperCase())) {
                        showMes(R.string.mes_you_have_power_modify);
                        can = false;
                    }
                }
            }
            if (!can) return false;

            if (recordGuid.equals(EMPTY_GUID)) {
                if (getAddAccess() == typeBlocked) {
                    showMes(R.string.mes_you_have_power_modify);
                    return false;
                }
            } else {
                if (getModifyAccess() == typeBlocked) {
                    showMes(R.string.mes_you_have_power_modify);
                    return false;
                }
                // High modify rights also require ownership; this refusal uses a dialog instead of
                // a short message.
                if (getModifyAccess() == AccessLevel.High) {
                    if (!ownerGuid.toUpperCase().equals(AppHelper.userGuid.toUpperCase())) {
                        showMesDialog(R.string.mes_you_have_permission_modification);
                        return false;
                    }
                }
            }

            return true;
        } catch (Exception ex) {
            ArbGlobal.addError("DB379", ex);
        }
        return false;
    }

    /**
     * Posts the work to the UI thread and returns before it runs. When the image was removed, it
     * deletes the stored file and SQL row; when a picture is pending, it saves the logo, resizes,
     * and writes the file and SQL row; with neither, nothing happens.
     */
    public final void saveCardImage(final String guid) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (imageDeleted) {
                        try {
                            DbImages.deleteImage(guid);
                            deleteImagesSql(guid);
                        } catch (Exception ex) {
                            ArbGlobal.addError("DB035", ex);
                        }
                    } else if (cardBitmap != null) {
                        try {
                            // The logo is saved from the full-size picture, before the resize
                            // below replaces cardBitmap.
                            DbImages.saveLogo(cardBitmap, guid);
                            // Table names are compared ignoring case: Branchs gives 500 by 250,
                            // Gallery 800 by 400, attachments a single 800 bound, and everything
                            // else 400 by 400.
                            if (AppSettings.resizeCardImages) {
                                if (tableName.toLowerCase().equals("Branchs".toLowerCase())) {
                                    cardBitmap = ArbImage.getResizedBitmap(cardBitmap, 500.0F, 250.0F);
                                } else if (tableName.toLowerCase().equals("Gallery".toLowerCase())) {
                                    cardBitmap = ArbImage.getResizedBitmap(cardBitmap, 800.0F, 400.0F);
                                } else {
                                    if (isAttachment) {
                                        cardBitmap = ArbImage.getResizedBitmap(cardBitmap, 800.0F);
                                    } else {
                                        cardBitmap = ArbImage.getResizedBitmap(cardBitmap, 400.0F, 400.0F);
                                    }
                                }
                            }

                            DbImages.saveImageToBaseDir(cardBitmap, guid);
                            saveImageSql(guid, cardBitmap);
                        } catch (Exception ex) {
                            ArbGlobal.addError("DB019", ex);
                        }
                    }

                }
            });
        } catch (Exception ex) {
            ArbGlobal.addError("DB019", ex);
        }
    }

    /**
     * Only an MSSQL connection keeps images in a table; for any other type it returns at once.
     * Errors are logged, not thrown.
     */
    public final void deleteImagesSql(String guid) {
        try {

            if (AppHelper.getDb().typeSQL != ArbSQLClass.TypeSQL.MSSQL) return;

            String string = isAttachment ? "Attachments" : "Images";
            AppHelper.getDb().execSQL("delete from " + string + " where GUID = '" + sqlText(guid) + "'");
        } catch (Exception ex) {
            ArbGlobal.addError("DB033", ex);
        }
    }

    /**
     * Replaces the row for this GUID by deleting and then inserting, so saving twice leaves one
     * row. A null bitmap, or a connection other than MSSQL, writes nothing. GUID and image go in
     * as bound parameters.
     */
    public final void saveImageSql(String guid, Bitmap bitmap) {
        if (bitmap == null) return;
        try {

            if (AppHelper.getDb().typeSQL != ArbSQLClass.TypeSQL.MSSQL) return;

            String string = "Images";
            if (isAttachment) string = "Attachments";
            AppHelper.getDb().execSQL("delete from " + string + " where GUID = '" + sqlText(guid) + "'");

            String sql = "insert into " + string + " (GUID, Data) values (?, ?)";

            ArbDbStatement insertStmt = AppHelper.getDb().compileStatement(sql);
            insertStmt.bindGuid(1, guid);
            insertStmt.bindBitmap(2, bitmap);
            insertStmt.executeInsert();

            ArbGlobal.addMes("saveImageSQL: " + sql);
        } catch (Exception ex) {
            ArbGlobal.addError("DB033", ex);
        }
    }

    /**
     * Reads the stored row by GUID; a missing row passes. It applies the lock-period rule to the
     * record's Date, then refuses when ModifiedDate differs from the value loaded, or when the
     * export flag is requested and set. The cursor is closed in every case, and SQL errors reach
     * the caller.
     */
    public final boolean checkRecordNotChanged(String recordGuid) throws SQLException {
        StringBuilder sqlBuff = new StringBuilder();
        sqlBuff.append(hasExportFlag ? " select Date, ModifiedDate , IsExport" : " select Date, ModifiedDate ");
        sqlBuff.append(" from ").append(tableName);
        sqlBuff.append(" where GUID = '").append(sqlText(recordGuid)).append("'");

        String sql = sqlBuff.toString();

        ArbDbCursor cursor = null;
        try {
            cursor = AppHelper.getDb().rawQuery(sql);
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return true;
            }
            String currentDate = cursor.getDate("Date");
            String currentModifiedDate = cursor.getDateTime("ModifiedDate");
            // With a lock level set and a record dated on or before the lock date's day, lockType
            // non-zero refuses the save, while zero only shows a notice and continues.
            if (AppSettings.lockLevel != 0) {
                if (ArbDateTime.getDayOfDate(currentDate) <= ArbDateTime.getDayOfDate(AppSettings.lockDate)) {
                    if ((AppSettings.lockType != 0)) {
                        showMesDialog(R.string.mes_date_within_freeze_period);
                        return false;
                    } else {
                        showMes(R.string.mes_date_within_freeze_period_would_like_continue);
                    }
                }
            }
            // Plain string comparison with the value readCursorFields stored, so any difference in
            // the returned text counts as a change by another user.
            if (!modifiedDate.equals(currentModifiedDate)) {
                showMesDialog(R.string.mes_card_updated_another_user_not_save);
                return false;
            } else {
                if (hasExportFlag) {
                    boolean currentIsExport = cursor.getBool("IsExport");
                    if (currentIsExport) {
                        showMesDialog(R.string.mes_card_merged_another_user_save);
                        return false;
                    }
                }
            }
            return true;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Block refuses without a message; High needs the current user to own the record. Then no
     * referencing table may hold rows pointing at this GUID, and attachments must pass
     * checkRecordNotChanged. Any exception is logged and refuses the delete.
     */
    public boolean checkCanDelete() {
        try {
            if (getDeleteAccess() == AccessLevel.Block) {
                return false;
            }
            if (getDeleteAccess() == AccessLevel.High) {
                if (!ownerGuid.toUpperCase().equals(AppHelper.userGuid.toUpperCase())) {
                    showMesDialog(R.string.mes_you_have_permission_delete);
                    return false;
                }
            }

            // a record that is still referenced by another table cannot be deleted
            if (referencedItems != null) {
                for (int i = 0; i < referencedItems.length; i++) {
                    if (referencedItems[i] != null) {
                        String columnGuid = referencedItems[i].guid;
                        if (columnGuid.equals("")) {
                            // With no column given, the name is the table name minus its last
                            // character plus GUID, so Customers gives CustomerGUID.
                            columnGuid = tableName.substring(0, tableName.length() - 1) + "GUID";
                        }
                        // Counts rows of the referencing table whose column equals the current
                        // GUID; one such row is enough to block the delete.
                        int count = AppHelper.getDb().getCount(referencedItems[i].text, columnGuid + " = '" + sqlText(recordGuid) + "'");
                        ArbGlobal.addMes(referencedItems[i].text + ":" + Integer.toString(count));
                        if (count > 0) {
                            AppHelper.showMessageRes(R.string.meg_card_can_not_delete_used);
                            return false;
                        }
                    }
                }
            }
            if (!recordGuid.equals(EMPTY_GUID) && isAttachment) {
                if (!checkRecordNotChanged(recordGuid)) {
                    return false;
                }
            }

        } catch (Exception ex) {
            ArbGlobal.addError("DB457", ex, tableName);
            return false;
        }
        return true;
    }

    /**
     * Runs its counts on the calling thread and posts only the view changes, so worker threads can
     * call it. For a new record, all four moves are possible if the filtered table has any row.
     * Otherwise rows numbered below recordId enable First and Prior, and rows above enable Next
     * and Last: with numbers 3, 5 and 9, record 5 enables all four, and record 9 disables Next and
     * Last.
     */
    public void refreshState() {
        // Without the navigation layout it only posts LayoutHider and computes nothing.
        if (hasNoLayout()) {
            try {
                runOnUiThread(new LayoutHider(this));
            } catch (Exception ex) {
                ArbGlobal.addError("DB149", ex);
            }
            return;
        }
        // firstImage stays null when showButtons is false, so there are no views to update.
        if (firstImage == null) return;
        try {
            int count = 0;
            canGoFirst = true;
            canGoPrior = true;
            canGoNext = true;
            canGoLast = true;

            if (recordId == -1) {
                count = AppHelper.getDb().getCount(tableName, extraCondition);
                if (count == 0) {
                    canGoFirst = false;
                    canGoPrior = false;
                    canGoNext = false;
                    canGoLast = false;
                }
            } else {
                StringBuilder recordCondition = new StringBuilder().append(" ").append(numberColumn).append(" < ").append(Integer.toString(recordId));
                if (!extraCondition.equals("")) {
                    recordCondition.append(" and ").append(extraCondition);
                }
                count = AppHelper.getDb().getCount(tableName, recordCondition.toString());

                canGoFirst = (count != 0);
                canGoPrior = (count != 0);

                String recordCondition2 = " " + numberColumn + " > " + Integer.toString(recordId);
                if (!extraCondition.equals("")) {
                    recordCondition2 = recordCondition2 + " and " + extraCondition;
                }
                count = AppHelper.getDb().getCount(tableName, recordCondition2);
                canGoLast = (count != 0);
                canGoNext = (count != 0);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateNavButtons(RecordEditActivity.this);
                        firstImage.setEnabled(canGoFirst);
                        priorImage.setEnabled(canGoPrior);
                        lastImage.setEnabled(canGoLast);
                        nextImage.setEnabled(canGoNext);
                        // The grid button is enabled when any move is possible, that is, when at
                        // least one row matches.
                        gridImage.setEnabled(canGoFirst || canGoPrior || canGoLast || canGoNext);
                    } catch (Exception ex) {
                        ArbGlobal.addError("DB014", ex);
                    }
                }
            });
        } catch (Exception ex) {
            ArbGlobal.addError("DB014", ex);
        }
    }

    /**
     * Puts the form into new-record state: fields cleared, owner set to the current user, security
     * level 0, sentinel GUID, the next number shown in red, and the placeholder image. The second
     * try block runs even when clearing fails, so navigation state, focus and updateForm still
     * refresh.
     */
    public void clearFields(boolean addNew) {
        try {
            readOnlyByOther = false;
            if (codeEdit != null) {
                if (autoCode) {
                    // The default code is computed from codeColumn within altColumnZero, the same
                    // condition getNewRecordNumber prefers.
                    codeEdit.setText(AppHelper.getDefaultText(tableName, codeColumn, altColumnZero));
                } else {
                    codeEdit.setText("");
                }
            }
            if (nameEdit != null) nameEdit.clear();
            if (latinNameEdit != null) latinNameEdit.clear();
            if (notesEdit != null) notesEdit.clear();
            if (orderEdit != null) orderEdit.setText("");
            if (fieldEdit != null) fieldEdit.setText("");
            // New records start with the view flag ticked.
            if (isViewCheck != null) isViewCheck.setChecked(true);

            AppHelper.getDateTimeNow();

            ownerGuid = AppHelper.userGuid;

            securityLevel = 0;
            isRecycleBin = false;

            loadedSecurityLevel = 0;
            setSecurityIcon(0);

            recordId = -1;
            recordGuid = EMPTY_GUID;
            if (!hasNoLayout()) {
                // isNew true draws the proposed number in red until a record is loaded.
                showTotal(getNewRecordNumber(), true);
            }

            if (hasImage) {
                loadCardImage(EMPTY_GUID);
            }
        } catch (Exception ex) {
            AppHelper.logError("DB461", ex, tableName);
        }

        try {
            refreshState();
            if (nameEdit != null) nameEdit.requestFocus();
            updateForm();
        } catch (Exception ex) {
            ArbGlobal.addError("DB033", ex);
        }

    }

    /**
     * One more than the largest number, counted within altColumnZero when it is set and within
     * extraCondition otherwise; with a maximum of 41 the new record shows 42.
     */
    public final int getNewRecordNumber() throws SQLException {
        int newRecord = 1;
        if (!altColumnZero.equals("")) {
            newRecord = AppHelper.getMaxValue(tableName, altColumnZero) + 1;
        } else {
            newRecord = AppHelper.getMaxValue(tableName, extraCondition) + 1;
        }
        return newRecord;
    }

    @Override
    public void finish() {
        // In this branch the activity is not closed by this call: changes are synced and
        // dataChanged cleared, so a later call goes to confirmExit.
        if (dataChanged && recyclable) {
            syncChanges();
            dataChanged = false;
        } else {
            confirmExit();
        }
    }

    /**
     * On a load failure it logs the error and resets the form on the UI thread, leaving a new
     * record instead of a partly loaded one.
     */
    public final void loadRecordSafe(String guid) {
        try {
            loadRecordByGuid(guid);
        } catch (Exception ex) {
            ArbGlobal.addError("DB209", ex);
            resetFormOnUiThread();
        }
    }

    /**
     * A record chosen from the search list is loaded in the background.
     */
    @Override
    public final void onItemSelected2(int number, String guid) {
        loadRecordById(number, guid, true);
    }

    /**
     * Overridable reset used by startSetting, newRecord and executeAndRefresh; by default it
     * clears for a new record.
     */
    public void resetForm() {
        clearFields(true);
    }

    /**
     * checkCanDelete runs first and may show its own message. The prompt cannot be dismissed
     * outside its buttons; OK shows a progress dialog and starts DeleteThread, and Cancel closes
     * the prompt.
     */
    public void confirmDelete() {
        try {
            if (!checkCanDelete()) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // The prompt reads as a permanent delete or as a move to the recycle bin, depending on
            // deletePermanently.
            String message = (deletePermanently ? getLang(R.string.meg_delete_record) : getLang(R.string.meg_want_transfer_record_recycle_bin));

            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(getLang(R.string.acc_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showProgressDialog(R.string.meg_delete_please_wait);
                        new DeleteThread(RecordEditActivity.this).start();
                    }
                }
            );

            builder.setNegativeButton(getLang(R.string.acc_cancel), new CancelClickListener());
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            ArbGlobal.addError("DB029", ex);
        }
    }

    /**
     * Deletes the current row by GUID, then resets the form through executeAndRefresh.
     */
    public void deleteRecord() throws SQLException {
        executeAndRefresh("delete from " + tableName + " where GUID = '" + sqlText(recordGuid) + "'");
    }

    /**
     * Runs the SQL on the calling thread, or skips it for an empty string, then posts
     * onDataChanged, resetForm and updateForm to the UI thread. An SQL failure propagates, so
     * nothing is posted.
     */
    public final void executeAndRefresh(final String updateSql) {
        if (!updateSql.equals("")) {
            AppHelper.getDb().execSQL(updateSql);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    onDataChanged();

                    resetForm();
                    updateForm();
                } catch (Exception ex) {
                    ArbGlobal.addError("DB009", ex);
                }

            }
        });
    }

    /**
     * Overridable New action; loadRecordById also calls it to recover after a failed load.
     */
    public void onNewClick() {
        newRecord();
    }

    /**
     * Hook run by copyRecord after the id and GUID are dropped and before the new number is shown.
     */
    public void onCopyPrepared() {
    }

    /**
     * Keeps the field contents but drops the id and GUID, so the next save goes down the
     * new-record path as an insert; it also marks the form changed so leaving asks about saving.
     */
    public void copyRecord() {
        try {
            recordId = -1;
            recordGuid = EMPTY_GUID;
            refreshState();

            onCopyPrepared();

            if (!hasNoLayout()) {
                showTotal(getNewRecordNumber(), true);
            }

            hasChanges = true;
            showMesDialog(R.string.mes_copy_form_successfully);
        } catch (Exception ex) {
            ArbGlobal.addError("DB033", ex);
        }
    }

    /**
     * Saves through the standard path with addNew true and no closing afterwards.
     */
    public void clickSave(View v) {
        saveInBackground(notUpdateOnSave, true, v, false);
    }

    /**
     * The security menu opens only when the user may view confidentiality, anchored to the tapped
     * view.
     */
    public void clickSecurity(View v) {
        if (PosAppHelper.canView("confidentiality")) {
            new EntryMenu(1).showForItem(this, v);
        }
    }

    /**
     * Also stores the level in securityLevel: 2 shows the high icon, 1 medium, and any other value
     * low. When securityImage is null, the level is not stored either.
     */
    public final void setSecurityIcon(int securityLevel) {
        if (securityImage == null) return;
        try {
            this.securityLevel = securityLevel;
            int resID =
                securityLevel == 2 ?
                    R.drawable.confidentiality_high :
                    (securityLevel == 1 ?
                        R.drawable.confidentiality_medium :
                        R.drawable.confidentiality_low
                    );

            securityImage.setImageResource(resID);
        } catch (Exception ex) {
            ArbGlobal.addError("DB460", ex);
        }
    }

    /**
     * Used after a failed insert, so the form stays a new record and a retry inserts again.
     */
    public final void resetRecordId() {
        recordGuid = EMPTY_GUID;
        recordId = -1;
    }

    public final void resetFormOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetForm();
            }
        });
    }

    /**
     * Removes a trailing time of midnight and all dashes, then compares the digits as integers
     * with the fiscal year start and end, bounds included. The numbers order correctly only when
     * all three strings share the same zero-padded year-month-day layout. Out of range, it posts a
     * dialog leading to the settings and returns false without waiting; a parse error is logged
     * and the date is accepted.
     */
    public final boolean checkFiscalYear(String currentDate) {
        try {
            String dateString = currentDate.replace(" 00:00:00", "").replace("-", "");
            int dateInt = ArbConvert.StrToInt(dateString);
            int dateFrom = ArbConvert.StrToInt(AppSettings.fiscalYearStart.replace("-", ""));
            int dateTo = ArbConvert.StrToInt(AppSettings.fiscalYearEnd.replace("-", ""));
            boolean ok = (dateFrom <= dateInt && dateTo >= dateInt);
            if (!ok) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String msg = getLang(R.string.mes_date_outside_fiscal_year_period);
                        msg += "\n" + getLang(R.string.mes_date_can_changed_from);
                        msg += "\n" + getLang(R.string.setting) + ">>" + getLang(R.string.constants) + ">>" + getLang(R.string.closing_date);

                        AlertDialog.Builder builder = new AlertDialog.Builder(RecordEditActivity.this);
                        builder.setMessage(msg);
                        builder.setCancelable(false);
                        builder.setPositiveButton(getLang(R.string.go_to_settings),
                            new SettingsClickListener(RecordEditActivity.this)
                        );
                        builder.setNegativeButton(getLang(R.string.close), new EmptyClickListener());
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
            return ok;
        } catch (Exception ex) {
            ArbGlobal.addError("DB189", ex);
            return true;
        }
    }

    public final void loadPriorRecord() {
        // A new record has no position, so Prior falls back to the first record.
        if (recordId == -1) {
            loadFirstRecord(true);
            return;
        }
        try {
            // The query fetches one row: MSSQL gets top 1 after Select, and other databases get
            // limit 1 at the end.
            String sql = "Select ";
            if (AppHelper.getDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                sql = "Select  top 1 ";
            }
            sql = sql + " " + numberColumn;
            if (!guidColumn.equals("")) {
                sql = sql + ", " + guidColumn;
            }
            sql = sql + " from " + tableName;
            // Numbers below the current one in descending order, so the first row is the nearest
            // previous record.
            sql = sql + " Where " + numberColumn + " < " + Integer.toString(recordId);
            sql = appendFilter(sql);
            sql = sql + " order by " + numberColumn + " DESC";
            if (AppHelper.getDb().typeSQL != ArbSQLClass.TypeSQL.MSSQL) {
                sql = sql + " limit 1 ";
            }
            loadInBackground(sql);
        } catch (Exception ex) {
            ArbGlobal.addError("DB012", ex);
        }
    }

    /**
     * Fetches the lowest number above recordId within the filter; for a new record (-1) that is
     * the first record whenever numbers are not negative. Runs on a worker thread, or on the
     * calling thread when inBackground is false.
     */
    public final void loadNextRecord(boolean inBackground) {
        try {
            String sql = "Select ";
            if (AppHelper.getDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                sql = "Select  top 1 ";
            }
            sql = sql + " " + numberColumn;
            if (!guidColumn.equals("")) {
                sql = sql + ", " + guidColumn;
            }
            sql = sql + " from " + tableName;

            sql = sql + " Where " + numberColumn + " > " + Integer.toString(recordId);

            sql = appendFilter(sql);

            sql = sql + " order by " + numberColumn;

            if (AppHelper.getDb().typeSQL != ArbSQLClass.TypeSQL.MSSQL) {
                sql = sql + " limit 1 ";
            }
            if (inBackground) {
                loadInBackground(sql);
            } else {
                loadFromQuery(sql);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("DB013", ex);
        }
    }

    /**
     * Adds extraCondition with and when WHERE occurs after the first character of the query, and
     * with where otherwise; an empty condition leaves the query unchanged. For example, a query
     * ending in Where Number < 5 becomes Where Number < 5 and the condition.
     */
    public final String appendFilter(String sql) {
        if (!extraCondition.equals("")) {
            if (sql.toUpperCase().indexOf("WHERE") > 0) {
                sql = sql + " and " + extraCondition;
            } else {
                sql = sql + " where " + extraCondition;
            }
        }
        return sql;
    }

    /**
     * Lowest number matching the filter; the synchronous form loads it on the calling thread.
     */
    public final void loadFirstRecord(boolean inBackground) {
        try {
            String sql = "Select ";
            if (AppHelper.getDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                sql = "Select  top 1 ";
            }
            sql = sql + " " + numberColumn;
            if (!guidColumn.equals("")) {
                sql = sql + ", " + guidColumn;
            }
            sql = sql + " from " + tableName;

            sql = appendFilter(sql);

            sql = sql + " order by " + numberColumn;

            if (AppHelper.getDb().typeSQL != ArbSQLClass.TypeSQL.MSSQL) {
                sql = sql + " limit 1 ";
            }
            if (inBackground) {
                loadInBackground(sql);
            } else {
                loadFromQuery(sql);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("DB348", ex);
        }
    }

    /**
     * Highest number matching the filter, found by sorting descending and keeping one row.
     */
    public final void loadLastRecord() {
        try {
            String sql = "Select ";
            if (AppHelper.getDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                sql = "Select  top 1 ";
            }
            sql = sql + " " + numberColumn;
            if (!guidColumn.equals("")) {
                sql = sql + ", " + guidColumn;
            }
            sql = sql + " from " + tableName;

            sql = appendFilter(sql);

            sql = sql + " order by " + numberColumn + " DESC";
            if (AppHelper.getDb().typeSQL != ArbSQLClass.TypeSQL.MSSQL) {
                sql = sql + " limit 1 ";
            }
            loadInBackground(sql);
        } catch (Exception ex) {
            ArbGlobal.addError("DB011", ex);
        }
    }

    /**
     * Same permission gate as saving, then SaveTransactionThread does the modification behind a
     * progress dialog.
     */
    public void onModifyClick() {
        if (!checkCanModify()) return;
        showProgressDialogFor(null, R.string.meg_modified_please_wait, false);
        new SaveTransactionThread(RecordEditActivity.this).start();
    }

    /**
     * Puts the form into new-record state; loadRecordById with the sentinel loads nothing and, in
     * background mode, only calls updateForm. busy is cleared in finally even if a step fails.
     */
    public boolean newRecord() {
        busy = true;
        try {
            recordId = -1;
            recordGuid = EMPTY_GUID;

            this.resetForm();
            loadRecordById(recordId, recordGuid, true);
            updateForm();
        } catch (Exception ex) {
            ArbGlobal.addError("DB009", ex);
            return false;
        } finally {
            busy = false;
        }
        return true;
    }

    public final void showUnsupportedAndFinish() {
        try {
            AppHelper.showMessageRes(R.string.mes_there_features_supported_android_version);
            finish();
        } catch (Exception ex) {
            ArbGlobal.addError("DB162", ex);
        }
    }

    /**
     * The title listeners are attached even when title is null; the text is replaced only for a
     * non-empty title.
     */
    public final void reloadTitle() {
        try {
            TextView titleView = (TextView) findViewById(R.id.textTitle);
            titleView.setOnClickListener(new BaseActivity.ProcessorClickListener());
            titleView.setOnLongClickListener(new BaseActivity.ProcessorLongClickListener());
            if (title == null) {
                return;
            }
            if (!title.equals("")) {
                titleView.setText(title);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("DB036", ex);
        }
    }

    /**
     * -1 blanks the number box; otherwise the number is shown in red for a proposed new number and
     * in black for a loaded record.
     */
    public final void showTotal(int number, boolean isNew) {
        try {
            if (totalEdit != null) {
                if (number == -1) {
                    totalEdit.setText("");
                } else {
                    totalEdit.setInt(number);
                }
                if (isNew) {
                    totalEdit.setTextColor(Color.RED);
                } else {
                    totalEdit.setTextColor(Color.BLACK);
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("DB324", ex);
        }
    }

    @Override
    public final void confirmExit() {
        try {
            // In demo mode, an open progress dialog is dismissed and the screen stays open.
            if (demoMode) {
                Dialog dialog = pd;
                if (dialog != null && dialog.isShowing()) {
                    pd.dismiss();
                    return;
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("DB150", ex);
        }

        if (AppHelper.isPosMode()) {
            try {
                // In POS mode, any unsaved change prompts, whatever the save rights.
                if (!hasChanges) {
                    quit();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setMessage(getLang(R.string.meg_want_save_changes));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getLang(R.string.acc_ok),
                        new ManualSaveListener(this)
                    );

                    builder.setNeutralButton(getLang(R.string.acc_cancel),
                        new IgnoreClickListener()
                    );

                    builder.setNegativeButton(getLang(R.string.acc_no),
                        new QuitDialogListener(this)
                    );

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } catch (Exception ex) {
                ArbGlobal.addError("DB162", ex);
            }
        } else {
            AccessLevel typeBlocked = AccessLevel.Block;
            try {
                // ask for save only when there are changes the user may save
                boolean blocked;
                // The relevant right is add for a new record and modify for an existing one; if it
                // is blocked, the changes could not be saved, so the screen quits without asking.
                if (recordGuid.equals(EMPTY_GUID)) {
                    blocked = getAddAccess() == typeBlocked;
                } else {
                    blocked = getModifyAccess() == typeBlocked;
                }

                if (!hasChanges || blocked) {
                    quit();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getLang(R.string.meg_want_save_changes));

                    builder.setCancelable(false);
                    builder.setPositiveButton(getLang(R.string.acc_ok),
                        new DialogCloseListener(this)
                    );

                    builder.setNeutralButton(getLang(R.string.acc_cancel),
                        new EmptyClickListener2()
                    );

                    builder.setNegativeButton(getLang(R.string.acc_no),
                        new QuitDialogListener(this)
                    );

                    AlertDialog alert = builder.create();
                    alert.show();
                }

            } catch (Exception ex) {
                ArbGlobal.addError("DB162", ex);
            }
        }
    }

    /**
     * Runs on a separate thread started by afterSave, not on the UI thread, after a new record is
     * saved.
     */
    public void onAfterAdd(boolean notUpdate, boolean addNew) {
    }

    /**
     * Runs on a separate thread started by afterSave, not on the UI thread, after an existing
     * record is saved.
     */
    public void onAfterModify(boolean notUpdate, boolean addNew) {
    }

    /**
     * Called on the save thread by SaveTask once a new record is added; runs onAfterAdd.
     */
    public void onSaveSucceeded(boolean notUpdate, boolean addNew) {
        afterSave(notUpdate, addNew, true);
    }

    /**
     * Called on the save thread by SaveTransactionThread once the changed record is saved (only
     * then, whatever the name says); runs onAfterModify.
     */
    public void onSaveFailed(boolean notUpdate, boolean addNew) {
        afterSave(notUpdate, addNew, false);
    }

    /**
     * Hook run whenever the form moves to another record or back to a new one (cleared, loaded,
     * deleted, started). A screen refreshes here the views of its own that follow the record.
     */
    public void updateForm() {
    }

    /**
     * Overridable name for refreshState.
     */
    public void refreshButtons() { refreshState(); }

    /**
     * The refresh of the database action menu: reloads the record on screen (nothing for a new
     * one) on the calling thread.
     */
    @Override
    public void loadRecord(boolean inBackground) {
        // Reloads the record on screen; for a new record the sentinel makes loadRecordById load
        // nothing.
        loadRecordById(recordId, recordGuid, inBackground);
        currentNumber = recordId;
    }

    @Override
    public void setLoading(boolean loading) {
        // Lets the database menu mark the form busy while it loads.
        busy = loading;
    }

    /**
     * Starts a plain thread and returns at once; wasNew picks onAfterAdd or onAfterModify, and a
     * failing hook is only logged.
     */
    public final void afterSave(final boolean notUpdate, final boolean addNew, final boolean wasNew) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (wasNew) {
                        onAfterAdd(notUpdate, addNew);
                    } else {
                        onAfterModify(notUpdate, addNew);
                    }
                } catch (Exception ex) {
                    ArbGlobal.addError("DB272", ex);
                }
            }
        }.start();
    }

    /**
     * currentColor keeps the converted value; the button background changes only when hasColor is
     * set, since colorButton is bound only then.
     */
    public final void setColor(int color) {
        try {
            currentColor = AppHelper.getColorValue(color);
            if (hasColor) {
                colorButton.setBackgroundColor(AppHelper.getButtonColor(color));
            }
        } catch (Exception ex) {
            ArbGlobal.addError("DB037", ex);
        }
    }

    /**
     * Clears closeWhenDone, shows a progress dialog and hands the load of this GUID to
     * DbStepThread.
     */
    public void loadRecordAsync(String recordGuid) {
        closeWhenDone = false;
        showProgressDialog(R.string.meg_get_please_wait);
        new DbStepThread(RecordEditActivity.this, recordGuid, true).start();
    }

    /**
     * Sets the GUID and looks up its number, using -1 when no row matches, on the calling thread;
     * the number and card image are then shown on the UI thread.
     */
    public void loadRecordByGuid(final String recordGuid) throws SQLException {
        this.recordGuid = recordGuid;
        this.recordId = AppHelper.getDb().getValueInt(tableName, numberColumn, guidColumn + " = '" + sqlText(recordGuid) + "'", -1);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTotal(recordId, false);
                if (hasImage) loadCardImage(recordGuid);
            }
        });
    }

    /**
     * Shows the stored image for the GUID, or the placeholder with the delete button hidden when
     * none is found. Either way it discards any pending picture and deletion mark. Without an
     * image card, it only clears cardBitmap.
     */
    public final void loadCardImage(String recordGuid) {
        try {
            if (imageCard == null) {
                cardBitmap = null;
                return;
            }

            Bitmap bitmap = DbImages.loadImageOrAsset(recordGuid, true);
            if (bitmap == null) {
                imageCard.setImageResource(R.drawable.arb_db_image_card);
                findViewById(R.id.linearDeleteImage).setVisibility(View.GONE);
            } else {
                imageCard.setImageBitmap(bitmap);
                findViewById(R.id.linearDeleteImage).setVisibility(View.VISIBLE);
            }
            cardBitmap = null;
            imageDeleted = false;
        } catch (Exception ex) {
            ArbGlobal.addError("DB018", ex);
        }
    }

    /**
     * With the sentinel GUID nothing is loaded. Otherwise the id and GUID are taken at once and
     * the number shown, then the record loads in the background or on the calling thread. Only the
     * synchronous path refreshes navigation here. On failure the error is logged and shown, and
     * the form falls back to a new record on the UI thread.
     */
    public final void loadRecordById(final int number, String guid, boolean inBackground) {
        try {
            if (!guid.equals(EMPTY_GUID)) {
                recordId = number;
                recordGuid = guid;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showTotal(number, false);
                    }
                });
                if (inBackground) {
                    loadRecordAsync(guid);
                } else {
                    loadRecordByGuid(guid);
                }
            }

            if (!inBackground) {
                refreshState();
            }
            updateForm();
        } catch (Exception ex) {
            try {
                ArbGlobal.addError("DB103", ex, tableName);
                showMesDialog(R.string.mes_there_error_with_transition, ex.getMessage());
            } finally {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onNewClick();
                    }
                });
            }
        }
    }

    /**
     * Mode 3 forces Allow and mode 2 forces Block ahead of the level from applyAccessRights.
     */
    public final AccessLevel getAddAccess() {
        if (addAccessMode == 3) return AccessLevel.Allow;
        if (addAccessMode == 2) return AccessLevel.Block;

        return addAccess;
    }

    public final AccessLevel getDeleteAccess() {
        if (deleteAccessMode == 3) return AccessLevel.Allow;
        if (deleteAccessMode == 2) return AccessLevel.Block;
        return deleteAccess;
    }

    /**
     * Same override rule as the other getters, and it logs whenever an override is in force.
     */
    public final AccessLevel getModifyAccess() {
        if (modifyAccessMode == 3) {
            ArbGlobal.addMes("typeModifiedTemp: Allow");
        } else if (modifyAccessMode == 2) {
            ArbGlobal.addMes("typeModifiedTemp: Block");
        }
        if (modifyAccessMode == 3) return AccessLevel.Allow;
        if (modifyAccessMode == 2) return AccessLevel.Block;

        return modifyAccess;
    }

    public final AccessLevel getPrintAccess() {
        if (printAccessMode == 3) return AccessLevel.Allow;
        if (printAccessMode == 2) return AccessLevel.Block;
        return printAccess;
    }

    /**
     * Sets the modify, delete and print modes to one value, leaving add alone, and refreshes
     * navigation once when any of them changed.
     */
    public final void setAccessLevels(int modifyType) {
        boolean refeshed = false;
        if (modifyAccessMode != modifyType) {
            modifyAccessMode = modifyType;
            refeshed = true;
        }
        if (deleteAccessMode != modifyType) {
            deleteAccessMode = modifyType;
            refeshed = true;
        }

        if (printAccessMode != modifyType) {
            printAccessMode = modifyType;
            refeshed = true;
        }

        if (refeshed) refreshState();
    }

    /**
     * Refreshes only when the mode actually changes.
     */
    public final void setModifyMode(int modifyType) {
        if (modifyAccessMode != modifyType) {
            modifyAccessMode = modifyType;
            refreshState();
        }
    }

    public final void setDeleteMode(int modifyType) {
        if (deleteAccessMode != modifyType) {
            deleteAccessMode = modifyType;
            refreshState();
        }
    }

    /**
     * The cursor must sit on a row with SecurityID, UserGUID, ModifiedDate and, when
     * deletePermanently is false, IsRecycleBin. Level and owner are kept twice: the working copies
     * can change later, and the loaded copies drive checkCanModify.
     */
    public final void readCursorFields(ArbDbCursor cursor) {
        readOnlyByOther = false;

        if (!deletePermanently) {
            isRecycleBin = cursor.getBool("IsRecycleBin");
        }

        securityLevel = cursor.getInt("SecurityID");
        loadedSecurityLevel = cursor.getInt("SecurityID");

        ownerGuid = cursor.getGuid("UserGUID");
        loadedOwnerGuid = cursor.getGuid("UserGUID");

        cursor.getDateTime("ModifiedDate");
        modifiedDate = cursor.getDateTime("ModifiedDate");

        // a highly confidential record of another user is read only
        if (!PosAppHelper.isAdmin && securityLevel == 2) {
            if (!ownerGuid.toUpperCase().equals(AppHelper.userGuid.toUpperCase())) {
                readOnlyByOther = true;
            }
        }

        // The icon is set on the UI thread because this can run on a load thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    setSecurityIcon(securityLevel);
                } catch (Exception ex) {
                    ArbGlobal.addError("DB189", ex);
                }
            }
        });
    }

    /**
     * A usable GUID extra wins and loads that record in the background; otherwise a non-empty Name
     * extra pre-fills the name of a new record. Either case arms closeWhenDone from
     * closeAfterExtras. Failures are ignored.
     */
    public void loadFromIntentExtras() {
        try {
            if (getIntent().getExtras() != null) {
                String recordGuid = getIntent().getExtras().getString("GUID");
                if (recordGuid != null) {
                    if (!recordGuid.equals("") && !recordGuid.equals(EMPTY_GUID)) {
                        ArbGlobal.addMes("loadExtras guid:" + recordGuid);
                        loadRecordAsync(recordGuid);
                        // Set after loadRecordAsync, which clears closeWhenDone; the reverse order
                        // would lose the flag.
                        closeWhenDone = closeAfterExtras;
                        return;
                    }
                }
                if (nameEdit != null) {
                    String name = getIntent().getExtras().getString("Name");
                    if (name != null) {
                        if (!name.equals("")) {
                            ArbGlobal.addMes("loadExtras name:" + name);
                            setName(name.trim());
                            closeWhenDone = closeAfterExtras;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Runs the query on the calling thread and takes the number and GUID from the first row,
     * skipping any column whose name is empty. An empty result leaves -1 and the sentinel, so
     * loadRecordById then only refreshes. The cursor is closed before loading starts.
     */
    public final void loadFromQuery(String sql) {
        try {
            closeWhenDone = false;
            int id = -1;
            String guid = EMPTY_GUID;
            ArbDbCursor cursor = null;
            try {
                cursor = AppHelper.getDb().rawQuery(sql);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    if (!numberColumn.equals("")) {
                        id = cursor.getInt(numberColumn);
                    }
                    if (!guidColumn.equals("")) {
                        String value = cursor.getGuid(guidColumn);
                        if (!value.equals("")) guid = value;
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
            loadRecordById(id, guid, false);
        } catch (Exception ex) {
            ArbGlobal.addError("DB010", ex);
        }
    }

    /**
     * Shows the progress dialog, then runs loadFromQuery on a new thread and closes the dialog in
     * finally, whether or not the load succeeds.
     */
    public final void loadInBackground(final String sql) {
        showProgressDialog(R.string.meg_get_please_wait);
        new Thread() {
            @Override
            public void run() {
                try {
                    loadFromQuery(sql);
                } catch (Exception ex) {
                    ArbGlobal.addError("DB209", ex);
                } finally {
                    closeDialogWait(null);
                }
            }
        }.start();
    }

    /**
     * Called on the save thread: it needs a database connection and a passing isBeforeTransaction,
     * and on any failure shows a message and closes the progress dialog before returning false.
     */
    public boolean checkBeforeSave(View imageView) {
        try {
            if (!AppHelper.connectDatabase(this)) {
                showMes(R.string.meg_error_connecting_database);
                closeDialogWait(imageView);
                return false;
            }
            if (!isBeforeTransaction()) {
                showMes(R.string.meg_error_saving);
                closeDialogWait(imageView);
                return false;
            }
            return true;
        } catch (Exception ex) {
            ArbGlobal.addError("DB479", ex);
            closeDialogWait(imageView);
        }
        return false;
    }

    /**
     * Repeats the add and modify rules inside the transaction. A block returns false without a
     * message, so the caller shows the generic save error; High rights on another user's record
     * show their own dialog first.
     */
    public final boolean checkAndSave(boolean notUpdate, boolean addNew) throws SQLException {
        if (recordGuid.equals(EMPTY_GUID)) {
            if (getAddAccess() == AccessLevel.Block) {
                return false;
            }
            return saveBaseRecord(notUpdate, addNew);
        } else {
            if (getModifyAccess() == AccessLevel.Block) {
                return false;
            }
            if (getModifyAccess() == AccessLevel.High) {
                if (!ownerGuid.toUpperCase().equals(AppHelper.userGuid.toUpperCase())) {
                    showMesDialog(R.string.mes_you_have_permission_modification);
                    return false;
                }
            }
            return saveRecordDetails(notUpdate, addNew);
        }
    }

    /**
     * checkCanModify runs on the calling thread; the rest runs on a new thread. There
     * checkBeforeSave, then the save inside a transaction, then either quit when closeAfter is set
     * or the after-save hook, or an error dialog on failure. The progress dialog closes before
     * that final step.
     */
    public final void saveInBackground(final boolean notUpdate, final boolean addNew, final View imageView, final boolean closeAfter) {

        if (!checkCanModify()) {
            return;
        }

        showProgressDialogFor(imageView, R.string.save_please_wait, false);
        Thread myThread = new Thread() {
            @Override
            public void run() {
                if (!checkBeforeSave(imageView)) {
                    closeDialogWait(imageView);
                    return;
                }

                // Captured before saving, so the after-save hook and the rollback reset depend on
                // the state before the save.
                boolean wasNew = recordGuid.equals(EMPTY_GUID);
                boolean saved = false;
                String error = "";
                try {
                    try {
                        // Begin, save and success run in this order; a save method that throws
                        // skips the success call and goes to rollback.
                        AppHelper.getDb().transactionBegin();
                        saved = checkAndSave(notUpdate, addNew);
                        AppHelper.getDb().transactionSuccess();
                    } catch (Exception ex1) {
                        saved = false;
                        AppHelper.getDb().transactionRollback();
                        error = ex1.getMessage();
                        ArbGlobal.addError("DB317", ex1, tableName);
                        // Reconnects after a failure before the error is reported.
                        AppHelper.connectDatabase(RecordEditActivity.this);
                        // A failed insert goes back to new-record state, so a retry inserts again.
                        if (wasNew) {
                            resetRecordId();
                        }
                    }
                } finally {
                    closeDialogWait(imageView);
                    if (saved) {
                        if (closeAfter) {
                            quit();
                        } else {
                            afterSave(notUpdate, addNew, wasNew);
                        }
                    } else {
                        showMesDialog(R.string.meg_error_saving, error);
                    }
                }
            }
        };
        myThread.start();
    }

    /**
     * appTypes 2, 3, 5, 6 and 8, and blocked browsing, always count as having no layout. Otherwise
     * only a tablet, or a forced tab layout, with showNavigation on returns false; any other
     * device returns true.
     */
    public final boolean hasNoLayout() {
        int appType = PosAppHelper.appType;
        if (appType == 2 || appType == 5 || appType == 3 || appType == 6 || appType == 8) {
            return true;
        }
        if (browseAccess == AccessLevel.Block) {
            return true;
        }
        if (ArbGlobal.isTab(this) || AppSettings.forceTabLayout) {
            return !AppSettings.showNavigation;
        }
        return true;
    }

    @Override
    public void startSetting() {

        // Layout colour and language, and change tracking, are set before any view is bound.
        setLayoutColorAndLang();
        setTrackChanges(this);

        try {
            ImageView menuImage = ((ImageView) findViewById(R.id.imageMenu));
            menuImage.setOnClickListener(new BaseActivity.CloseClickListener());
            menuImage.setOnLongClickListener(new MenuLongClickListener());

            if (this.showButtons) {
                gridImage = ((ImageView) findViewById(R.id.imageGrid));
                // Toolbar tags steer ToolbarClickListener: 1 add, 2 grid search, 3 last, 4 next, 5
                // prior, 6 first, 7 delete, 8 modify, 9 new and 10 security.
                gridImage.setTag(2);
                gridImage.setOnClickListener(new ToolbarClickListener());
                addImage = ((ImageView) findViewById(R.id.imageAdd));
                addImage.setTag(1);
                addImage.setOnClickListener(new ToolbarClickListener());
                deleteImage = ((ImageView) findViewById(R.id.imageDelete));
                deleteImage.setTag(7);
                deleteImage.setOnClickListener(new ToolbarClickListener());
                newImage = ((ImageView) findViewById(R.id.imageNew));
                newImage.setTag(9);
                newImage.setOnClickListener(new ToolbarClickListener());
                modifiedImage = ((ImageView) findViewById(R.id.imageModified));
                modifiedImage.setTag(8);
                modifiedImage.setOnClickListener(new ToolbarClickListener());

                codeEdit = ((ArbDBEditText) findViewById(R.id.editCode));
                nameEdit = ((ArbDBEditText) findViewById(R.id.editName));
                latinNameEdit = ((ArbDBEditText) findViewById(R.id.editLatinName));
                notesEdit = ((ArbDBEditText) findViewById(R.id.editNotes));
                orderEdit = ((ArbDBEditText) findViewById(R.id.editOrder));
                fieldEdit = ((ArbDBEditText) findViewById(R.id.editField));
                isViewCheck = ((CheckBox) findViewById(R.id.checkIsView));

                // favorites
                favoritesImage = ((ImageView) findViewById(R.id.imageFavorites));
                favoritesImage.setOnClickListener(new BaseActivity.FavoriteClickListener());
                favoritesImage.setOnLongClickListener(new BaseActivity.FavoriteLongClickListener());

                int appType = PosAppHelper.appType;
                // Favorites are shown for appTypes 1, 11, 12 and 15; the security row below stays
                // visible for the same set.
                if (appType == 1 || appType == 12 || appType == 15 || appType == 11) {
                    findViewById(R.id.layoutFavorites).setVisibility(View.VISIBLE);
                }

                lastImage = ((ImageView) findViewById(R.id.imageLast));
                lastImage.setTag(3);
                lastImage.setOnClickListener(new ToolbarClickListener());
                nextImage = ((ImageView) findViewById(R.id.imageNext));
                nextImage.setTag(4);
                nextImage.setOnClickListener(new ToolbarClickListener());
                totalEdit = ((ArbDBEditTotal) findViewById(R.id.editNumber));
                if (AppHelper.isTrialMode) {
                    totalEdit.setBackgroundColor(-23296);
                }
                priorImage = ((ImageView) findViewById(R.id.imagePrior));
                priorImage.setTag(5);
                priorImage.setOnClickListener(new ToolbarClickListener());
                firstImage = ((ImageView) findViewById(R.id.imageFirst));
                firstImage.setTag(6);
                firstImage.setOnClickListener(new ToolbarClickListener());
                securityImage = ((ImageView) findViewById(R.id.imageSecurity));
                securityImage.setTag(10);
                securityImage.setOnClickListener(new ToolbarClickListener());

                // Right-to-left layouts use mirrored arrow images.
                if (isUseRightAutoLang) {
                    lastImage.setImageResource(R.drawable.arb_db_arrow_last_r);
                    nextImage.setImageResource(R.drawable.arb_db_arrow_next_r);
                    priorImage.setImageResource(R.drawable.arb_db_arrow_prior_r);
                    firstImage.setImageResource(R.drawable.arb_db_arrow_first_r);
                }

                int appType2 = PosAppHelper.appType;
                if (appType2 != 1 && appType2 != 12 && appType2 != 15 && appType2 != 11) {
                    findViewById(R.id.layoutSecurity).setVisibility(View.GONE);
                }
                if (hasImage) {
                    imageCard = ((ImageView) findViewById(R.id.imageCard));
                    // Tag 0 on the card and tag 1 on the delete button tell CardImageClickListener
                    // which was tapped.
                    imageCard.setTag(0);
                    ImageView buttonDeleteImage = ((ImageView) findViewById(R.id.imageDeleteImage));
                    buttonDeleteImage.setTag(1);
                    loadCardImage(EMPTY_GUID);
                    ((TextView) findViewById(R.id.textCardImage)).setText("400*400");

                    // Editing is hidden when image edits are not allowed and the connection is
                    // neither SQLite2 nor MySQL; in that case neither listener is attached.
                    if (!AppSettings.allowImageEdit && AppHelper.connection.type != ArbSQLClass.TypeSQL.SQLite2 && AppHelper.connection.type != ArbSQLClass.TypeSQL.MySQL) {
                        ((View) buttonDeleteImage.getParent()).setVisibility(View.GONE);
                    } else {
                        imageCard.setOnClickListener(new CardImageClickListener());
                        imageCard.setOnLongClickListener(new CameraLongClickListener());
                        buttonDeleteImage.setOnClickListener(new CardImageClickListener());
                    }
                }

                if (hasColor) {
                    findViewById(R.id.layoutColor).setVisibility(View.VISIBLE);
                    colorButton = ((Button) findViewById(R.id.buttontColor));
                    colorButton.setOnClickListener(new ColorClickListener());
                    setColor(Color.WHITE);
                }

                // In POS mode, Add and Modify are hidden except for Printers and Customers; the
                // access rule in applyAccessRights also spares the Pos table.
                if (AppHelper.isPosMode() && !tableName.equals("Printers") && !tableName.equals("Customers")) {
                    findViewById(R.id.layoutAdd).setVisibility(View.GONE);
                    findViewById(R.id.layoutModified).setVisibility(View.GONE);
                }
                if (tableName.equals("Printers") || tableName.equals("Customers")) {
                    int appType3 = PosAppHelper.appType;
                    if (appType3 == 2 || appType3 == 3) {
                        findViewById(R.id.layoutGrid).setVisibility(View.GONE);
                        findViewById(R.id.layoutNew).setVisibility(View.GONE);
                        findViewById(R.id.layoutArrowMain).setVisibility(View.GONE);
                    }
                }

                // These use the access fields as applyAccessRights left them, not the mode
                // overrides.
                if (!showNewButton) findViewById(R.id.layoutNew).setVisibility(View.GONE);
                if (addAccess == AccessLevel.Block) findViewById(R.id.layoutAdd).setVisibility(View.GONE);
                if (modifyAccess == AccessLevel.Block) findViewById(R.id.layoutModified).setVisibility(View.GONE);

                // When New, Add and Modify are all unavailable, they become invisible, which keeps
                // their space in the row, unlike GONE above.
                if (!showNewButton && addAccess == AccessLevel.Block && modifyAccess == AccessLevel.Block) {
                    findViewById(R.id.layoutNew).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layoutAdd).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layoutModified).setVisibility(View.INVISIBLE);
                }

                if (deleteAccess == AccessLevel.Block) findViewById(R.id.layoutDelete).setVisibility(View.GONE);

            }

            setHidePortrait(R.id.layoutArrowMain);

        } catch (Exception ex) {
            ArbGlobal.addError("DB001", ex);
        }

        try {
            if (!AppSettings.showLatinName) {
                if (showLatinName) {
                    findViewById(R.id.layoutLatinName).setVisibility(View.GONE);
                }
            }
            if (!AppSettings.showCode) {
                if (showCode) {
                    findViewById(R.id.layoutCode).setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addMes("Not ShowLatinName" + ex.getMessage());
        }

        // The form is reset to a new record before the intent extras are applied, so an extra GUID
        // or Name is not wiped by the reset.
        resetForm();
        updateForm();
        reloadTitle();
        try {
            gravityTextView(R.id.layoutCards);
            if (hasImage) {
                ((TextView) findViewById(R.id.textCardImage)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("DB323", ex);
        }

        loadFromIntentExtras();
    }

    /**
     * Same permission gate as saving, then SaveTask adds the record behind a progress dialog.
     */
    public void startAddRecord() {
        if (!checkCanModify()) {
            return;
        }
        showProgressDialogFor(null, R.string.meg_add_please_wait, false);
        new SaveTask(RecordEditActivity.this).start();
    }

    /**
     * A result is used only with RESULT_OK. The picture becomes the pending cardBitmap, is shown
     * with the delete button, and marks the form changed; it is written only when saveCardImage
     * runs. A cancelled or unreadable pick only logs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5: picked from storage, 13: taken with the camera
        if (requestCode == 5 || requestCode == 13) {
            Bitmap bm = null;
            try {
                if (requestCode == 5 && resultCode == RESULT_OK) {
                    try {
                        imageDeleted = false;
                        bm = ArbImage.getBitmapSdcard(this, data);
                    } catch (Exception ex) {
                        ArbGlobal.addError("DB381", ex);
                    }
                }
                if (requestCode == 13 && resultCode == RESULT_OK) {
                    try {
                        bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                    } catch (Exception ex) {
                        ArbGlobal.addError("DB382", ex);
                    }
                }

                if (bm != null) {
                    imageDeleted = false;
                    cardBitmap = bm;
                    imageCard.setImageBitmap(bm);
                    findViewById(R.id.linearDeleteImage).setVisibility(View.VISIBLE);
                    setChanged(true);
                } else {
                    ArbGlobal.addMes("bmpCard: Null");
                }

            } catch (Exception ex) {
                ArbGlobal.addError("DB018", ex);
            }
        }
    }

    /**
     * Asks for camera permission, creates a media entry for the photo and passes its URI as the
     * capture output; onActivityResult reads the photo back for request 13. Returns true so the
     * long press does not also count as a click.
     */
    public final class CameraLongClickListener implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View view) {
            try {

                AppHelper.activity.permissionCAMERA();

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "New Picture");
                values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, 13);
            } catch (Exception ex) {
                ArbGlobal.addError("DB380", ex);
            }
            return true;
        }
    }

    /**
     * Ignored when both add and modify are blocked; the picker starts at currentColor, and a
     * choice marks the form changed and applies the colour.
     */
    public final class ColorClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                if (getAddAccess() == AccessLevel.Block && getModifyAccess() == AccessLevel.Block) return;
                ArbColorPickerDialog dlg = new ArbColorPickerDialog(RecordEditActivity.this, currentColor, new ArbColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void colorSelected(Integer color) {
                        setChanged(true);
                        setColor(color);
                    }
                });
                dlg.setTitle(getLang(R.string.pick_color));
                dlg.show();
            } catch (Exception ex) {
                ArbGlobal.addError("DB037", ex);
            }
        }
    }

    /**
     * Ignored when both add and modify are blocked. The delete button (tag 1) shows the
     * placeholder and marks the image deleted. The card (tag 0) opens the stored image in a
     * viewer, or opens the picker when nothing is stored, the record is new, or the image was just
     * removed.
     */
    public final class CardImageClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                if (getAddAccess() == AccessLevel.Block && getModifyAccess() == AccessLevel.Block) return;

                int tag = (Integer) v.getTag();
                if (tag != 0) {
                    if (tag == 1) {
                        loadCardImage(EMPTY_GUID);
                        // Set after loadCardImage, which clears imageDeleted.
                        imageDeleted = true;
                    }
                    return;
                }
            } catch (Exception ex) {
                ArbGlobal.addError("DB120", ex);
                return;
            }
            try {
                Bitmap bitmap = null;
                // Nothing is stored yet for a new record.
                if (!EMPTY_GUID.equals(recordGuid) && !imageDeleted) {
                    bitmap = DbImages.loadImageOrAsset(recordGuid, true);
                }
                if (bitmap != null) {
                    new ArbDialogImage().Execute(RecordEditActivity.this, bitmap);
                } else {
                    AppHelper.openImagePicker(RecordEditActivity.this, 5);
                }
            } catch (Exception ex) {
                ArbGlobal.addError("DB028", ex);
            }
        }
    }

    /**
     * Runs the action for the tapped button's tag; the grid search opens only when browsing is not
     * blocked, and exceptions are logged.
     */
    public final class ToolbarClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {

                int tag = (Integer) v.getTag();
                if (tag == 1) {
                    startAddRecord();
                } else if (tag == 2) {
                    if (browseAccess != AccessLevel.Block) {
                        showSearchDialog();
                    }
                } else if (tag == 6) {
                    loadFirstRecord(true);
                } else if (tag == 5) {
                    loadPriorRecord();
                } else if (tag == 4) {
                    loadNextRecord(true);
                } else if (tag == 3) {
                    loadLastRecord();
                } else if (tag == 9) {
                    onNewClick();
                } else if (tag == 8) {
                    onModifyClick();
                } else if (tag == 7) {
                    confirmDelete();
                } else if (tag == 10) {
                    clickSecurity(v);
                }

            } catch (Exception ex) {
                ArbGlobal.addError("DB377", ex);
            }
        }
    }

    /**
     * A long press on the menu icon opens the database action menu; returns true to consume the
     * press.
     */
    public final class MenuLongClickListener implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View view) {
            try {
                new ActionMenu(1).runOnDatabase(RecordEditActivity.this, view);
            } catch (Exception ex) {
                ArbGlobal.addError("DB376", ex);
            }
            return true;
        }
    }
}
