/*
 * A text field bound to one table that maps typed text, or a GUID, to a single row and keeps that
 * row in currentItem. resolveText tries three queries in turn: code and the extra search fields,
 * then exact name, then name LIKE. loadByGuid looks up by GUID. Both build their column list with
 * getField and report changes through notifyRecordChanged, which drops repeats of lastGuid. The
 * button opens a search dialog whose list, built by runSearch and buildWhere, writes the picked
 * row back into currentItem. attach must run first, because it sets sqlDb and activity, which most
 * methods use. Subclasses fill in hooks such as query, getWhereSearch and the card and report
 * classes.
 */
package acc.db.arbdatabase;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;
import app.core.ArabicAlignDialog;
import app.core.ClearableEditText;
import app.core.CloseAllTask;
import app.core.FocusSaveListener;
import app.core.GuidItem;
import app.core.ReportMenu;
import app.core.SearchListAdapter;
import app.core.SettingsStore;
import app.pos.PosAppHelper;

import java.sql.SQLException;
import java.util.Random;

public class SearchEditText extends ArbDBEditText {
    /**
     * GUID and name handed to the card screen. They are set by showCard and AddClickListener and
     * read by openCurrentRecord.
     */
    public String targetGuid;
    public String targetName;
    /**
     * Called only through notifyRecordChanged, always on the UI thread.
     */
    public OnGuidSetListener onSetGuidListener;
    /**
     * Shared by every instance. runMySQLQuery adds one per query, and nothing in this class resets
     * it.
     */
    public static int queryCount = 0;
    /**
     * The row the field resolves to. A match fills this object in place; a miss replaces it with a
     * fresh GuidItem.
     */
    public GuidItem currentItem;
    /**
     * While false, notifyRecordChanged skips the next listener call and turns this back on;
     * setGUIDNotEvent relies on that.
     */
    public boolean eventAfterChange = true;
    public TextView labelView = null;
    /**
     * Set by attach when a card or report class exists; it makes the dialog show its add button.
     */
    public boolean addVisible = false;
    /**
     * With this on, the first dialog counts the table rows once. If the count is at most
     * SettingsStore.blockSize16, the field switches to card search.
     */
    public boolean autoCheckRows = false;
    /**
     * Cleared after the first count, so the row count runs at most once per field.
     */
    public boolean needRowCount = true;
    /**
     * Card search hides the dialog's search box and ignores the text passed to showSearchDialog.
     */
    public boolean useCardSearch = false;
    /**
     * Controls the shown text. With it on, a row with code 12 and name Tea shows as "12-Tea"; with
     * it off, only "Tea".
     */
    public boolean showCode = true;
    public boolean showBarcode = false;
    public ArbDbSQL sqlDb = null;
    public boolean defaultImage = true;
    /**
     * GUID last passed to notifyRecordChanged. A notify with the same GUID is dropped.
     */
    public String lastGuid = "";
    public BaseActivity activity;
    /**
     * Column expressions for extra values. A non-empty one is selected under the alias Hold1 to
     * Hold6 and copied into currentItem.
     */
    public String hold1 = "";
    public String hold2 = "";
    public String hold3 = "";
    public String hold4 = "";
    public String hold5 = "";
    public String hold6 = "";
    /**
     * Must be set, together with sqlDb, before any lookup runs. An empty name makes both lookups
     * clear the field.
     */
    public String tableName = "";
    /**
     * Column expressions for the SELECT list. getField leaves out any that is empty and aliases
     * the rest to fixed names.
     */
    public String numberField = "Number";
    public String guidField = "GUID";
    public String codeField = "Code";
    public String nameField = "Name";
    /**
     * Also matched by equality in resolveText and buildWhere, and it shows the dialog's notes
     * column.
     */
    public String notesField = "";
    public String orderField = "";
    /**
     * Column used as the Name when nameField holds an empty string; it is also matched by equality
     * in searches.
     */
    public String nameIfEmpty = "";
    /**
     * Extra columns matched by exact equality in resolveText and buildWhere. Each one is skipped
     * when empty.
     */
    public String searchField1 = "";
    public String searchField2 = "";
    public String searchField3 = "";
    public String searchField4 = "";
    public String searchField5 = "";
    /**
     * Extra columns selected as Addition1 to Addition3. Each one also makes its column visible in
     * the search dialog.
     */
    public String addition1 = "";
    public String addition2 = "";
    public String addition3 = "";
    /**
     * Raw SQL condition ANDed onto every lookup and search. It is also passed to the row count in
     * showSearchDialog.
     */
    public String extraWhere = "";
    /**
     * clickButton does nothing until attach has set this.
     */
    public boolean ready = false;
    public boolean redSearch = false;
    /**
     * The search dialog. showSearchDialog refuses to open a second one while this is showing.
     */
    public ArabicAlignDialog dlg;
    /**
     * Set when the user edits text. While it is false, loadByGuid and resolveText skip their
     * queries if the text already agrees with currentItem.
     */
    public boolean textChanged = false;
    /**
     * The search box inside the current dialog. searchFromEditor reads its text.
     */
    public ArbDBEditText etSearch;
    /**
     * Cleared while clickAfterText handles an Enter, so a nested call does not handle it again.
     */
    public boolean enterEnabled = true;

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Created here so the methods can read currentItem fields before attach or any lookup.
        currentItem = new GuidItem();
    }

    public final void attach(BaseActivity activity, ArbDbSQL sqlConnect) {
        try {
            this.sqlDb = sqlConnect;
            this.activity = activity;
            // ready is set before anything below can fail. A later error is logged but the field
            // stays usable.
            ready = true;
            setOnFocusChangeListener(new FocusSaveListener(this));
        } catch (Exception exc) {
            ArbGlobal.addError("DB134", exc);
        }
        try {
            // The label becomes a bold, clickable link only when a subclass returns at least one
            // card or report class.
            if (this.labelView != null && (getCardClass() != null || getReportClass() != null || getReport2Class() != null || getReport3Class() != null)) {
                this.labelView.setTypeface(this.labelView.getTypeface(), Typeface.BOLD);
                this.labelView.setOnClickListener(new ReportClickListener());
                this.addVisible = true;
            }
        } catch (Exception exc) {
            ArbGlobal.addError("DB184", exc);
            // The table name is logged next to the error so the failing field can be found.
            ArbGlobal.addMes(this.tableName);
        }
        refresh();
    }

    /**
     * Loads the icon only while clearIcon is null. This is why setRedSearch clears it first to
     * force the red image.
     */
    @Override
    public final void reloadImage() {
        if (this.clearIcon == null) {
            if (this.redSearch) {
                this.clearIcon = getResources().getDrawable(R.drawable.arb_edit_find_red);
            } else {
                this.clearIcon = getResources().getDrawable(R.drawable.arb_edit_find);
            }
        }
    }

    public final void setRedSearch() {
        this.redSearch = true;
        this.clearIcon = null;
        this.defaultImage = false;
        reloadImage();
    }

    /**
     * getGUID runs resolveText first, so this check can query the database.
     */
    public final boolean isEmptyGuid() {
        return getGUID().equals("00000000-0000-0000-0000-000000000000");
    }

    /**
     * The GUID is compared with lastGuid, and lastGuid is updated even when no listener is set.
     * guidItem is often currentItem itself, which later lookups change in place, so the posted
     * listener sees the fields as they are when it runs.
     */
    public final void notifyRecordChanged(final GuidItem guidItem, final String str) {
        try {
            if (!this.lastGuid.equals(guidItem.guid)) {
                this.lastGuid = guidItem.guid;
                if (this.onSetGuidListener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // While events are off, one change is swallowed and events are switched back on
                            if (!SearchEditText.this.eventAfterChange) {
                                SearchEditText.this.eventAfterChange = true;
                                return;
                            }
                            SearchEditText.this.onSetGuidListener.onGuidSet(guidItem, str);
                        }
                    });
                }
            }
        } catch (Exception exc) {
            ArbGlobal.addError("DB195", exc);
        }
    }

    /**
     * Loads the row with this GUID and shows it as Code-Name. Unless the user edited the text, the
     * query is skipped when currentItem already holds this GUID and the text agrees: empty text
     * for the empty GUID, non-empty text otherwise.
     */
    public final void loadByGuid(String guid) {
        String text = getText().toString().trim();
        if (!this.textChanged) {
            if (this.currentItem.guid.equals(AppHelper.EMPTY_GUID) && this.currentItem.guid.equals(guid) && text.equals("")) {
                return;
            }
            if (!this.currentItem.guid.equals(AppHelper.EMPTY_GUID) && this.currentItem.guid.equals(guid) && !text.equals("")) {
                return;
            }
        }
        // A missing connection, table or GUID clears the text and reports a fresh, empty item.
        if (this.sqlDb == null || guid == null || this.tableName.equals("") || guid.equals("") || guid.equals(AppHelper.EMPTY_GUID)) {
            this.currentItem = new GuidItem();
            notifyRecordChanged(this.currentItem, "");
            setTextThread("");
            setTextColorThread(-16777216);
            return;
        }
        String sql = "";
        try {
            ArbDbCursor mySQLQuery = null;
            try {
                String field = getField();
                sql = " SELECT " + field + " from " + this.tableName;
                // Quotes are doubled so the value stays one SQL literal; a'b becomes 'a''b'.
                sql = sql + " where (" + this.guidField + " = '" + guid.replace("'", "''") + "')";
                if (!this.extraWhere.equals("")) {
                    sql = sql + " and " + this.extraWhere;
                }
                mySQLQuery = runMySQLQuery(sql);
                int countRow = mySQLQuery.getCountRow();
                mySQLQuery.moveToFirst();
                // Found only when exactly one row matched, so two rows with the same GUID count as
                // not found.
                boolean found = !mySQLQuery.isAfterLast() && countRow == 1;
                if (found) {
                    // Values are read by the aliases getField assigns, not by the configured
                    // column names. With code 12 and name Tea the text is "12-Tea"; with an empty
                    // code it is "Tea".
                    String code = (!this.codeField.equals("") && this.showCode) ? mySQLQuery.getStr("Code") : "";
                    String shownText = (!code.equals("") ? code + "-" : code) + mySQLQuery.getStr("Name");
                    this.currentItem.guid = mySQLQuery.getGuid("GUID");
                    this.currentItem.name = mySQLQuery.getStr("Name");
                    this.currentItem.code = !this.codeField.equals("") ? mySQLQuery.getStr("Code") : "";
                    // Hold and addition values are written only when their column is set.
                    // Otherwise currentItem keeps whatever it held before.
                    if (!this.hold1.equals("")) {
                        this.currentItem.hold1 = mySQLQuery.getStr("Hold1");
                    }
                    if (!this.hold2.equals("")) {
                        this.currentItem.hold2 = mySQLQuery.getStr("Hold2");
                    }
                    if (!this.hold3.equals("")) {
                        this.currentItem.hold3 = mySQLQuery.getStr("Hold3");
                    }
                    if (!this.hold4.equals("")) {
                        this.currentItem.hold4 = mySQLQuery.getStr("Hold4");
                    }
                    if (!this.hold5.equals("")) {
                        this.currentItem.hold5 = mySQLQuery.getStr("Hold5");
                    }
                    if (!this.hold6.equals("")) {
                        this.currentItem.hold6 = mySQLQuery.getStr("Hold6");
                    }
                    if (!this.addition1.equals("")) {
                        this.currentItem.addition1 = mySQLQuery.getStr("Addition1");
                    }
                    if (!this.addition2.equals("")) {
                        this.currentItem.addition2 = mySQLQuery.getStr("Addition2");
                    }
                    if (!this.addition3.equals("")) {
                        this.currentItem.addition3 = mySQLQuery.getStr("Addition3");
                    }
                    notifyRecordChanged(this.currentItem, "");
                    setTextCheck(shownText);
                    // Resetting this lets later getGUID calls take the early return instead of
                    // querying again.
                    this.textChanged = false;
                }
                if (!found) {
                    this.currentItem = new GuidItem();
                    notifyRecordChanged(this.currentItem, "");
                    setTextThread("");
                    // The not-found case uses a color other than the one at the else branch,
                    // marking the missing row.
                    setTextColorThread(-65536);
                } else {
                    setTextColorThread(-16777216);
                }
            } finally {
                if (mySQLQuery != null) {
                    mySQLQuery.close();
                }
            }
        } catch (Exception exc) {
            ArbGlobal.addError("DB006", exc);
            ArbGlobal.addMes(sql);
        }
    }

    /**
     * Tries up to three queries and stops at the first that returns exactly one row. On no match,
     * searchIfNotFound opens the search dialog with the text. Otherwise the text is kept, the
     * not-found color is set and an empty item is reported.
     */
    public final void resolveText(boolean searchIfNotFound) {
        try {
            ArbDbCursor cursor = null;
            try {
                String text = getText().toString().trim();
                // Unchanged text is trusted: empty text with an empty item, or text with a set
                // item, ends here without a query.
                if (!this.textChanged) {
                    if (this.currentItem.guid.equals(AppHelper.EMPTY_GUID) && text.equals("")) {
                        return;
                    }
                    if (!this.currentItem.guid.equals(AppHelper.EMPTY_GUID) && !text.equals("")) {
                        return;
                    }
                }
                // Empty text clears currentItem but keeps the field text, unlike the empty-GUID
                // case in loadByGuid.
                if (this.sqlDb == null || this.tableName.equals("") || text.equals("")) {
                    this.currentItem = new GuidItem();
                    notifyRecordChanged(this.currentItem, "");
                    setTextColorThread(-16777216);
                    return;
                }
                String value = text.replace("'", "''");
                String field = getField();
                boolean found = false;
                String sql;
                //  Code and the extra search fields
                if (!this.codeField.equals("")) {
                    sql = " SELECT " + field + " from " + this.tableName;
                    sql = sql + " where ((" + this.codeField + " = '" + value + "')";
                    if (!this.searchField1.equals("")) {
                        sql = sql + " or (" + this.searchField1 + " = '" + value + "')";
                    }
                    if (!this.searchField2.equals("")) {
                        sql = sql + " or (" + this.searchField2 + " = '" + value + "')";
                    }
                    if (!this.searchField3.equals("")) {
                        sql = sql + " or (" + this.searchField3 + " = '" + value + "')";
                    }
                    if (!this.searchField4.equals("")) {
                        sql = sql + " or (" + this.searchField4 + " = '" + value + "')";
                    }
                    if (!this.searchField5.equals("")) {
                        sql = sql + " or (" + this.searchField5 + " = '" + value + "')";
                    }
                    if (!this.nameIfEmpty.equals("")) {
                        sql = sql + " or (" + this.nameIfEmpty + " = '" + value + "')";
                    }
                    if (!this.notesField.equals("")) {
                        sql = sql + " or (" + this.notesField + " = '" + value + "')";
                    }
                    // This expression joins codeField, a '-' literal and nameField, so text shown
                    // as Code-Name by this field can match its row again.
                    String mySQLField2 = this.sqlDb.sumFieldString(this.codeField, "'-'", this.nameField);
                    // The closing parenthesis ends the OR group, so extraWhere applies to every
                    // alternative.
                    sql = sql + " or (" + mySQLField2 + " = '" + value + "')) ";
                    if (!this.extraWhere.equals("")) {
                        sql = sql + " and " + this.extraWhere;
                    }
                    cursor = runMySQLQuery(sql);
                    int countRow = cursor.getCountRow();
                    cursor.moveToFirst();
                    found = !cursor.isAfterLast() && countRow == 1;
                }
                //  Name
                if (!found) {
                    sql = " SELECT " + field + " from " + this.tableName;
                    sql = sql + " where (" + this.nameField + " = '" + value + "')";
                    if (!this.extraWhere.equals("")) {
                        sql = sql + " and " + this.extraWhere;
                    }
                    // The earlier cursor is closed before the variable is reused; the finally
                    // block only closes the last one.
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                    cursor = runMySQLQuery(sql);
                    int countRow = cursor.getCountRow();
                    cursor.moveToFirst();
                    found = !cursor.isAfterLast() && countRow == 1;
                }
                //  Name LIKE
                if (!found) {
                    sql = " SELECT " + field + " from " + this.tableName;
                    // Matches the text anywhere in the name: "ea" finds "Tea" and "Bean", and two
                    // such rows count as not found. A % or _ in the text acts as a wildcard.
                    sql = sql + " where (" + this.nameField + " LIKE '%" + value + "%')";
                    if (!this.extraWhere.equals("")) {
                        sql = sql + " and " + this.extraWhere;
                    }
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                    cursor = runMySQLQuery(sql);
                    int countRow = cursor.getCountRow();
                    cursor.moveToFirst();
                    found = !cursor.isAfterLast() && countRow == 1;
                }
                if (found) {
                    String code = (!this.codeField.equals("") && this.showCode) ? cursor.getStr("Code") : "";
                    String shownText = (!code.equals("") ? code + "-" : code) + cursor.getStr("Name");
                    this.currentItem.guid = cursor.getGuid("GUID");
                    this.currentItem.name = cursor.getStr("Name");
                    this.currentItem.code = !this.codeField.equals("") ? cursor.getStr("Code") : "";
                    if (!this.hold1.equals("")) {
                        this.currentItem.hold1 = cursor.getStr("Hold1");
                    }
                    if (!this.hold2.equals("")) {
                        this.currentItem.hold2 = cursor.getStr("Hold2");
                    }
                    if (!this.hold3.equals("")) {
                        this.currentItem.hold3 = cursor.getStr("Hold3");
                    }
                    if (!this.hold4.equals("")) {
                        this.currentItem.hold4 = cursor.getStr("Hold4");
                    }
                    if (!this.hold5.equals("")) {
                        this.currentItem.hold5 = cursor.getStr("Hold5");
                    }
                    if (!this.hold6.equals("")) {
                        this.currentItem.hold6 = cursor.getStr("Hold6");
                    }
                    if (!this.addition1.equals("")) {
                        this.currentItem.addition1 = cursor.getStr("Addition1");
                    }
                    if (!this.addition2.equals("")) {
                        this.currentItem.addition2 = cursor.getStr("Addition2");
                    }
                    if (!this.addition3.equals("")) {
                        this.currentItem.addition3 = cursor.getStr("Addition3");
                    }
                    // The typed text goes to the listener here, while loadByGuid always passes "".
                    notifyRecordChanged(this.currentItem, text);
                    setTextCheck(shownText);
                    this.textChanged = false;
                }
                if (!found) {
                    if (searchIfNotFound) {
                        // The dialog is posted to the UI thread, so it opens after this method
                        // returns.
                        showSearchDialogLater(text);
                        setTextColorThread(-16777216);
                    } else {
                        this.currentItem = new GuidItem();
                        notifyRecordChanged(this.currentItem, text);
                        setTextThread(text);
                        setTextColorThread(-65536);
                    }
                } else {
                    setTextColorThread(-16777216);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception exc) {
            ArbGlobal.addError("DB494", exc);
        }
    }

    /**
     * Builds the comma-separated SELECT list, skipping empty settings and aliasing each column to
     * the fixed names the readers use. With the defaults and no hold or addition columns, the list
     * holds Number as Number, Code as Code, Name as Name and GUID as GUID.
     */
    private String getField() {
        String mySQLField = "";
        try {
            if (!this.numberField.equals("")) {
                StringBuilder sb = new StringBuilder();
                sb.append(this.numberField);
                sb.append(" as Number ");
                mySQLField = sb.toString();
            } else {
                mySQLField = "";
            }
            if (!this.codeField.equals("")) {
                if (!mySQLField.equals("")) {
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(mySQLField);
                    sb2.append(" , ");
                    mySQLField = sb2.toString();
                }
                StringBuilder sb3 = new StringBuilder();
                sb3.append(mySQLField);
                sb3.append(this.codeField);
                sb3.append(" as Code ");
                mySQLField = sb3.toString();
            }
            if (!this.nameField.equals("")) {
                if (!mySQLField.equals("")) {
                    StringBuilder sb4 = new StringBuilder();
                    sb4.append(mySQLField);
                    sb4.append(" , ");
                    mySQLField = sb4.toString();
                }
                // With nameIfEmpty set, the CASE picks that column whenever nameField holds an
                // empty string.
                if (this.nameIfEmpty.equals("")) {
                    StringBuilder sb5 = new StringBuilder();
                    sb5.append(mySQLField);
                    sb5.append(this.nameField);
                    sb5.append(" as Name ");
                    mySQLField = sb5.toString();
                } else {
                    StringBuilder sb6 = new StringBuilder();
                    sb6.append(mySQLField);
                    sb6.append(" Case ");
                    sb6.append(this.nameField);
                    sb6.append("     When '' then ");
                    sb6.append(this.nameIfEmpty);
                    sb6.append("     else ");
                    sb6.append(this.nameField);
                    sb6.append(" end as Name ");
                    mySQLField = sb6.toString();
                }
            }
            if (!this.notesField.equals("")) {
                if (!mySQLField.equals("")) {
                    StringBuilder sb7 = new StringBuilder();
                    sb7.append(mySQLField);
                    sb7.append(" , ");
                    mySQLField = sb7.toString();
                }
                StringBuilder sb7 = new StringBuilder();
                sb7.append(mySQLField);
                sb7.append(this.notesField);
                sb7.append(" as Notes ");
                mySQLField = sb7.toString();
            }
            if (!this.guidField.equals("")) {
                if (!mySQLField.equals("")) {
                    StringBuilder sb8 = new StringBuilder();
                    sb8.append(mySQLField);
                    sb8.append(" , ");
                    mySQLField = sb8.toString();
                }
                StringBuilder sb9 = new StringBuilder();
                sb9.append(mySQLField);
                sb9.append(this.guidField);
                sb9.append(" as GUID ");
                mySQLField = sb9.toString();
            }
            if (!this.hold1.equals("")) {
                if (!mySQLField.equals("")) {
                    StringBuilder sb10 = new StringBuilder();
                    sb10.append(mySQLField);
                    sb10.append(" , ");
                    mySQLField = sb10.toString();
                }
                StringBuilder sb11 = new StringBuilder();
                sb11.append(mySQLField);
                sb11.append(this.hold1);
                sb11.append(" as Hold1 ");
                mySQLField = sb11.toString();
            }
            if (!this.hold2.equals("")) {
                if (!mySQLField.equals("")) {
                    StringBuilder sb12 = new StringBuilder();
                    sb12.append(mySQLField);
                    sb12.append(" , ");
                    mySQLField = sb12.toString();
                }
                StringBuilder sb13 = new StringBuilder();
                sb13.append(mySQLField);
                sb13.append(this.hold2);
                sb13.append(" as Hold2 ");
                mySQLField = sb13.toString();
            }
            if (!this.hold3.equals("")) {
                if (!mySQLField.equals("")) {
                    StringBuilder sb14 = new StringBuilder();
                    sb14.append(mySQLField);
                    sb14.append(" , ");
                    mySQLField = sb14.toString();
                }
                StringBuilder sb15 = new StringBuilder();
                sb15.append(mySQLField);
                sb15.append(this.hold3);
                sb15.append(" as Hold3 ");
                mySQLField = sb15.toString();
            }
            if (!this.hold4.equals("")) {
                if (!mySQLField.equals("")) {
                    StringBuilder sb16 = new StringBuilder();
                    sb16.append(mySQLField);
                    sb16.append(" , ");
                    mySQLField = sb16.toString();
                }
                StringBuilder sb17 = new StringBuilder();
                sb17.append(mySQLField);
                sb17.append(this.hold4);
                sb17.append(" as Hold4 ");
                mySQLField = sb17.toString();
            }
            if (!this.hold5.equals("")) {
                if (!mySQLField.equals("")) {
                    StringBuilder sb18 = new StringBuilder();
                    sb18.append(mySQLField);
                    sb18.append(" , ");
                    mySQLField = sb18.toString();
                }
                StringBuilder sb19 = new StringBuilder();
                sb19.append(mySQLField);
                sb19.append(this.hold5);
                sb19.append(" as Hold5 ");
                mySQLField = sb19.toString();
            }
            if (!this.hold6.equals("")) {
                if (!mySQLField.equals("")) {
                    StringBuilder sb20 = new StringBuilder();
                    sb20.append(mySQLField);
                    sb20.append(" , ");
                    mySQLField = sb20.toString();
                }
                StringBuilder sb21 = new StringBuilder();
                sb21.append(mySQLField);
                sb21.append(this.hold6);
                sb21.append(" as Hold6 ");
                mySQLField = sb21.toString();
            }
            if (!this.addition1.equals("")) {
                if (!mySQLField.equals("")) {
                    StringBuilder sb22 = new StringBuilder();
                    sb22.append(mySQLField);
                    sb22.append(" , ");
                    mySQLField = sb22.toString();
                }
                StringBuilder sb23 = new StringBuilder();
                sb23.append(mySQLField);
                sb23.append(this.addition1);
                sb23.append(" as Addition1 ");
                mySQLField = sb23.toString();
            }
            if (!this.addition2.equals("")) {
                if (!mySQLField.equals("")) {
                    StringBuilder sb24 = new StringBuilder();
                    sb24.append(mySQLField);
                    sb24.append(" , ");
                    mySQLField = sb24.toString();
                }
                StringBuilder sb25 = new StringBuilder();
                sb25.append(mySQLField);
                sb25.append(this.addition2);
                sb25.append(" as Addition2 ");
                mySQLField = sb25.toString();
            }
            // With no third addition, the list built so far is returned here.
            if (this.addition3.equals("")) {
                return mySQLField;
            }
            if (!mySQLField.equals("")) {
                StringBuilder sb26 = new StringBuilder();
                sb26.append(mySQLField);
                sb26.append(" , ");
                mySQLField = sb26.toString();
            }
            StringBuilder sb27 = new StringBuilder();
            sb27.append(mySQLField);
            sb27.append(this.addition3);
            sb27.append(" as Addition3 ");
            mySQLField = sb27.toString();
        } catch (Exception exc) {
            // On an exception the partial list built up to that point is returned.
            ArbGlobal.addError("DB139", exc);
        }
        return mySQLField;
    }

    /**
     * Only posts the change. Code that reads getText right after this still sees the old text.
     */
    public void setTextThread(final String str) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SearchEditText.this.setText(str);
            }
        });
    }

    public void setTextColorThread(final int i) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SearchEditText.this.setTextColor(i);
            }
        });
    }

    /**
     * Returns false only when the field is not focusable, is read-only, or already has a dialog
     * showing. Otherwise it returns true, even when the dialog closed for lack of rows or an error
     * was logged.
     */
    public final boolean showSearchDialog(String str, boolean z) {
        try {
            if (!isFocusable() || readOnly) {
                return false;
            }
            if (this.dlg != null && this.dlg.isShowing()) {
                return false;
            }
            // The row count runs once per field, and only when card search is not already on.
            if (!this.useCardSearch && this.autoCheckRows && needRowCount) {
                useCardSearch = this.sqlDb.getCount(this.tableName, this.extraWhere) <= SettingsStore.blockSize16;
                this.needRowCount = false;
            }
            if (SettingsStore.isBigScreenSearch) {
                this.dlg = new ArabicAlignDialog(this.activity, R.layout.arb_db_search_table_big, 0);
            } else {
                this.dlg = new ArabicAlignDialog(this.activity, R.layout.arb_db_search_table_small, 0);
            }
            if (this.useCardSearch) {
                this.dlg.findViewById(R.id.layoutArbSearch).setVisibility(View.GONE);
                this.dlg.findViewById(R.id.layoutArbSearchBox).setVisibility(View.GONE);
                // Card search has no search box, so any passed text is dropped before runSearch.
                str = "";
            }
            if (this.showBarcode) {
                ImageView imageButton2 = dlg.findViewById(R.id.imageBarcode);
                ((View) imageButton2.getParent()).setVisibility(View.VISIBLE);
                imageButton2.setOnClickListener(new BarcodeClickListener());
            }
            if (!this.showCode) {
                this.dlg.findViewById(R.id.textArbCode).setVisibility(View.GONE);
            }
            if (!addition1.equals("")) {
                this.dlg.findViewById(R.id.textArbAddition1).setVisibility(View.VISIBLE);
            }
            if (!addition2.equals("")) {
                this.dlg.findViewById(R.id.textArbAddition2).setVisibility(View.VISIBLE);
            }
            if (!addition3.equals("")) {
                this.dlg.findViewById(R.id.textArbAddition3).setVisibility(View.VISIBLE);
            }
            if (!notesField.equals("")) {
                dlg.findViewById(R.id.textArbNotes).setVisibility(View.VISIBLE);
            }
            etSearch = dlg.findViewById(R.id.editArbSearch);
            etSearch.setOnEditorActionListener(new EditorActionListener());
            etSearch.setOnClickListener(new ClearClickListener());
            etSearch.setText(str);
            dlg.findViewById(R.id.imageAdd).setOnClickListener(new AddClickListener());
            if (this.addVisible) {
                ((View) this.dlg.findViewById(R.id.imageAdd).getParent()).setVisibility(View.VISIBLE);
            }
            // Typing updates the list live only for the SQLite2 and MSSQL types. Other types
            // search when the box is tapped or the search action comes.
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    SearchEditText.this.textChanged = true;
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    SearchEditText.this.textChanged = true;
                    ArbSQLClass.TypeSQL typeSQL = SearchEditText.this.sqlDb.typeSQL;
                    if (typeSQL == ArbSQLClass.TypeSQL.SQLite2 || typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                        SearchEditText.searchFromEditor(SearchEditText.this);
                    }
                }
            });
            this.dlg.setCanceledOnTouchOutside(true);
            // The search runs before the dialog is shown, because its row count decides whether
            // the dialog is shown at all.
            int runSearch = runSearch(str);
            // Dismissing resolves the text with false, so closing the dialog never opens it again.
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    SearchEditText.this.activity.hideKeyboard();
                    SearchEditText.this.resolveText(false);
                }
            });
            // The dialog is shown if rows exist, if the caller forced it (clickButton passes
            // true), or if there is search text. Otherwise a no-details message is shown.
            if (runSearch > 0 || z || !str.equals("")) {
                this.dlg.show();
            } else {
                AppHelper.showMessage(R.string.meg_no_details);
                this.dlg.dismiss();
                this.dlg = null;
            }
        } catch (Exception exc) {
            ArbGlobal.addError("DB159", exc);
        }
        return true;
    }

    /**
     * Lets resolveText, which may run off the UI thread, open the dialog.
     */
    public final void showSearchDialogLater(final String str) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SearchEditText.this.showSearchDialog(str, false);
            }
        });
    }

    /**
     * Returns a full clause beginning with " where ", or "". Empty text gives only extraWhere. For
     * "tea", the clause has name LIKE '%tea%' and UPPER(name) LIKE '%TEA%', plus equality on every
     * configured field.
     */
    public final String buildWhere(String str) {
        try {
            if (str.trim().equals("")) {
                if (!this.extraWhere.equals("")) {
                    return " where " + this.extraWhere;
                }
                return "";
            }
            String value = str.replace("'", "''");
            String where = " (" + this.nameField + " LIKE '%" + value + "%') ";
            where = where + " or (UPPER(" + this.nameField + ") LIKE '%" + value.toUpperCase() + "%') ";
            if (!this.searchField1.equals("")) {
                where = where + " or (" + this.searchField1 + " = '" + value + "')";
            }
            if (!this.searchField2.equals("")) {
                where = where + " or (" + this.searchField2 + " = '" + value + "')";
            }
            if (!this.searchField3.equals("")) {
                where = where + " or (" + this.searchField3 + " = '" + value + "')";
            }
            if (!this.searchField4.equals("")) {
                where = where + " or (" + this.searchField4 + " = '" + value + "')";
            }
            if (!this.searchField5.equals("")) {
                where = where + " or (" + this.searchField5 + " = '" + value + "')";
            }
            if (!this.nameIfEmpty.equals("")) {
                where = where + " or (" + this.nameIfEmpty + " = '" + value + "')";
            }
            if (!this.notesField.equals("")) {
                where = where + " or (" + this.notesField + " = '" + value + "')";
            }
            if (!this.codeField.equals("")) {
                where = where + " or (" + this.codeField + " = '" + value + "') ";
                where = where + " or (" + this.sqlDb.sumFieldString(this.codeField, "'-'", this.nameField) + " = '" + value + "') ";
            }
            // The extra condition from AppHelper.searchCondition is added only when it is
            // non-empty.
            String nameSearch = AppHelper.searchCondition(this.nameField, str);
            where = " where ( " + (!nameSearch.equals("") ? where + " or (" + nameSearch + ") " : where) + " ) ";
            // extraWhere sits outside the parentheses, so it limits every alternative.
            return !this.extraWhere.equals("") ? where + " and " + this.extraWhere : where;
        } catch (Exception exc) {
            ArbGlobal.addError("DB142", exc);
            return "";
        }
    }

    /**
     * Builds the query in this order: the query hook, buildWhere, getWhereSearch, then ORDER BY
     * orderField or else nameField. It binds a new adapter to the dialog list each time. It
     * returns the adapter's row count, or 0 when an error is logged.
     */
    public final int runSearch(String str) {
        int obj = 0;
        try {
            String field = getField();
            String percentString = query(" SELECT " + field + " from " + this.tableName);
            StringBuilder sb = new StringBuilder();
            sb.append(percentString);
            sb.append(buildWhere(str));
            percentString = sb.toString();
            sb = new StringBuilder();
            sb.append(percentString);
            // The subclass text is appended straight after buildWhere, which may be empty, so that
            // text must fit either case.
            sb.append(getWhereSearch());
            percentString = sb.toString();
            if (this.orderField.equals("")) {
                sb = new StringBuilder();
                sb.append(percentString);
                sb.append(" order by ");
                sb.append(this.nameField);
                percentString = sb.toString();
            } else {
                sb = new StringBuilder();
                sb.append(percentString);
                sb.append(" order by ");
                sb.append(this.orderField);
                percentString = sb.toString();
            }
            RecordListAdapter dbRowAdapter;
            if (this.useCardSearch) {
                dbRowAdapter = createCardSearch(this.dlg, this.sqlDb, percentString);
            } else {
                dbRowAdapter = new SearchListAdapter(this.dlg, this.sqlDb, percentString, this.showCode, !this.notesField.equals(""));
            }
            ListView listView = (ListView) this.dlg.findViewById(R.id.listArbSearch);
            listView.setAdapter(dbRowAdapter);
            listView.setClickable(true);
            listView.setCacheColorHint(0);
            // When a row is picked, currentItem is copied from it field by field and the dialog
            // closes.
            dbRowAdapter.onSelectListener = new RecordListAdapter.OnRecordSelectedListener() {
                @Override
                public void onRecordSelected(GuidItem lastSelectedGuidItem) {
                    String str = "-";
                    String str2 = "";
                    // The shown text depends on code, name and showCode. Code 12 and name Tea give
                    // "12-Tea". An empty code or showCode off gives the name. An empty name with a
                    // code gives "12".
                    String str3 = (lastSelectedGuidItem.code.equals(str2) || lastSelectedGuidItem.name.equals(str2) || !SearchEditText.this.showCode) ? (lastSelectedGuidItem.code.equals(str2) || !SearchEditText.this.showCode) ? lastSelectedGuidItem.name : lastSelectedGuidItem.code : lastSelectedGuidItem.code + str + lastSelectedGuidItem.name;
                    SearchEditText.this.textChanged = false;
                    SearchEditText.this.currentItem.guid = lastSelectedGuidItem.guid;
                    SearchEditText.this.currentItem.name = lastSelectedGuidItem.name;
                    SearchEditText.this.currentItem.code = lastSelectedGuidItem.code;
                    SearchEditText.this.currentItem.hold1 = lastSelectedGuidItem.hold1;
                    SearchEditText.this.currentItem.hold2 = lastSelectedGuidItem.hold2;
                    SearchEditText.this.currentItem.hold3 = lastSelectedGuidItem.hold3;
                    SearchEditText.this.currentItem.hold4 = lastSelectedGuidItem.hold4;
                    SearchEditText.this.currentItem.hold5 = lastSelectedGuidItem.hold5;
                    SearchEditText.this.currentItem.hold6 = lastSelectedGuidItem.hold6;
                    SearchEditText.this.currentItem.addition1 = lastSelectedGuidItem.addition1;
                    SearchEditText.this.currentItem.addition2 = lastSelectedGuidItem.addition2;
                    SearchEditText.this.currentItem.addition3 = lastSelectedGuidItem.addition3;
                    SearchEditText.this.notifyRecordChanged(SearchEditText.this.currentItem, str2);
                    // textChanged is false when the dismiss listener runs resolveText, so that
                    // call normally takes the early return.
                    SearchEditText.this.textChanged = false;
                    SearchEditText.this.setTextCheck(str3);
                    SearchEditText.this.dlg.dismiss();
                }
            };
            return dbRowAdapter.count;
        } catch (Exception exc) {
            ArbGlobal.addError("DB142", exc, this.tableName);
            return obj;
        }
    }

    /**
     * Reruns the search with the current text in the dialog's box.
     */
    public static void searchFromEditor(SearchEditText searchName) {
        searchName.runSearch(searchName.etSearch.getText().toString());
    }

    /**
     * Compares with the text as it is now; a change posted by setTextThread but not yet applied is
     * not seen. Errors are ignored.
     */
    public void setTextCheck(String str) {
        try {
            if (!getText().toString().equals(str)) {
                setTextThread(str);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each menu option gets a label only when its class hook returns a class. The GUID and name
     * are stored for openCurrentRecord.
     */
    public final void showCard(View view, String str, String str2) {
        try {
            if (getCardClass() == null && getReportClass() == null && getReport2Class() == null && getReport3Class() == null) {
                return;
            }
            this.targetGuid = str;
            this.targetName = str2;
            ReportMenu powerMenu = new ReportMenu();
            if (getCardClass() != null) {
                powerMenu.option1Label = getCardText();
            }
            if (getReportClass() != null) {
                powerMenu.option2Label = getReportText();
            }
            if (getReport2Class() != null) {
                powerMenu.option3Label = getReport2Text();
            }
            if (getReport3Class() != null) {
                powerMenu.option4Label = getReport3Text();
            }
            powerMenu.showFor(activity, view, this);
        } catch (Exception ex) {
            ArbGlobal.addError("DB140", ex);
        }
    }

    /**
     * SQLite2 opens the screen at once. Other database types show a wait dialog while
     * SearchConnectThread checks the connection.
     */
    public final void openRecord(String guid, String name, Class<?> screenName) {
        if (screenName == null) {
            return;
        }
        try {
            if (this.sqlDb.typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
                startRecordActivity(guid, name, screenName);
                return;
            }
            final ProgressDialog progressDialog = ProgressDialog.show(this.activity, "", AppHelper.getString(R.string.meg_open_please_wait), true);
            // The record screen is opened once the database connection is checked
            new SearchConnectThread(this, guid, name, screenName, progressDialog).start();
        } catch (Exception ex2) {
            ArbGlobal.addError("DB359", ex2);
        }
    }

    /**
     * The screen gets a GUID extra when the value is a valid, non-empty GUID, and a Name extra
     * otherwise, never both. A null guid is logged under DB140.
     */
    public final void startRecordActivity(String guid, String name, Class<?> screenName) {
        if (screenName == null) {
            return;
        }
        try {
            Intent intent = new Intent(this.activity, screenName);
            if (!guid.equals("00000000-0000-0000-0000-000000000000") && ArbSQLGlobal.isValueGUID(guid)) {
                intent.putExtra("GUID", guid);
            } else {
                intent.putExtra("Name", name);
            }
            this.activity.startActivity(intent);
        } catch (Exception ex) {
            ArbGlobal.addError("DB140", ex);
        }
    }

    /**
     * This one fixed GUID is replaced by the empty GUID and an empty name, so the card screen gets
     * an empty Name extra.
     */
    public final void openCurrentRecord() {
        if (this.targetGuid.equals("E7F21F09-86BA-4784-BE31-7E13BB6A9492")) {
            openRecord("00000000-0000-0000-0000-000000000000", "", getCardClass());
        } else {
            openRecord(this.targetGuid, this.targetName, getCardClass());
        }
    }

    /**
     * The caller owns the cursor and must close it, as the lookups do in their finally blocks.
     */
    public final ArbDbCursor runMySQLQuery(String str) throws SQLException {
        queryCount++;
        return this.sqlDb.rawQuery(str);
    }

    /**
     * Sorts by code only when name sorting is off, showCode is on and a code column exists.
     * withOrd gives, for example, "Ord, Code".
     */
    public final void setOrderField(boolean withOrd) {
        String orderBy;
        if (!SettingsStore.isSortSearchName && this.showCode && !this.codeField.equals("")) {
            orderBy = this.codeField;
        } else {
            orderBy = this.nameField;
        }
        this.orderField = withOrd ? "Ord, " + orderBy : orderBy;
    }

    /**
     * Events are switched back on, so this load reports a change to the listener.
     */
    public void setGUID(String str) {
        this.eventAfterChange = true;
        loadByGuid(str);
    }

    /**
     * Turns events off and switches them back on after 100 ms, so the listener call from this load
     * is skipped if it runs inside that window. The no-argument Handler needs a Looper on the
     * calling thread; its error is ignored and the load still runs.
     */
    public void setGUIDNotEvent(final String str) {
        try {
            if (this.eventAfterChange) {
                this.eventAfterChange = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SearchEditText.this.eventAfterChange = true;
                    }
                }, 100);
            }
        } catch (Exception unused) {
        }
        loadByGuid(str);
    }

    public String getCode() {
        if (this.currentItem.code.equals("")) {
            return "";
        }
        return this.currentItem.code;
    }

    /**
     * Override point for card search. The shown code passes only the dialog, connection, query,
     * showCode flag, nameField and the image setting.
     */
    public RecordListAdapter createCardSearch(Dialog dialog, ArbDbSQL currentSQL, String query) {
        RecordListAdapter card = new RecordListAdapter();
        card.loadRows(null, dialog, currentSQL, query, this.showCode, "", this.nameField, -1, SettingsStore.isShowImageCard);
        return card;
    }

    /**
     * Hook that subclasses can override to change the base SELECT before the WHERE clause is
     * appended.
     */
    public String query(String query) {
        return query;
    }

    public String getCardText() {
        return "";
    }

    public String getReportText() {
        return "";
    }

    public String getReport2Text() {
        return "";
    }

    public String getReport3Text() {
        return "";
    }

    /**
     * Hook for text appended after buildWhere; the default adds nothing.
     */
    public String getWhereSearch() {
        return "";
    }

    /**
     * When all four class hooks return null, the label is plain, the add button stays hidden and
     * showCard returns at once.
     */
    public Class<?> getCardClass() {
        return null;
    }

    public Class<?> getReportClass() {
        return null;
    }

    public Class<?> getReport2Class() {
        return null;
    }

    public Class<?> getReport3Class() {
        return null;
    }

    /**
     * Each call runs resolveText(false), which may query the database but never opens the dialog.
     */
    public String getGUID() {
        resolveText(false);
        return this.currentItem.guid;
    }

    /**
     * Falls back to the raw field text when no row name is held.
     */
    public String getName() {
        if (!this.currentItem.name.equals("")) {
            return this.currentItem.name;
        }
        return getText().toString();
    }

    public String getAddition1() {
        return this.currentItem.addition1;
    }

    public String getAddition2() {
        return this.currentItem.addition2;
    }

    public String getAddition3() {
        return this.currentItem.addition3;
    }

    public String getHold1() {
        return this.currentItem.hold1;
    }

    public String getHold2() {
        return this.currentItem.hold2;
    }

    public String getHold3() {
        return this.currentItem.hold3;
    }

    public String getHold4() {
        return this.currentItem.hold4;
    }

    public String getHold5() {
        return this.currentItem.hold5;
    }

    public String getHold6() {
        return this.currentItem.hold6;
    }

    /**
     * Denied access clears the text and shows a hint but leaves currentItem as it is. Allowed
     * access clears the hint and loads the GUID with events on.
     */
    public final void applyAuthority(String guid, boolean isAccessDenied) {
        if (isAccessDenied) {
            this.setHint(AppHelper.getString(R.string.mes_you_have_authority));
            this.setText("");
        } else {
            this.setHint("");
            this.setGUID(guid);
        }
    }

    public void setOnSetGuid(OnGuidSetListener onGuidSetListener) {
        this.onSetGuidListener = onGuidSetListener;
    }

    /**
     * Each edit marks the text as changed. An Enter, seen as a newline in the text, resolves it
     * and opens the dialog if nothing matches.
     */
    @Override
    public final void clickAfterText() {
        try {
            this.textChanged = true;
            if (getText().toString().contains("\n") && this.enterEnabled) {
                // Guards against re-entry while the text is being replaced
                this.enterEnabled = false;
                try {
                    setTextThread(getText().toString().trim());
                    // resolveText trims the text itself, so it works even though the trimmed text
                    // is set later on the UI thread.
                    resolveText(true);
                } finally {
                    this.enterEnabled = true;
                }
            }
        } catch (Exception exc) {
            ArbGlobal.addError("DB143", exc);
        }
    }

    @Override
    public final void clickButton() {
        try {
            if (!this.ready) {
                return;
            }
            // If no register key is stored and the license is not reported expired, about one
            // press in a hundred posts a CloseAllTask to the UI thread.
            if (!PosAppHelper.isLicenseExpired() && SettingsStore.keyRegister.equals("") && new Random().nextInt(100) == 53) {
                activity.runOnUiThread(new CloseAllTask());
            }
            showSearchDialog("", true);
            setTextColorThread(-16777216);
        } catch (Exception exc) {
            ArbGlobal.addError("DB143", exc);
        }
    }

    @Override
    public final void clear() {
        try {
            setTextThread("");
            // The fresh item is passed to the listener, and currentItem is replaced; the text
            // color is left unchanged.
            notifyRecordChanged(this.currentItem = new GuidItem(), "");
        } catch (Exception exc) {
            ArbGlobal.addError("DB138", exc);
        }
    }

    /**
     * The add button opens the card screen for a new record. startRecordActivity treats the GUID
     * set here as no GUID, so the screen receives the typed text as a Name extra.
     */
    public final class AddClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                SearchEditText.this.targetGuid = "00000000-0000-0000-0000-000000000000";
                SearchEditText.this.targetName = SearchEditText.this.etSearch.getText().toString();
                SearchEditText.this.openCurrentRecord();
            } catch (Exception ex) {
                ArbGlobal.addError("DB389", ex);
            }
        }
    }

    /**
     * Starts a barcode scan from the host activity with request code 10.
     */
    public final class BarcodeClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                AppHelper.startBarcodeScan(SearchEditText.this.activity, 10);
            } catch (Exception ex) {
                ArbGlobal.addError("DB200", ex);
            }
        }
    }

    /**
     * Tapping the search box reruns the search with its text and hides the keyboard.
     */
    public final class ClearClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                searchFromEditor(SearchEditText.this);
                activity.hideKeyboard();
            } catch (Exception ex) {
                ArbGlobal.addError("DB159", ex);
            }
        }
    }

    public final class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only action id 3 runs the search and consumes the event. Other ids return false, so
            // the default handling applies.
            if (actionId == 3) {
                try {
                    searchFromEditor(SearchEditText.this);
                    activity.hideKeyboard();
                    return true;
                } catch (Exception ex) {
                    ArbGlobal.addError("DB159", ex);
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * The text is resolved first, so the menu gets the GUID of the row the field shows now.
     */
    public final class ReportClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                resolveText(false);
                showCard(v, currentItem.guid, getText().toString());
            } catch (Exception ex) {
                ArbGlobal.addError("DB387", ex);
            }
        }
    }

    /**
     * str is the typed text when resolveText reports a change, and "" from loadByGuid, clear and
     * list picks.
     */
    public interface OnGuidSetListener {
        void onGuidSet(GuidItem item, String str);
    }

    /**
     * Opens the field's search dialog on the UI thread with the given text in its search box.
     */
    public static final class ShowSearchRunnable implements Runnable {
        public final SearchEditText edit;
        public final String text;

        public ShowSearchRunnable(SearchEditText edit, String text) {
            this.edit = edit;
            this.text = text;
        }

        /**
         * Passing false means that, with no rows and empty text, a message shows instead of the
         * dialog.
         */
        @Override
        public void run() {
            edit.showSearchDialog(text, false);
        }
    }
}
