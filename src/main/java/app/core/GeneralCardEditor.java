/*
 * Edits a generic card record and writes it with SQL built piece by piece: saveBaseRecord inserts
 * a new row under a fresh GUID, saveRecordDetails updates the row of recordGuid, and
 * loadRecordByGuid reads one row back and fills the views on the UI thread. Every query lists
 * columns in one fixed order: the base columns, then Ord, Color, extraField and the extraFields
 * names, each optional part guarded by its flag. Placeholders and bound values follow that same
 * order, so the flags must not change between building a query and binding it. Subclasses set the
 * flags in onPrepare and bind or read their own columns through the hook methods, which pass along
 * the index of the last bound parameter.
 */
package app.core;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import acc.db.arbdatabase.RecordEditActivity;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import java.sql.SQLException;

public class GeneralCardEditor extends RecordEditActivity{

    /**
     * When true, Ord is read, inserted and updated from orderEdit, and the order layout stays
     * visible.
     */
    public boolean hasOrder = false;
    public boolean  copyNameToLatin = false; // false = نسخ الاسم تلقائيًا إلى الاسم اللاتيني عندما يكون فارغًا
    /**
     * On a duplicate code, true lets isBeforeTransaction put a generated code in the field and ask
     * for a second save, instead of only refusing.
     */
    public boolean allowCodeUpdate = false;
    /**
     * Column name tied to fieldEdit; an empty string leaves it out of every query and hides its
     * layout. The text is put into the SQL as it stands.
     */
    public String extraField = "";
    /**
     * Further column names added through addExtraField; null means there are none.
     */
    public ExtraField[] extraFields;
    /**
     * Name and Latin name as last loaded; saveRecordDetails compares them with the edited values
     * to tell whether the Latin name was only a copy of the name.
     */
    public String savedName = "";
    public String savedLatinName = "";
    /**
     * The setting is read once, when the editor object is built, so later changes to it do not
     * reach an open editor.
     */
    public boolean skipNameCheck = SettingsStore.isAllowNamesRepeat;

    /**
     * Inserts a new row and always returns true unless an exception is thrown. The fresh GUID is
     * kept in emptyGuid so that onSaveSucceeded can reload the row. For example, if nextNumber
     * returns 7, the row gets Number 8.
     */
    @Override
    public boolean saveBaseRecord(boolean completeConfirm, boolean completePrint) throws SQLException {
        super.saveBaseRecord(completeConfirm ,completePrint);
        int maxNum = AppContext.nextNumber(tableName,numberColumn) + 1 ;

        emptyGuid = ArbSQLGlobal.newGuid();
        addSelectedId(emptyGuid);
        String code = codeEdit != null ? codeEdit.getText().toString().trim() : "";
        String name = nameEdit.getText().toString().trim();
        String latinName = latinNameEdit.getText().toString().trim();
        // With copyNameToLatin false, a blank Latin name is stored as the name, so name "Tea" with
        // a blank Latin name writes "Tea" to both columns.
        if (!copyNameToLatin && latinName.equals(""))
            latinName = name;

        String notes = notesEdit.getText().toString();

        boolean isView = isViewCheck.isChecked();

        // The ten base columns match the ten base placeholders below; any optional column must be
        // added to both lists under the same condition.
        StringBuilder stringBuilder = new StringBuilder()
                .append(" insert")
                .append(" into ")
                .append(tableName)
                .append("  (Number, GUID, Code, Name, LatinName, Notes, IsView, SecurityID, ModifiedDate, UserGUID ");
        if(hasOrder)
            stringBuilder.append(", Ord ");
        if(hasColor)
            stringBuilder.append(", Color ");
        if(!extraField.equals(""))
            stringBuilder.append(", ").append(extraField);
        stringBuilder.append(extraColumnNames())
                .append(" )values( ")
                .append(" ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ");
        if(hasOrder)
            stringBuilder.append(", ? ");
        if(hasColor)
            stringBuilder.append(", ? ");

        if(!extraField.equals(""))
            stringBuilder.append(", ? ");
        stringBuilder.append(extraPlaceholders())
                .append(" ) ");
        ArbDbStatement statement = AppContext.getDatabase().compileStatement(stringBuilder.toString());
        // Parameters are 1-based and index ends one past the last bound one. With hasOrder and
        // hasColor true and no extra field, it ends at 13.
        int index = 1;
        statement.bindInt(index++,maxNum);
        statement.bindGuid(index++,emptyGuid);
        statement.bindStr(index++,code);
        statement.bindStr(index++,name);
        statement.bindStr(index++,latinName);
        statement.bindStr(index++,notes);
        statement.bindBool(index++,isView);
        statement.bindInt(index++,securityLevel);
        statement.bindDateTime(index++,AppContext.getDateTimeNow());
        statement.bindGuid(index++,AppContext.userGuid);
        if(hasOrder) {
            statement.bindInt(index++,ArbConvert.StrToInt(orderEdit.getText().toString()));
        }
        if(hasColor)
            statement.bindInt(index++,currentColor);
        if(!extraField.equals("")) {
            statement.bindStr(index++,getExtraValue());
        }
        // subclasses receive the index of the last bound parameter
        bindExtraValues(statement,bindOptionalColumns(statement,index - 1));
        // Placeholders for extraFields are always added, so their values must be bound by a
        // subclass in bindExtraValues; the default binds nothing.
        statement.executeInsert();
        // The image is saved under the new GUID only after the row exists.
        if(hasImage)
            saveCardImage(emptyGuid);
        onSaved(emptyGuid);
        AppContext.showToast(R.string.meg_added_successfully);
        return true;
    }

