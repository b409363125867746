/*
 * Reads report layouts from .rpg text files into a preallocated ReportItem array, adjusts them for
 * printing, and writes bond entry rows to the database. loadReport first marks every slot free
 * with type 1, then passes each line to parseLine. parseLine fills a slot from an Index line's
 * attributes using getXmlAttribute and codeOf. scaleLayout takes free slots for any items it adds,
 * then scales and converts every used item, while upgradeLegacyFields changes field formats for
 * some report names. insertBondItems is separate: it can split records over cost shares and then
 * inserts each one into EntryBondsItems.
 */
package app.core;

import android.graphics.Color;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import app.currency.ReportItem;
import app.pos.PosAppHelper;
import app.pos.QueryBuilder;

import com.Q_Link.smartpos.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Arrays;

public final class ReportEngine {

    /**
     * Record GUID fields are compared with this value to decide which records are skipped or split
     * without a cost lookup, and which get a fresh GUID before insert.
     */
    private static final String GUID_EMPTY = "00000000-0000-0000-0000-000000000000";

    /**
     * Shared by several methods: the constructor sets 1 for mode 1 and 0 otherwise, parseLine
     * overwrites it from an Information line's VersionCode, and insertBondItems stores in it the
     * last index of its expanded rows.
     */
    public int versionCode;

    public ReportEngine(int mode) {
        if (mode != 1) {
            this.versionCode = 0;
            return;
        }
        this.versionCode = 1;
    }

    /**
     * Returns the first Type code whose name (ReportItem.codeName) equals value exactly. When
     * nothing matches, including an absent attribute, it returns 1.
     */
    public final int codeOf(String value) {
        for (int lvType : QueryBuilder.enumValues(13)) {
            if (value.equals(ReportItem.codeName(lvType))) {
                return lvType;
            }
        }
    
        return 1;
    }