    /**
     * On the UI thread: completeConfirm with isNewAfterAdd clears the form for another entry, and
     * completePrint without isNewAfterAdd reloads the saved row through emptyGuid. Any other
     * combination leaves the form as it is.
     */
    @Override
    public final void onSaveSucceeded(final boolean completeConfirm, final boolean completePrint){
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try{
                    if(completeConfirm && SettingsStore.isNewAfterAdd) {
                        clearFields(true);
                        resetChangedAfterDelay();
                    } else if(completePrint && !SettingsStore.isNewAfterAdd){
                        loadRecordByGuid(emptyGuid);
                        refreshButtons();
                        resetChangedAfterDelay();
                    }
                } catch (Exception e) {
                    ArbGlobal.addError("DB126",e);
                }
            }
        });
    }

    /**
     * Clears the form only when save is true and clearAfterSaveFailed is set; the changed state is
     * reset either way, on the UI thread.
     */
    @Override
    public void onSaveFailed(final boolean save, final boolean stay)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public final void run() {
                try {
                    if(save && AppSettings.clearAfterSaveFailed)
                        clearFields(true);
                    resetChangedAfterDelay();
                } catch (Exception e){
                    ArbGlobal.addError("DB126",e);
                }
            }
        });
    }

    /**
     * Receives the index of the last bound parameter, binds any further values after it, and must
     * return the new last index; the default binds nothing and returns index unchanged.
     */
    public int bindOptionalColumns(ArbDbStatement statement, int index) { return index; };

    /**
     * One extra column name; its text goes straight into the SQL column lists.
     */
    public final class ExtraField{
        public String text = "";
    }

    /**
     * Grows extraFields by one and puts _text in the new last slot, copying the earlier names into
     * new ExtraField objects. For example, with two names already held the array becomes length 3
     * and slot 2 gets _text.
     */
    public final void addExtraField(String _text,int _value)
    {
        try {
            if (extraFields == null) {
                extraFields = new ExtraField[1];
            } else {
                int count = extraFields.length;
                ExtraField[] temp = new ExtraField[count];
                for (int i = 0; i < count; i++) {
                    temp[i] = new ExtraField();
                    temp[i].text = extraFields[i].text;
                }
                extraFields = new ExtraField[count + 1];
                for (int i = 0; i < count; i++) {
                    extraFields[i] = new ExtraField();
                    extraFields[i].text = temp[i].text;
                }
            }
            // After the first call the array has one slot, so index is 0.
            int index = extraFields.length - 1;
            extraFields[index] = new ExtraField();
            extraFields[index].text = _text;
        } catch (Exception e){
            ArbGlobal.addError("DB157",e);
        }
    }

    @Override
    public void clearFields(boolean focus)
    {
        super.clearFields(focus);
        resetChangedAfterDelay();
    }

    /**
     * Insert-only hook: indexStart is the last bound parameter, so the first extraFields value
     * belongs at indexStart + 1.
     */
    public void bindExtraValues(ArbDbStatement statement, int indexStart)
    {
    }

    /**
     * One ", ? " per extraFields entry, in the same order as extraColumnNames; two entries give ",
     * ? , ? ", and none give an empty string.
     */
    public final String extraPlaceholders()
    {
        String value = "";
        try{
            if(extraFields != null)
                for (int i = 0; i < extraFields.length; i++)
                    value += ", ? ";
        } catch (Exception e){
            ArbGlobal.addError("DB125",e);
        }
        return value;
    }

    /**
     * Comma-prefixed insert column list, so entries A and B give ", A, B".
     */
    public final String extraColumnNames()
    {
        String value = "";
        try{
            if(extraFields != null)
                for (int i = 0; i < extraFields.length; i++)
                    value += ", " + extraFields[i].text;
        } catch (Exception e){
            ArbGlobal.addError("DB124",e);
            value = "";
        }
        return value;
    }

    /**
     * Update-only counterpart of bindExtraValues: it must return the last index it bound, because
     * the GUID of the where clause is bound at the next index.
     */
    public int bindUpdateExtra(ArbDbStatement statement, int index) {
        return index;
    }

    /**
     * Builds the update assignments in extraFields order, so A and B give ", A = ? , B = ? ".
     */
    public String extraColumnAssignments()
    {
        String value = "";
        try{
            if(extraFields != null)
                for(int i = 0; i < extraFields.length; i++) {
                    value += ", " + extraFields[i].text + " = ? ";
                }
        } catch (Exception e){
            ArbGlobal.addError("DB126",e);
            value = "";
        }
        return value;
    }

    /**
     * Called on the UI thread while the loaded cursor is still open, after the base fields are
     * shown and before the image loads.
     */
    public void readExtraColumns(ArbDbCursor cursor){};

    /**
     * Same list as extraColumnNames; loadRecordByGuid appends it to its select.
     */
    public final String extraColumnsSelect()
    {
        String value = "";
        try{
            if (extraFields != null)
                for(int i = 0; i < extraFields.length; i++)
                    value += ", " + extraFields[i].text;
        } catch (Exception e){
            ArbGlobal.addError("DB123",e);
            value = "";
        }
        return value;
    }

    /**
     * Inflates the general card layout, runs startSetting, then hides the order, image and
     * extra-field sections whose flags are off. When extraField is set, its label shows the
     * translated column name instead.
     */
    public void initViews()
    {
        try {
            setContentView(R.layout.arb_db_card_general);
            startSetting();
            if (!hasOrder)
                findViewById(R.id.layoutOrder).setVisibility(View.GONE);
            if (!hasImage)
                findViewById(R.id.layoutImage).setVisibility(View.GONE);
            if (extraField.equals(""))
                findViewById(R.id.layoutField).setVisibility(View.GONE);
            else
                ((TextView) findViewById(R.id.textField)).setText(AppContext.translate(extraField));
        } catch (Exception e){
            ArbGlobal.addError("DB121",e);
        }
    }

    /**
     * Called after a successful insert or update, once the image is saved, with the row's GUID.
     */
    public void onSaved(String guid){};
    /**
     * Called before initViews, so any flags set here decide which sections the layout shows.
     */
    public void onPrepare(){};

    public final String getExtraValue() {
        return  fieldEdit.getText().toString();
    }

    /**
     * Selects the row by GUID with the same optional columns used on insert, then fills the views
     * on the UI thread, where the cursor is also closed once they are filled. When no row matches,
     * recordId becomes -1.
     */
    @Override
    public void loadRecordByGuid(String guid)
    {
        try {
            recordGuid = guid;
            String key = " where GUID = '" + guid + "'";
            String columns = " SELECT Number, GUID, Code, Name, LatinName, Notes, IsView, SecurityID, ModifiedDate, UserGUID ";
            if (hasOrder)
                columns += " , Ord ";
            if (hasColor)
                columns += " , Color ";
            if (!extraField.equals(""))
                columns += " , " + extraField ;
            columns += extraColumnsSelect();
            String queryStr = columns + " from " + tableName + key;
            final ArbDbCursor record = AppContext.getDatabase().rawQuery(queryStr);
            record.moveToFirst();
            if (!record.isAfterLast()) {
                readCursorFields(record);
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            recordId = record.getInt("Number");
                            showTotal(recordId, false);
                            if(codeEdit != null)
                                codeEdit.setText(record.getStr("Code"));
                            nameEdit.setValue(record.getStr("Name"),readOnlyByOther);
                            // A Latin name equal to the name is shown blank, matching the save
                            // rule that stores the name for a blank Latin name.
                            if (!record.getStr("Name").equals(record.getStr("LatinName")))
                                latinNameEdit.setValue(record.getStr("LatinName"),readOnlyByOther);
                            else
                                latinNameEdit.setText("");
                            notesEdit.setValue(record.getStr("Notes"),readOnlyByOther);
                            savedName = record.getStr("Name");
                            savedLatinName = record.getStr("LatinName");
                            isViewCheck.setChecked(record.getBool("IsView"));
                            if(hasOrder) {
                                orderEdit.setInt(record.getInt("Ord"));
                            }
                            if(hasColor)
                                setColor(record.getColor("Color"));
                            if(!extraField.equals("")) {
                                String value = "";
                                // If the extra column cannot be read, the error is logged and the
                                // field is shown empty.
                                try {
                                    value = record.getStr(extraField);
                                } catch (Exception e1) {
                                    ArbGlobal.addError("DB048", e1);
                                }
                                fieldEdit.setText(value);
                            }
                            readExtraColumns(record);
                            if (hasImage)
                                loadCardImage(guid);
                            resetChangedAfterDelay();
                        } catch (Exception e) {
                            ArbGlobal.addError("DB189", e);
                        } finally {
                            // The cursor is closed here, not on the calling thread, because this
                            // Runnable is still reading from it.
                            if (record != null)
                                record.close();
                        }
                    }
                });
            } else {
                record.close();
                recordId = -1;
                resetChangedAfterDelay();
            }
        } catch (Exception e) {
            ArbGlobal.addError("DB049",e);
        }
    }

    @Override
    public final void onAfterTransactionSave()
    {
        super.onAfterTransactionSave();
    }

    /**
     * Refuses with a toast when the code field exists and is blank, or when the name is blank;
     * only after that does the base check run. Any exception gives false.
     */
    @Override
    public boolean checkCanModify()
    {
        boolean value = false;
        try {
            String code = codeEdit != null ? codeEdit.getStr().trim() : "";
            String name = nameEdit.getText().toString().trim();
            if (codeEdit != null && code.equals("")) {
                AppContext.showToast(R.string.meg_check_code);
                return value;
            } else if (name.equals("")) {
                AppContext.showToast(R.string.meg_check_name);
                return value;
            }
            value = super.checkCanModify();
        } catch (Exception e) {
            ArbGlobal.addError("DB125",e);
        }
        return value;
    }

    /**
     * Returns false on a duplicate code or name. With allowCodeUpdate, a duplicate code is
     * replaced by a generated one only if that one is unique, and the user is asked to save again,
     * so this save still stops here.
     */
    @Override
    public boolean isBeforeTransaction() throws SQLException
    {
        ArbGlobal.addMes("isBeforeTransactionSave:General00");
        String code = codeEdit != null ? codeEdit.getStr().trim() : "";
        String name = nameEdit.getStr().trim();
        // The name is checked only once the code has passed, and it is skipped when skipNameCheck
        // is set. skipNameCheck takes SettingsStore.isAllowNamesRepeat when the editor is created.
        if (codeEdit != null && !AppContext.isCodeUnique(tableName,code,recordGuid,numberColumn)) {
            ArbGlobal.addMes("isBeforeTransactionSave:General01");
            if(allowCodeUpdate) {
                ArbGlobal.addMes("isBeforeTransactionSave:General02");
                final String generatedCode = AppContext.generateCode(tableName, codeColumn, numberColumn);
                if (!AppContext.isCodeUnique(tableName, generatedCode, recordGuid, numberColumn)) {
                    showMes(R.string.repeater_code);
                    ArbGlobal.addMes("repeater_code:00");
                    return false;
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                codeEdit.setStr(generatedCode);
                                showMesDialog(R.string.mes_card_code_has_updated_save_again);
                            } catch (Exception e) {
                                ArbGlobal.addError("DB126",e);
                            }
                        }
                    });
                    return false;
                }
            } else {
                ArbGlobal.addMes("isBeforeTransactionSave:General03");
                showMes(R.string.repeater_code);
                ArbGlobal.addMes("repeater_code:01");
                return false;
            }
        } else if(!skipNameCheck && !AppContext.isNameUnique(tableName,name,recordGuid,numberColumn)) {
            showMes(R.string.repeater_name);
            return false;
        }
        return super.isBeforeTransaction();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try {
            onPrepare();
            initViews();
        } catch (Exception e){
            ArbGlobal.addError("DB122",e);
        }
    }

    @Override
    public void startSetting()
    {
        super.startSetting();
    }

    /**
     * Updates the row of recordGuid after checking code and name uniqueness again. On a duplicate
     * it shows a toast and returns false without writing anything.
     */
    @Override
    public boolean saveRecordDetails(boolean completeConfirm, boolean completePrint) throws SQLException
    {
        super.saveRecordDetails(completeConfirm,completePrint);
        String code = codeEdit != null ? codeEdit.getText().toString().trim() : "";
        String name = nameEdit.getText().toString().trim();
        String latinName = latinNameEdit.getText().toString().trim();
        if (!copyNameToLatin && latinName.equals(""))
            latinName = name;
        // With keepLatinName off, a Latin name that was only a copy of the name follows a rename.
        // Saved "Tea"/"Tea", with the name edited to "Green tea" and the Latin name left as "Tea",
        // stores "Green tea" in both columns.
        if(!AppSettings.keepLatinName && savedName.equals(savedLatinName) && !savedName.equals(name) && savedLatinName.equals(latinName))
            latinName = name;
        String notes = notesEdit.getText().toString();
        boolean isView = isViewCheck.isChecked();
        int meg = 0;
        if (codeEdit != null && !AppContext.isCodeUnique(tableName,code,recordGuid,numberColumn))
            meg = R.string.repeater_code;
        else if(!skipNameCheck && !AppContext.isNameUnique(tableName,name,recordGuid,numberColumn))
            meg = R.string.repeater_name;
        else{
            // emptyGuid takes recordGuid so that onSaveSucceeded reloads this row after a print
            // save.
            emptyGuid = recordGuid;
            String queryStr = " update " + tableName + " set " + " Code = ?, Name = ?, LatinName = ?, Notes = ?, IsView = ?, SecurityID = ?, ModifiedDate = ?, UserGUID = ? ";
            if (hasOrder)
                queryStr += " , Ord = ? ";
            if (hasColor)
                queryStr += " , Color = ? ";
            if (!extraField.equals(""))
                queryStr += " , " + extraField + " = ? ";
            queryStr += extraColumnAssignments();
            queryStr += " where GUID = ?";
            addSelectedId(recordGuid);
            ArbDbStatement statement = AppContext.getDatabase().compileStatement(queryStr);
            // Eight base parameters; with hasOrder and hasColor, i ends at 11.
            int i = 1;
            statement.bindStr(i++, code);
            statement.bindStr(i++, name);
            statement.bindStr(i++, latinName);
            statement.bindStr(i++, notes);
            statement.bindBool(i++, isView);
            statement.bindInt(i++, securityLevel);
            statement.bindDateTime(i++, AppContext.getDateTimeNow());
            statement.bindGuid(i++, AppContext.userGuid);
            if (hasOrder) {
                statement.bindInt(i++, ArbConvert.StrToInt(orderEdit.getText().toString()));
            }
            if (hasColor) {
                statement.bindColor(i++, currentColor);
            }
            if (!extraField.equals(""))
                statement.bindStr(i++, getExtraValue());
            // subclasses receive and return the index of the last bound parameter
            i = bindOptionalColumns(statement,i - 1);
            i = bindUpdateExtra(statement, i);
            // The where GUID takes the index after the last one bound: with only the base columns,
            // Ord and Color bound, the hooks return 10 and the GUID goes at 11.
            statement.bindGuid(i + 1,recordGuid);
            statement.executeUpdate();
            if(hasImage)
                saveCardImage(recordGuid);
            onSaved(recordGuid);
            AppContext.showToast(R.string.meg_update_successfully);
            return true;
        }
        AppContext.showToast(meg);
        return false;
    }

}