    /**
     * Inserts records[0..lvPos] as rows of EntryBondsItems tied to lvBill; lvPos is the last index
     * to use, not a count. When SettingsStore.isDistributeCost is on, the rows are first expanded
     * into one row per cost share, and the expanded array drives the insert loop. Any failure,
     * including a checked SQLException, is rethrown unchanged through sneakyThrow.
     */
    public final void insertBondItems(DocumentRecord[] records, int lvPos, String lvBill) throws SQLException {
        try {
            int i, k, v;
            Account[] lvAr;
        
            ArbGlobal.addMes("createItems: "+ lvPos);
        
            // Split the items over the cost centers of distributed costs (Type = 2)
            if (SettingsStore.isDistributeCost) {
                // Builds a quoted, comma separated list of the accountId values for an IN clause,
                // leaving out those equal to GUID_EMPTY; two records give 'a', 'b'.
                String lvGuids = "";
                            
                for (i = 0; i <= lvPos; i++) {
                    if (! records[i].accountId.equals(GUID_EMPTY)) {
                        if (! lvGuids.equals("")) {
                            lvGuids = lvGuids+", ";
                        }
                    
                        lvGuids = lvGuids + "'" + records[i].accountId + "'";
                    }
                }
            
                if (! lvGuids.equals("")) {
                    String lvWhere = "Type = 2 and GUID in ("+ lvGuids +")";
                
                    // The expansion runs only when at least one listed GUID is a Cost row of Type
                    // 2; otherwise versionCode takes lvPos and the records are inserted as given.
                    if (AppHelper.getReadDb().getCount("Cost", lvWhere) != 0) {
                        String lvSql;
                        DocumentRecord[] lvDoc;
                        ArbDbCursor lvCursor;
                    
                        // Starts with room for ten output rows per input record; the array grows
                        // when the expansion below needs more.
                        lvDoc = new DocumentRecord[((lvPos + 1)*10)];
                    
                        // v is the index of the last filled slot in lvDoc, so -1 means no rows yet
                        // and v + 1 is the row count.
                        v = -1;
                    
                        for (i = 0; i <= lvPos; i++) {
                            // A record with a sourceId is split like the earlier row it points at.
                            // Each expanded row whose currencyId (the parentId of the record it
                            // came from) equals sourceId, ignoring case, yields one copy scaled by
                            // that row's factor. Only rows already in lvDoc are scanned, so a
                            // record pointing at a later record, or at nothing, produces no row.
                            if (! records[i].sourceId.equals(GUID_EMPTY)) {
                                boolean lvFirstCopy = true;
                                for (k = 0; k <= v; k++) {
                                    if (lvDoc[k].currencyId.toUpperCase().equals(records[i].sourceId.toUpperCase())) {
                                        v++;
                                        // Capacity doubles when full; three input records start
                                        // with 30 slots, and the 31st row grows the array to 60.
                                        if (v >= lvDoc.length) lvDoc = Arrays.copyOf(lvDoc, lvDoc.length * 2);
                                    
                                        lvDoc[v] = new DocumentRecord();
                                    
                                        // Only the first copy keeps the record's own parentId;
                                        // later copies get new GUIDs, so each inserted row has its
                                        // own GUID.
                                        if (lvFirstCopy) {
                                            lvDoc[v].parentId = records[i].parentId;
                                            lvFirstCopy = false;
                                        } else {
                                            lvDoc[v].parentId = ArbSQLGlobal.newGuid();
                                        }
                                    
                                        lvDoc[v].companyId = records[i].companyId;
                                        lvDoc[v].userId = records[i].userId;
                                        lvDoc[v].openingBalance = records[i].openingBalance * lvDoc[k].factor;
                                        lvDoc[v].closingBalance = records[i].closingBalance * lvDoc[k].factor;
                                        lvDoc[v].accountId = records[i].accountId;
                                        lvDoc[v].costCenterId = records[i].costCenterId;
                                        lvDoc[v].exchangeRate = records[i].exchangeRate;
                                        lvDoc[v].note = records[i].note;
                                        // The copy points at the GUID of the matched share row
                                        // instead of the record's original sourceId.
                                        lvDoc[v].sourceId = lvDoc[k].parentId;
                                        lvDoc[v].currencyId = records[i].parentId;
                                        lvDoc[v].factor = lvDoc[k].factor;
                                    }
                                }
                            } else {
                                // An empty accountId, or a cost that returns no items below,
                                // becomes a single share of the whole amount with factor 1.
                                if (records[i].accountId.equals(GUID_EMPTY)) {
                                    lvAr = new Account[1];
                                    lvAr[0] = new Account();
                                    lvAr[0].uuid = records[i].accountId;
                                    lvAr[0].balance = 1;
                                } else {                                
                                    // Loads the cost's item shares in Number order; Rate is a
                                    // percentage, so 60 becomes a factor of 0.6.
                                    lvSql = "select CostItems.CostGUID, CostItems.Rate from Cost "
                                          + " inner join CostItems on CostItems.ParentGUID = Cost.GUID "
                                          + " where Type = 2 and Cost.GUID = '" + records[i].accountId + "'"
                                          + " order by CostItems.Number ";
                                
                                    lvCursor = AppHelper.getReadDb().rawQuery(lvSql);
                                
                                    lvCursor.moveToFirst();
                                
                                    if (lvCursor.getCountRow() == 0) {
                                        lvAr = new Account[1];
                                        lvAr[0] = new Account();
                                        lvAr[0].uuid = records[i].accountId;
                                        lvAr[0].balance = 1;
                                    } else {
                                        // One share per returned row, filled in cursor order.
                                        lvAr = new Account[lvCursor.getCountRow()];
                                    
                                        int row = -1;
                                    
                                        while (! lvCursor.isAfterLast()) {
                                            row++;
                                        
                                            lvAr[row] = new Account();
                                            lvAr[row].uuid = lvCursor.getGuid("CostGUID");
                                            lvAr[row].balance = (lvCursor.getDouble("Rate") / 100);
                                        
                                            lvCursor.moveToNext();
                                        }
                                    }
                                    lvCursor.close();
                                }
                            
                                // One output row per share. Opening 100 with rates 60 and 40 gives
                                // rows of 60 and 40 with factors 0.6 and 0.4; the first row keeps
                                // the record's parentId and the rest get new GUIDs.
                                for (k = 0; k < lvAr.length; k++) {
                                    v++;
                                    if (v >= lvDoc.length) lvDoc = Arrays.copyOf(lvDoc, lvDoc.length * 2);
                                
                                    lvDoc[v] = new DocumentRecord();
                                
                                    if (k == 0) {
                                        lvDoc[v].parentId = records[i].parentId;
                                    } else {
                                        lvDoc[v].parentId = ArbSQLGlobal.newGuid();
                                    }
                                
                                    lvDoc[v].companyId = records[i].companyId;
                                    lvDoc[v].userId = records[i].userId;
                                    lvDoc[v].openingBalance = records[i].openingBalance * lvAr[k].balance;
                                    lvDoc[v].closingBalance = records[i].closingBalance * lvAr[k].balance;
                                    // accountId now holds the share's cost GUID, which the insert
                                    // binds as CostGUID.
                                    lvDoc[v].accountId = lvAr[k].uuid;
                                    lvDoc[v].costCenterId = records[i].costCenterId;
                                    lvDoc[v].exchangeRate = records[i].exchangeRate;
                                    lvDoc[v].note = records[i].note;
                                    lvDoc[v].sourceId = records[i].sourceId;
                                    // currencyId keeps the parentId of the source record; the
                                    // sourceId branch above matches against it when later records
                                    // refer to this one.
                                    lvDoc[v].currencyId = records[i].parentId;
                                    lvDoc[v].factor = lvAr[k].balance;
                                }
                            }
                        }
                    
                        // From here the insert loop reads the expanded rows and their last index
                        // instead of the input array.
                        records = lvDoc;
                        this.versionCode = v;
                    } else {
                        this.versionCode = lvPos;
                    }
                } else {
                    this.versionCode = lvPos;
                }
            
                // lvPos now holds the last index of whichever array records refers to.
                lvPos = this.versionCode;
            }
        
            // k numbers inserted rows from 1 and counts only rows actually inserted, so skipped
            // records leave no gaps in Number.
            k = 0;
        
            // The outer loop runs once, with i equal to 0.
            for (i = 0; i <= 0; i ++) {
                for (v = 0; v <= lvPos; v ++) {
                    // Rows whose companyId equals GUID_EMPTY are skipped and not numbered.
                    if (! records[v].companyId.equals(GUID_EMPTY)) {
                        // Every row that is inserted needs a non empty reference and description,
                        // bound below as Date and DateTime; one missing value ends the call with
                        // an exception.
                        if (records[v].reference.equals("") || records[v].description.equals("")) {
                            throw new Exception("Error Date Items");
                        } else {
                            if (records[v].parentId.equals(GUID_EMPTY)) {
                                records[v].parentId = ArbSQLGlobal.newGuid();
                            }
                        
                            k = k + 1;
                            ArbDbStatement lvStmt = AppHelper.getWriteDb().compileStatement(" insert into EntryBondsItems "
                                                                      + " (Number, GUID, AccountGUID, ContraAccGUID, Debit, Credit, "
                                                                      + "CostGUID, CurrencyGUID, CurrencyVal, Date, DateTime, Notes, ParentVatGUID, ParentGUID) "
                                                                      + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                        
                            // Mapping: companyId and userId go to AccountGUID and ContraAccGUID,
                            // openingBalance and closingBalance to Debit and Credit, costCenterId
                            // to CurrencyGUID, exchangeRate to CurrencyVal and sourceId to
                            // ParentVatGUID. Every row gets lvBill as ParentGUID.
                            lvStmt.bindInt(1, k);
                            lvStmt.bindGuid(2, records[v].parentId);
                            lvStmt.bindGuid(3, records[v].companyId);
                            lvStmt.bindGuid(4, records[v].userId);
                            lvStmt.bindDouble(5, records[v].openingBalance);
                            lvStmt.bindDouble(6, records[v].closingBalance);
                            lvStmt.bindGuid(7, records[v].accountId);
                            lvStmt.bindGuid(8, records[v].costCenterId);
                            lvStmt.bindDouble(9, records[v].exchangeRate);
                            lvStmt.bindDate(10, records[v].reference);
                            lvStmt.bindDateTime(11, records[v].description);
                            lvStmt.bindStr(12, records[v].note);
                            lvStmt.bindGuid(13, records[v].sourceId);
                            lvStmt.bindGuid(14, lvBill);
                            
                            // A new statement is compiled for each row, and close runs even when
                            // executeInsert throws.
                            try {
                                lvStmt.executeInsert();
                            } finally {
                                lvStmt.close();
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Rethrows the original throwable unchanged instead of wrapping it, including checked
            // exceptions the signature does not declare.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the text between path=" and the next double quote, or "" when either is missing. For
     * <Index3 Left="10" Top="5"> with path Top the result is 5. It is a plain substring search, so
     * the first occurrence of path=" anywhere in the line wins, and entities are not decoded.
     */
    public final String getXmlAttribute(final String value, final String path) {
        String s1 = value.trim();
        int v1 = s1.indexOf(path+"=\"");
    
        if (v1 >= 0) {
            String s2 = s1.substring(v1+(path+"=\"").length());
            v1 = s2.indexOf("\"");
        
            if (v1 >= 0) {
                return s2.substring(0, v1);
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Returns the first element whose type is 2, or null when none has it or the array is empty.
     */
    public final ReportItem findBandElement(final ReportItem[] lvAr) {
        for (int i = 0; i < lvAr.length; i ++) {
            if (lvAr[i].type == 2) {
                return lvAr[i];
            }
        }
    
        return null;
    }

    /**
     * True only when the trimmed line begins with < followed by the tag, so Index also matches
     * <Index12.
     */
    public final boolean isTagLine(final String lvStr, final String tag) {
        return lvStr.trim().indexOf("<"+tag) == 0;
    }

    /**
     * Fills one slot of lvAr from an Index line and returns that slot's index. Information lines
     * only update versionCode; they and all other lines return -1.
     */
    public final int parseLine(final String lvStr, final ReportItem[] lvAr) {
        if (isTagLine(lvStr, "Index")) {
            int v1, v2;
            int v, lvType;
            ReportItem lvItem;
            String lvTemp;
        
            lvTemp = "";
        
            // The slot number comes from the tag name: the text after the first < and up to the
            // first space, with Index removed, so <Index7 Type=... gives 7. A line with no space
            // gives -1.
            String s1 = lvStr.trim();
            v1 = s1.indexOf("<");
        
            if (v1 >= 0) {
                v2 = s1.indexOf(" ");
                if (v2 >= 0) {
                    lvTemp = s1.substring(v1+1, v2);
                }
            }
        
            v = ArbConvert.StrToInt(lvTemp.replace("Index", ""), -1);
        
            // The number must be below lvAr.length, or the array access throws. If that slot is in
            // use (type other than 1), the first free slot is reset and used instead; with no free
            // slot, the numbered slot is overwritten without a reset.
            if (v >= 0) {
                if (lvAr[v].type != 1) {
                    //---Find a empty item
                    for (int i1 = 0; i1 < lvAr.length; i1 ++) {
                        if (lvAr[i1].type == 1) {
                            v = i1;
                        
                            lvAr[v].reset();
                        
                            break;
                        }
                    }
                }
            
                lvItem = lvAr[v];
            
                // Type and Parent are mapped to codes through codeOf, so an unknown or absent name
                // gives 1.
                lvType = codeOf(getXmlAttribute(lvStr, "Type"));
            
                lvItem.type = lvType;
            
                lvItem.bandId = codeOf(getXmlAttribute(lvStr, "Parent"));
            
                // LineThickness falls back to 1 and IsRightToLeft to true, as the second arguments
                // to ArbConvert give; the other numeric and boolean attributes are converted
                // without a fallback.
                lvItem.left = ArbConvert.StrToInt(getXmlAttribute(lvStr, "Left"));
                lvItem.top = ArbConvert.StrToInt(getXmlAttribute(lvStr, "Top"));
                lvItem.height = ArbConvert.StrToInt(getXmlAttribute(lvStr, "Height"));
                lvItem.width = ArbConvert.StrToInt(getXmlAttribute(lvStr, "Width"));
                lvItem.margins = ArbConvert.StrToInt(getXmlAttribute(lvStr, "Margins"));
                lvItem.borderWidth = ArbConvert.StrToInt(getXmlAttribute(lvStr, "LineThickness"), 1);
                lvItem.text = getXmlAttribute(lvStr, "Text");
                // Attribute and field names differ here: FieldList fills textExpression,
                // WorkFormula fills styleAttribute and MathFormula fills expression.
                lvItem.fieldName = getXmlAttribute(lvStr, "FieldName");
                lvItem.textExpression = getXmlAttribute(lvStr, "FieldList");
                lvItem.formula = getXmlAttribute(lvStr, "Formula");
                lvItem.styleAttribute = getXmlAttribute(lvStr, "WorkFormula");
                lvItem.expression = getXmlAttribute(lvStr, "MathFormula");
            
                // Colours are stored as read; scaleLayout later converts them with
                // ArbConvert.getColorHexTrans.
                lvItem.borderColor = ArbConvert.StrToInt(getXmlAttribute(lvStr, "BorderColor"));
                lvItem.backColor = ArbConvert.StrToInt(getXmlAttribute(lvStr, "BackColor"));
                lvItem.textColor = ArbConvert.StrToInt(getXmlAttribute(lvStr, "TextColor"));
            
                // Each enumerated attribute below follows one pattern: set a default, then take
                // the first candidate from QueryBuilder.enumValues whose ReportItem.codeName
                // equals the attribute text. The defaults are 1 for borderStyle, dataType,
                // borderType, kind and imageBox, and 2 for textAlign, lineAlign and sizePaper.
                String lvLineStyle = getXmlAttribute(lvStr, "LineStyle");
            
                lvItem.borderStyle = 1;
            
                for (int lineStyle : QueryBuilder.enumValues(5)) {
                    if (lvLineStyle.equals(ReportItem.codeName(lineStyle))) {
                        lvItem.borderStyle = lineStyle;
                        break;
                    }
                }
            
                String lvTextAlign = getXmlAttribute(lvStr, "TextAlign");
            
                lvItem.textAlign = 2;
            
                for (int textAlign : QueryBuilder.enumValues(3)) {
                    if (lvTextAlign.equals(ReportItem.codeName(textAlign))) {
                        lvItem.textAlign = textAlign;
                        break;
                    }
                }
            
                String lvLineAlign = getXmlAttribute(lvStr, "LineAlign");
            
                lvItem.lineAlign = 2;
            
                for (int lineAlign : QueryBuilder.enumValues(3)) {
                    if (lvLineAlign.equals(ReportItem.codeName(lineAlign))) {
                        lvItem.lineAlign = lineAlign;
                        break;
                    }
                }
            
                String lvFormatField = getXmlAttribute(lvStr, "FormatField");
            
                lvItem.dataType = 1;
            
                for (int formatField : QueryBuilder.enumValues(19)) {
                    if (lvFormatField.equals(ReportItem.codeName(formatField))) {
                        lvItem.dataType = formatField;
                        break;
                    }
                }
            
                String lvBorderStyle = getXmlAttribute(lvStr, "BorderStyle");
            
                lvItem.borderType = 1;
            
                for (int borderStyle : QueryBuilder.enumValues(15)) {
                    if (lvBorderStyle.equals(ReportItem.codeName(borderStyle))) {
                        lvItem.borderType = borderStyle;
                        break;
                    }
                }
            
                String lvSpecialField = getXmlAttribute(lvStr, "SpecialField");
            
                lvItem.kind = 1;
            
                for (int specialField : QueryBuilder.enumValues(74)) {
                    if (lvSpecialField.equals(ReportItem.codeName(specialField))) {
                        lvItem.kind = specialField;
                        break;
                    }
                }
            
                String lvImageBox = getXmlAttribute(lvStr, "ImageBox");
                
                lvItem.imageBox = 1;
            
                for (int imageBox : QueryBuilder.enumValues(11)) {
                    if (lvImageBox.equals(ReportItem.codeName(imageBox))) {
                        lvItem.imageBox = imageBox;
                        break;
                    }
                }
            
                String lvSizePaper = getXmlAttribute(lvStr, "SizePaper");
                
                lvItem.sizePaper = 2;
            
                for (int sizePaper : QueryBuilder.enumValues(3)) {
                    if (lvSizePaper.equals(ReportItem.codeName(sizePaper))) {
                        lvItem.sizePaper = sizePaper;
                        break;
                    }
                }
            
                lvItem.fontName = getXmlAttribute(lvStr, "FontName");
                lvItem.fontSize = ArbConvert.StrToInt(getXmlAttribute(lvStr, "FontSize"));
                lvItem.fontBold = ArbConvert.StrToBool(getXmlAttribute(lvStr, "IsFontBold"));
                lvItem.fontItalic = ArbConvert.StrToBool(getXmlAttribute(lvStr, "IsFontItalic"));
                lvItem.fontUnderline = ArbConvert.StrToBool(getXmlAttribute(lvStr, "IsFontUnderline"));
                lvItem.fontStrikeout = ArbConvert.StrToBool(getXmlAttribute(lvStr, "IsFontStrikeout"));
                lvItem.transparent = ArbConvert.StrToBool(getXmlAttribute(lvStr, "IsTransparent"));
                // IsZero fills formatted and IsAutoHide fills hideIfEmpty.
                lvItem.formatted = ArbConvert.StrToBool(getXmlAttribute(lvStr, "IsZero"));
                lvItem.hideIfEmpty = ArbConvert.StrToBool(getXmlAttribute(lvStr, "IsAutoHide"));
                lvItem.rightToLeft = ArbConvert.StrToBool(getXmlAttribute(lvStr, "IsRightToLeft"), true);
            
                return v;
            }
            return -1;
        } else if (isTagLine(lvStr, "Information")) {
            // Overwrites the constructor's value; if a file has several Information lines, the
            // last one read wins.
            this.versionCode = ArbConvert.StrToInt(getXmlAttribute(lvStr, "VersionCode"));
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Fills lvAr from a report file through parseLine, one line at a time. With isFullName the
     * name is used as a path. Otherwise reports/<name>.rpg under the app directory is tried, and
     * if that file does not exist the same relative path is opened from the app assets.
     */
    public final void loadReport(String lvReportName, final ReportItem[] lvAr, final boolean isFullName) throws IOException {
        {
            {
                String lvFileName;
                // Every slot is marked free first, so parseLine can take free slots and slots the
                // report does not use stay type 1. The elements of lvAr must already exist.
                for (int v = 0; v < lvAr.length; v = v+1) {
                    lvAr[v].type = 1;
                }
            
                if (isFullName) {
                    lvFileName = lvReportName;
                } else {
                    String lvReportFile = lvReportName + ".rpg";
                
                    if (lvReportFile.equals("")) {
                        lvFileName = null;
                    } else {
                        lvFileName = AppPaths.getAppDir() + "reports" + File.separator + lvReportFile;
                    
                        // Existence is checked relative to FileHelper.getBaseDir(). A found file
                        // is opened through its resolved path; a missing one leaves "", which
                        // selects the assets below.
                        File documentFile = new File(FileHelper.getBaseDir(), lvFileName);
                        if (documentFile.exists())
                            lvFileName = documentFile.getPath();
                        else
                            lvFileName = "";
                    }
                }
            
                InputStreamReader in;
            
                if (! lvFileName.equals("")) {
                    ArbGlobal.addMes("----------loadFile: "+ lvFileName);
                
                    in = new InputStreamReader(new FileInputStream(lvFileName));
                } else {
                    ArbGlobal.addMes("----------loadFile Assets: "+ lvReportName);
                
                    in = new InputStreamReader(AppHelper.activity.getAssets().open("reports/" +lvReportName+".rpg"));
                }
            
                // Both readers are closed in finally, so a read error still releases the file or
                // asset stream. parseLine's return values are ignored.
                BufferedReader inputStream = new BufferedReader(in);
            
                String line;
                try {
                    while ((line = inputStream.readLine()) != null) {
                        parseLine(line, lvAr);
                    }
                } finally {
                    inputStream.close();
                    in.close();
                }
            }
        }
    }

    /**
     * Turns encoded line breaks into \n. The CR LF pair is replaced first so it becomes one
     * newline: a&#xD;&#xA;b gives a, newline, b rather than two newlines.
     */
    public final String decodeEntities(String lvStr) {
        lvStr = lvStr.replace("&#xD;&#xA;", "\n");
        lvStr = lvStr.replace("&#xA;", "\n");
        lvStr = lvStr.replace("&#xD;", "\n");
    
        return lvStr;
    }

    /**
     * Adjusts a loaded layout in place. It may add a footer text item, caret mark rows and thin
     * full height items, then scales every used item and converts its colours. Added items take
     * free type 1 slots, and an addition is skipped when none is left. Scaling runs last so added
     * items are scaled too; each call multiplies the sizes again.
     */
    public final void scaleLayout(final ReportItem[] lvAr, final double plusRate, final int maxRepeatPage, final boolean oneRepeatLine) {
        int i, k, pos, max, v, lvWidth, lvMaxRight, lvMaxHeight;
        boolean lbRightToLeft;
        String mark;
        
        // Font sizes grow faster than the layout
        double fontRate = plusRate + (plusRate / 3);
    
        // With plusRate 1.5, fontRate starts at 2.0; a SettingsStore.resolutionFontPrint above 1
        // adds that setting divided by 10.
        if (SettingsStore.resolutionFontPrint > 1) {
            fontRate = fontRate + (SettingsStore.resolutionFontPrint / 10);
        }
    
        ArbGlobal.addMes("plusRate: " + plusRate);
    
        // When PosAppHelper.isLicenseExpired() is true, a text item is added under the type 8
        // items. The scan keeps the width and direction of the last type 2 item, the lowest bottom
        // and last index among type 8 items, and the leftmost left and rightmost right edges of
        // type 9 and 13 items.
        if (PosAppHelper.isLicenseExpired()) {
            lvWidth = 0;
            pos = 0;
            lbRightToLeft = true;
            max = -1;
            lvMaxRight = -1;
            lvMaxHeight = 0;
        
            for (i = 0; i < lvAr.length; i ++) {
                if (lvAr[i].type == 2) {
                    lvWidth = lvAr[i].width;
                
                    lbRightToLeft = lvAr[i].rightToLeft;
                } else {
                    if (lvAr[i].type == 8) {
                        if (lvMaxHeight < (lvAr[i].top + lvAr[i].height)) {
                            lvMaxHeight = lvAr[i].top + lvAr[i].height;
                        }
                    
                        pos = i;
                    
                    } else if ((lvAr[i].type == 9)
                               || (lvAr[i].type == 13)) {
                        v = lvAr[i].left;
                    
                        if ((max > v) || (max == -1)) {
                            max = v;
                        }
                    
                        v = lvAr[i].left+lvAr[i].width;
                    
                        if ((lvMaxRight < v) || (lvMaxRight == -1)) {
                            lvMaxRight = lvAr[i].left+lvAr[i].width;
                        }
                    }
                }
            }
        
            i = -1;
        
            for (v = 0; v < lvAr.length; v = v+1) {
                if (lvAr[v].type == 1) {
                    //---Find a empty item
                    i = v;
                
                    lvAr[i].reset();
                
                    break;
                }
            }
        
            // Without type 9 or 13 items, the text spans from width/8 to width minus that amount;
            // width 800 gives left 100 and width 600.
            if (i != -1) {
                if (max == -1) {
                    max = lvWidth/8;
                }
            
                if (lvMaxRight == -1) {
                    lvMaxRight = lvWidth-max;
                }
            
                // The type 8 item at pos grows by 20 to hold the new 20 high item. With no type 8
                // item, pos stays 0 and item 0 grows instead.
                lvAr[pos].height = lvAr[pos].height+20;
                lvAr[i].type = 9;
                lvAr[i].bandId = 8;
                lvAr[i].left = max;
                lvAr[i].top = lvMaxHeight;
                lvAr[i].height = 20;
                lvAr[i].width = lvMaxRight-max;
                lvAr[i].text = AppHelper.getString(R.string.printed_goldenaccounting_software);
            
                lvAr[i].fontItalic = true;
            
                lvAr[i].rightToLeft = lbRightToLeft;
            
                lvAr[i].fontSize = 9;
                lvAr[i].lineAlign = 1;
            
                // textAlign takes 3 for a right to left layout and 1 otherwise, copying the
                // direction of the last type 2 item.
                if (lbRightToLeft) {
                    lvAr[i].textAlign = 3;
                } else {
                    lvAr[i].textAlign = 1;
                }
            }
        }
    
        // Adds one mark item for each page number v up to maxRepeatPage, holding v carets: ^, ^^
        // and ^^^ when the limit is 3.
        if (maxRepeatPage > 0) {
            for (v = 1; v <= maxRepeatPage; v++) {
                mark = "";
            
                for (pos = 0; pos < v; pos++) {
                    mark=mark+"^";
                }
            
                lvWidth = 0;
                lvMaxHeight = 0;
                pos = 0;
            
                // Width and lowest bottom are recomputed on each pass, so the 20 added to item pos
                // in the previous pass is counted.
                for (i = 0; i < lvAr.length; i++) {
                    if (lvAr[i].type == 2) {
                        lvWidth = lvAr[i].width;
                    } else {
                        if (lvAr[i].type == 8) {
                            if (lvMaxHeight < (lvAr[i].top + lvAr[i].height)) {
                                lvMaxHeight = lvAr[i].top + lvAr[i].height;
                            }
                        
                            pos = i;
                        }
                    }
                }
                
                i = -1;
            
                for (k = 0; k < lvAr.length; k = k+1) {
                    if (lvAr[k].type == 1) {
                        //---Find a empty item
                        i = k;
                    
                        lvAr[i].reset();
                    
                        break;
                    }
                }
            
                // The mark covers the middle half of the width: width 800 gives left 200 and width
                // 400.
                if (i != -1) {
                    lvAr[pos].height = (lvAr[pos].height+20);
                    lvAr[i].type = 9;
                    lvAr[i].bandId = 8;
                    lvAr[i].left = (lvWidth/4);
                    lvAr[i].top = lvMaxHeight;
                    lvAr[i].height = 20;
                    lvAr[i].width = (lvWidth/2);
                    lvAr[i].text = mark;
                    lvAr[i].textAlign = 2;
                }
            }
        }
    
        // For each item of types 3 to 8 with positive height, adds a black type 10 item 1 wide at
        // left 1 and top 0, as tall as that item, with bandId set to that item's type. The new
        // items are type 10, so the scan never matches them again.
        if (oneRepeatLine) {
            for (pos = 0; pos < lvAr.length; pos = pos+1) {
                if ((lvAr[pos].type == 3) || (lvAr[pos].type == 4)
                    || (lvAr[pos].type == 5) || (lvAr[pos].type == 6)
                    || (lvAr[pos].type == 7) || (lvAr[pos].type == 8)) {
                    if (lvAr[pos].height > 0) {
                        i = -1;
                    
                        for (k = 0; k < lvAr.length; k = k+1) {
                            if (lvAr[k].type == 1) {
                                //---Find a empty item
                                i = k;
                            
                                lvAr[i].reset();
                            
                                break;
                            }
                        }
                    
                        if (i != -1) {
                            lvAr[i].type = 10;
                            lvAr[i].bandId = lvAr[pos].type;
                            lvAr[i].left = 1;
                            lvAr[i].top = 0;
                            lvAr[i].height = lvAr[pos].height;
                            lvAr[i].width = 1;
                            lvAr[i].borderStyle = 2;
                            lvAr[i].backColor = Color.BLACK;
                            lvAr[i].borderColor = Color.BLACK;
                        
                            ArbGlobal.addMes("Add Line" + i);
                        }
                    }
                }
            }
        }
    
        // Scales every used item, and the casts truncate: left 15 at plusRate 1.5 becomes 22. Font
        // sizes use fontRate instead, and free slots are left unchanged.
        for (pos = 0; pos < lvAr.length; pos = pos+1) {
            if (lvAr[pos].type != 1) {
                lvAr[pos].left = (int) (lvAr[pos].left * plusRate);
                lvAr[pos].top = (int) (lvAr[pos].top * plusRate);
                lvAr[pos].margins = (int) (lvAr[pos].margins * plusRate);
                lvAr[pos].width = (int) (lvAr[pos].width * plusRate);
                lvAr[pos].height = (int) (lvAr[pos].height * plusRate);
                lvAr[pos].borderWidth = (int) (lvAr[pos].borderWidth * plusRate);
            
                lvAr[pos].fontSize = (int) (lvAr[pos].fontSize * fontRate);
            
                // Colours read as raw integers by parseLine are converted here, once per call.
                lvAr[pos].borderColor = ArbConvert.getColorHexTrans(lvAr[pos].borderColor);
                lvAr[pos].backColor = ArbConvert.getColorHexTrans(lvAr[pos].backColor);
                lvAr[pos].textColor = ArbConvert.getColorHexTrans(lvAr[pos].textColor);
            
                // Only text and formula get line break decoding.
                lvAr[pos].text = decodeEntities(lvAr[pos].text);
                lvAr[pos].formula = decodeEntities(lvAr[pos].formula);
            
                // SettingsStore.isPrintBoldFont forces bold on every used item; it never clears
                // bold.
                if (SettingsStore.isPrintBoldFont) {
                    lvAr[pos].fontBold = true;
                }
            }
        }
    }

    /**
     * For reports whose name starts with Bill, Pos or Bond, sets dataType 2 on type 13 items whose
     * fieldName is Number and whose dataType is still 1. That 1 is the value parseLine gives when
     * FormatField matches nothing. Other reports and items are left unchanged.
     */
    public final void upgradeLegacyFields(final ReportItem[] records, final String report) {
        {
            if (report.indexOf("Bill") == 0 || report.indexOf("Pos") == 0 || report.indexOf("Bond") == 0) {
                ArbGlobal.addMes("***UpdateFile_V2***");
                for (int v = 0; v < records.length; v++) {
                    {
                        if (records[v].type == 13
                            && records[v].dataType == 1) {
                            if (records[v].fieldName.equals("Number")) {
                                records[v].dataType = 2;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Lets a checked throwable leave a method as if it were unchecked: the cast to T is erased at
     * runtime, so the original object is thrown and no value is ever returned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
