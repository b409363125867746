/*
 * Backs a report ListView with the rows of one SQL query. The constructor copies every column of
 * every result row into a string grid, reformatting some columns by their type code. It then sizes
 * the per-row color arrays and RowData keys and installs itself on the ReportPreview. getView
 * paints each row from that grid and picks its colors from the selection, from per-row colors set
 * by applyRowColors, or from an even/odd stripe. Callers fill RowData through the setter methods,
 * and search and selectRow move the highlight. RowClickListener turns a tagged press into opening
 * a card, report or document for the row at selectedIndex.
 */
package acc.app.accapp;

import app.pos.AdapterNotifyRunnable;
import app.pos.LayoutUpdater;
import app.pos.PosAppHelper;

import acc.app.acclva.ActivationActivity;
import acc.app.acclva.ActivationRecordReport;
import acc.app.acclva.SalesActiveReport;
import acc.db.arbdatabase.CancelClickListener;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbFile;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;
import app.core.ArabicAlignDialog;
import app.currency.ColumnSpec;

import java.lang.reflect.Array;
import java.util.Objects;

public final class ReportGridAdapter extends BaseAdapter {
   public ListView listView;
   public ReportPreview preview;
   public ArabicAlignDialog progressDialog;
   public ColumnSpec[] columns;
   // Cell texts indexed as [column][row].
   public String[][] cells;
   public RowData[] rows;
   /**
    * Number of rows shown. It stays 0 if the constructor's query fails, so the list then stays
    * empty.
    */
   public int rowCount;
   /**
    * Row painted with selectedRowColor, or -1 for none. Set by selectRow and search. It is
    * separate from selectedIndex.
    */
   public int selectedRow;
   /**
    * Per-row text color, where -1 means unset and getView falls back to black. initRows fills both
    * color arrays with -1, and applyRowColors overwrites them.
    */
   public int[] rowTextColors;
   public int[] rowBackgroundColors;
   public int oddRowColor;
   public int selectedRowColor;
   /**
    * redRowIndex and greenRowIndex are column indexes, read only by RowViewHolder.setRowTextColor.
    * Both start at -1, so no column matches until they are assigned.
    */
   public int redRowIndex;
   public int greenRowIndex;
   /**
    * Column whose name is AMOUNT in any letter case, found while loading rows. It stays -1 when
    * the query returns no rows.
    */
   public int amountColumnIndex;
   /**
    * Row whose RowData keys RowClickListener reads for every tag. It starts at -1.
    */
   public int selectedIndex;

   /**
    * Loads the whole result set before the adapter is attached. Any exception is logged together
    * with the query instead of being thrown. The cursor is read once, cells is filled, and only
    * then are the row arrays sized and the adapter handed to the preview.
    */
   public ReportGridAdapter(ReportPreview reportPreview, ListView listView, ArbDbSQL sql, ColumnSpec[] columnSpecs, String query) {
      this.rowCount = 0;
      this.selectedRow = -1;
      this.redRowIndex = -1;
      this.greenRowIndex = -1;
      this.amountColumnIndex = -1;
      this.oddRowColor = -1;
      this.selectedRowColor = -1;
      this.selectedIndex = -1;

      try {
         this.listView = listView;
         this.preview = reportPreview;
         this.columns = columnSpecs;
         ArbDbCursor cursor = null;
         int rowIndex = -1;

         try {
            // Posted to the UI thread rather than run here. A failure is only logged, and loading
            // continues.
            reportPreview.runOnUiThread(new LayoutUpdater(this, null));
         } catch (Exception e) {
            ArbGlobal.addError("Acc770", e);
         }

         this.oddRowColor = AppHelper.getOddRowColor();
         this.selectedRowColor = AppHelper.getSelectedRowColor();

         try {
            cursor = sql.rawQuery(query);
            int countRow = cursor.getCountRow();
            ArbGlobal.addMes("Count: " + countRow);
            // Allocates a grid of [columns][rows]. For example, 3 column specs and 5 result rows
            // give cells[0..2][0..4], and the last cell is cells[2][4].
            this.cells = (String[][])Array.newInstance(String.class, new int[]{columnSpecs.length, countRow});

            // Every cell starts as an empty string, so a row the cursor never reaches holds ""
            // instead of null.
            for(int column = 0; column < this.cells.length; ++column) {
               for(int row = 0; row < this.cells[0].length; ++row) {
                  this.cells[column][row] = "";
               }
            }

            cursor.moveToFirst();

            // rowIndex starts at -1 and is incremented before each row is written. The first
            // cursor row therefore lands in index 0.
            for(; !cursor.isAfterLast(); cursor.moveToNext()) {
               ++rowIndex;

               for(int column = 0; column < columnSpecs.length; ++column) {
                  // Each cell first receives the raw string. Type codes 9 and 8 then reshape that
                  // string, while codes 5 and 4 re-read the column as a double and format the
                  // number. Other codes keep the raw text.
                  this.cells[column][rowIndex] = cursor.getStr(columnSpecs[column].columnName);
                  if (columnSpecs[column].dataType == 9) {
                     this.cells[column][rowIndex] = PosAppHelper.toDateOnly(this.cells[column][rowIndex]);
                  } else if (columnSpecs[column].dataType == 8) {
                     this.cells[column][rowIndex] = PosAppHelper.extractTime(this.cells[column][rowIndex]);
                  } else if (columnSpecs[column].dataType == 5) {
                     this.cells[column][rowIndex] = PosAppHelper.formatAmountWithSettings(cursor.getDouble(columnSpecs[column].columnName), false);
                  } else if (columnSpecs[column].dataType == 4) {
                     this.cells[column][rowIndex] = PosAppHelper.formatPriceWithFlag(cursor.getDouble(columnSpecs[column].columnName), false);
                  }

                  // Checked on every row, so this is only set when at least one row exists. With
                  // several AMOUNT columns, the last one wins.
                  if (columnSpecs[column].columnName.toUpperCase().equals("AMOUNT")) {
                     this.amountColumnIndex = column;
                  }
               }
            }
         } finally {
            // The cursor is closed even when formatting throws. The exception then reaches the
            // outer catch, which skips initRows and setAdapter.
            if (cursor != null) {
               cursor.close();
            }

         }

         // An empty result leaves rowIndex at -1, which gives rowCount 0. Five rows leave rowIndex
         // at 4, which gives 5.
         this.rowCount = rowIndex + 1;
         this.listView.setOnItemClickListener(new ItemClickListener(this));
         // Has to follow the query, because the color arrays and RowData array are sized from the
         // final rowCount.
         this.initRows(this.rowCount);
         // Done last, so that the preview only sees the adapter once cells and every per-row array
         // exist.
         reportPreview.setAdapter(this);
      } catch (Exception e) {
         ArbGlobal.addError("Acc1082", e, query);
      }

   }

   @Override
   public final int getCount() {
      return this.rowCount;
   }

   @Override
   public final Object getItem(int position) {
      // Returns the position itself, boxed. Row content lives in cells, not in an item object.
      return position;
   }

   @Override
   public final long getItemId(int position) {
      return (long)position;
   }

   @Override
   public final View getView(int position, View view, ViewGroup parent) {
      try {
         RowViewHolder holder;
         // A recycled view already carries its holder in its tag. Only a fresh inflation looks up
         // the TextViews.
         if (view == null) {
            holder = new RowViewHolder();
            holder.cellViews = new TextView[this.cells.length];
            LayoutInflater inflater = this.preview.getLayoutInflater();
            view = inflater.inflate(R.layout.box_preview, (ViewGroup)null);

            for(int column = 0; column < this.cells.length; ++column) {
               // Builds view names such as "text03" for column 3 and "text12" for column 12.
               // Columns 0 to 9 get the extra zero.
               String prefix = "text";
               if (column <= 9) {
                  prefix = prefix + "0";
               }

               String viewName = prefix + Integer.toString(column);
               int layoutId = ArbFile.getLayoutID(this.preview, viewName);
               // A zero id is treated as not found. That column then binds to the "text00" view,
               // so it shares that view with column 0.
               if (layoutId != 0) {
                  holder.cellViews[column] = (TextView)view.findViewById(layoutId);
               } else {
                  layoutId = ArbFile.getLayoutID(this.preview, "text00");
                  holder.cellViews[column] = (TextView)view.findViewById(layoutId);
               }
            }

            try {
               this.preview.runOnUiThread(new LayoutUpdater(this, view));
            } catch (Exception e) {
               ArbGlobal.addError("Acc770", e);
            }

            view.setTag(holder);
         } else {
            holder = (RowViewHolder)view.getTag();
         }

         // Null cells are shown as empty text. A recycled view therefore never keeps text from an
         // earlier row.
         for(int column = 0; column < this.cells.length; ++column) {
            if (this.cells[column][position] != null) {
               holder.cellViews[column].setText(this.cells[column][position]);
            } else {
               holder.cellViews[column].setText("");
            }
         }

         // Background priority is the selection first, then a per-row color other than -1, then
         // the stripe. Even rows use -1, which as ARGB equals Color.WHITE, and odd rows use
         // oddRowColor.
         if (this.selectedRow == position) {
            holder.setRowBackground(this.selectedRowColor, this.cells.length);
         } else if (this.rowBackgroundColors[position] != -1) {
            holder.setRowBackground(this.rowBackgroundColors[position], this.cells.length);
         } else if (position % 2 == 0) {
            holder.setRowBackground(-1, this.cells.length);
         } else {
            holder.setRowBackground(this.oddRowColor, this.cells.length);
         }

         // Selected rows always get opaque black text, whatever per-row
         // text color is set.
         if (this.selectedRow == position) {
            holder.setRowTextColor(Color.BLACK, this.cells.length);
         } else if (this.rowTextColors[position] != -1) {
            holder.setRowTextColor(this.rowTextColors[position], this.cells.length);
         } else {
            holder.setRowTextColor(Color.BLACK, this.cells.length);
         }
      } catch (Exception e) {
         ArbGlobal.addError("Acc302", e);
      }

      return view;
   }

   /**
    * Indexes at or beyond rows.length are ignored silently. A negative index throws, and the
    * exception is caught and logged. The same holds for the other row setters.
    */
   public final void setPosGuid(int index, String guid) {
      try {
         if (this.rows.length > index) {
            this.rows[index].posGuid = guid;
         }
      } catch (Exception e) {
         ArbGlobal.addError("Acc043", e);
      }

   }

   public final void setMaterialGuid(int index, String guid) {
      try {
         if (this.rows.length > index) {
            this.rows[index].materialGuid = guid;
         }
      } catch (Exception e) {
         ArbGlobal.addError("Acc043", e);
      }

   }

   public final void setBillGuid(int index, String guid) {
      try {
         if (this.rows.length > index) {
            this.rows[index].billGuid = guid;
         }
      } catch (Exception e) {
         ArbGlobal.addError("Acc043", e);
      }

   }

   public final void setCustomerGuid(int index, String guid) {
      try {
         if (this.rows.length > index) {
            this.rows[index].customerGuid = guid;
         }
      } catch (Exception e) {
         ArbGlobal.addError("Acc043", e);
      }

   }

   // Reads per-row color codes from the given background and text columns.
   public final void applyRowColors(int backgroundColumn, int textColumn) {
      try {
         // Loops over every loaded row, so it must run after the constructor. For example, a
         // background cell "4" becomes Color.BLUE. A "0" becomes -1, which leaves that row on the
         // default stripe.
         for(int row = 0; row < this.cells[0].length; ++row) {
            int backgroundCode = ArbConvert.StrToInt(this.cells[backgroundColumn][row]);
            int textCode = ArbConvert.StrToInt(this.cells[textColumn][row]);
            this.rowBackgroundColors[row] = this.colorForCode(backgroundCode);
            this.rowTextColors[row] = this.colorForCode(textCode);
         }
      } catch (Exception e) {
         ArbGlobal.addError("Acc037", e);
      }
   }

   /**
    * Sets the highlighted row and posts a notify to the UI thread so getView repaints with the new
    * colors.
    */
   public final void selectRow(int row) {
      try {
         this.selectedRow = row;

         try {
            this.preview.runOnUiThread(new AdapterNotifyRunnable(this));
         } catch (Exception e) {
            ArbGlobal.addError("Acc218", e);
         }

         // Scrolls the list so the chosen row is visible.
         this.listView.setSelection(row);
      } catch (Exception e) {
         ArbGlobal.addError("Acc704", e);
      }

   }

   /**
    * Replaces rowCount and all per-row state. Any GUIDs or colors set earlier are discarded, so it
    * must run before the setters.
    */
   public final void initRows(int count) {
      this.rowCount = count;
      this.rowTextColors = new int[this.rowCount];

      for(int row = 0; row < this.rowCount; ++row) {
         this.rowTextColors[row] = -1;
      }

      this.rowBackgroundColors = new int[this.rowCount];

      for(int row = 0; row < this.rowCount; ++row) {
         this.rowBackgroundColors[row] = -1;
      }

      // Each row gets its own RowData holding the default keys until a setter changes them.
      this.rows = new RowData[this.rowCount];

      for(int row = 0; row < this.rowCount; ++row) {
         this.rows[row] = new RowData();
      }

   }

   // Selects the first row with an exact match, then the first with a partial match.
   public final boolean search(String text) {
      try {
         int row;
         for(row = 0; row < this.rowCount; ++row) {
            for(int column = 0; column < this.columns.length; ++column) {
               // The exact pass scans every row before any partial match is tried. Searching "12"
               // therefore selects a row holding "12" even when an earlier row holds "112". Only
               // columns marked searchable are compared, and the match is case-sensitive.
               if (this.columns[column].searchable && this.cells[column][row].equals(text)) {
                  this.selectRow(row);
                  return true;
               }
            }
         }

         for(row = 0; row < this.rowCount; ++row) {
            for(int column = 0; column < this.columns.length; ++column) {
               // Second pass, reached only when no exact match exists anywhere. It selects the
               // first row whose searchable cell contains the text.
               if (this.columns[column].searchable && this.cells[column][row].indexOf(text) >= 0) {
                  this.selectRow(row);
                  return true;
               }
            }
         }

         // With no match the highlight is cleared and the list is repainted, and the method
         // returns false.
         this.selectedRow = -1;

         try {
            this.preview.runOnUiThread(new AdapterNotifyRunnable(this));
         } catch (Exception e) {
            ArbGlobal.addError("Acc218", e);
         }

         return false;
      } catch (Exception e) {
         ArbGlobal.addError("Acc703", e);
         return false;
      }
   }

   /**
    * Looks up the POS record's pattern type and pattern GUID, and checks view permission before
    * opening the screen. If no row matches, nothing opens and no message is shown.
    */
   public final void openPos(String guid) {
      try {
         String sql = " select PosPatterns.Type, Pos.PosPatternsGUID as PatternsGUID from Pos " + " inner join PosPatterns on PosPatterns.Guid = Pos.PosPatternsGUID " + " where Pos.GUID = '" + escapeSql(guid) + "' ";
         ArbDbCursor cursor = null;

         try {
            cursor = AppHelper.getDatabase().rawQuery(sql);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
               int type = cursor.getInt("Type");
               String patternsGuid = cursor.getGuid("PatternsGUID");
               if (PosAppHelper.canView(patternsGuid)) {
                  Intent intent;
                  // Pattern type 1 opens PosSales, and any other type opens PosTouchBase.
                  if (type == 1) {
                     intent = new Intent(this.preview, PosSales.class);
                  } else {
                     intent = new Intent(this.preview, PosTouchBase.class);
                  }

                  intent.putExtra("GUID", guid);
                  intent.putExtra("PatternsGUID", patternsGuid);
                  this.preview.startActivity(intent);
               } else {
                  AppHelper.showMessage(R.string.mes_you_permission_access);
               }
            }
         } finally {
            if (cursor != null) {
               cursor.close();
            }

         }
      } catch (Exception e) {
         ArbGlobal.addError("Acc721", e);
      }

   }

   // Opens the bill, bond or entry document behind an entry GUID.
   public final void openBond(String guid) {
      try {
         // Left joins keep the entry row even when it has no bond or bill. Coalesce then fills a
         // missing type with 0 and a missing GUID with the same placeholder that RowData uses as
         // its default.
         String sql = " select Coalesce(BondsPatterns.Type, 0) as Type, Coalesce(Bills.GUID, '00000000-0000-0000-0000-000000000000') as BillGUID, Coalesce(Bills.BillsPatternsGUID, '00000000-0000-0000-0000-000000000000') as BillsPatternsGUID, Coalesce(Bonds.GUID, '00000000-0000-0000-0000-000000000000') as BondGUID, Coalesce(Bonds.BondsPatternsGUID, '00000000-0000-0000-0000-000000000000') as BondsPatternsGUID from EntryBonds  left join Bonds on Bonds.EntryGUID = EntryBonds.GUID  left join BondsPatterns on BondsPatterns.GUID = Bonds.BondsPatternsGUID  left join Bills on Bills.EntryGUID = EntryBonds.GUID  where EntryBonds.GUID = '" + escapeSql(guid) + "' ";
         ArbDbCursor cursor = AppHelper.getDatabase().rawQuery(sql);

         try {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
               String bondGuid = cursor.getGuid("BondGUID");
               String bondPatternsGuid = cursor.getGuid("BondsPatternsGUID");
               String billPatternsGuid = cursor.getGuid("BillsPatternsGUID");
               String billGuid = cursor.getGuid("BillGUID");
               // A linked bill takes precedence over a bond, and a bond takes precedence over the
               // bare entry.
               boolean noBill = billGuid.equals("00000000-0000-0000-0000-000000000000");
               if (!noBill) {
                  Intent billIntent = new Intent(this.preview, Bills.class);
                  billIntent.putExtra("GUID", billGuid);
                  billIntent.putExtra("PatternsGUID", billPatternsGuid);
                  this.preview.startActivity(billIntent);
               } else {
                  Intent intent;
                  if (!bondGuid.equals("00000000-0000-0000-0000-000000000000")) {
                     // A type of 0, which includes a bond with no pattern row, opens BondsSmart.
                     // Any other type opens Bonds.
                     if (cursor.getInt("Type") == 0) {
                        intent = new Intent(this.preview, BondsSmart.class);
                        intent.putExtra("GUID", bondGuid);
                        intent.putExtra("PatternsGUID", bondPatternsGuid);
                        this.preview.startActivity(intent);
                     } else {
                        intent = new Intent(this.preview, Bonds.class);
                        intent.putExtra("GUID", bondGuid);
                        intent.putExtra("PatternsGUID", bondPatternsGuid);
                        this.preview.startActivity(intent);
                     }
                  } else {
                     // With neither a bill nor a bond, the entry itself opens under the GUID that
                     // was passed in.
                     intent = new Intent(this.preview, EntryBonds.class);
                     intent.putExtra("GUID", guid);
                     this.preview.startActivity(intent);
                  }
               }
            }
         } finally {
            cursor.close();
         }
      } catch (Exception e) {
         ArbGlobal.addError("Acc1101", e);
      }
   }

   public final void openBills(String guid) {
      try {
         // Reads a single pattern GUID from Bills, then opens the bill only if that pattern may be
         // viewed.
         String patternsGuid = AppHelper.getDatabase().getValueGuid("Bills", "BillsPatternsGUID", "GUID = '" + escapeSql(guid) + "'");
         if (PosAppHelper.canView(patternsGuid)) {
            Intent intent = new Intent(this.preview, Bills.class);
            intent.putExtra("GUID", guid);
            intent.putExtra("PatternsGUID", patternsGuid);
            this.preview.startActivity(intent);
         } else {
            AppHelper.showMessage(R.string.mes_you_permission_access);
         }
      } catch (Exception e) {
         ArbGlobal.addError("Acc1101", e);
      }

   }

   public final void openPosBond(String guid) {
      try {
         // Same flow as openPos, but against PosBonds, and it always opens BondsPos when
         // permitted.
         String sql = " select PosBonds.BondsPatternsGUID as PatternsGUID from PosBonds " + " where PosBonds.GUID = '" + escapeSql(guid) + "' ";
         ArbDbCursor cursor = null;

         try {
            cursor = AppHelper.getDatabase().rawQuery(sql);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
               String patternsGuid = cursor.getGuid("PatternsGUID");
               if (PosAppHelper.canView(patternsGuid)) {
                  Intent intent = new Intent(this.preview, BondsPos.class);
                  intent.putExtra("GUID", guid);
                  intent.putExtra("PatternsGUID", patternsGuid);
                  this.preview.startActivity(intent);
               } else {
                  AppHelper.showMessage(R.string.mes_you_permission_access);
               }
            }
         } finally {
            if (cursor != null) {
               cursor.close();
            }

         }
      } catch (Exception e) {
         ArbGlobal.addError("Acc726", e);
      }

   }

   // Doubles single quotes so a value can sit inside a quoted SQL literal.
   private static String escapeSql(String value) {
      return value == null ? null : value.replace("'", "''");
   }

   // Maps a color code stored in the report to an ARGB color.
   public final int colorForCode(int code) {
      // Code 0 gives -1, which getView reads as "unset". Anything outside 0 to 10 gives -2.
      if (code == 0) {
         return -1;
      } else if (code == 1) {
         return Color.BLACK;
      } else if (code == 2) {
         return -509696;
      } else if (code == 3) {
         return -3803963;
      } else if (code == 4) {
         return Color.BLUE;
      } else if (code == 5) {
         return -14119615;
      } else if (code == 6) {
         return -16744448;
      } else if (code == 7) {
         return -5767168;
      } else if (code == 8) {
         return -1579547;
      } else if (code == 9) {
         return -983041;
      } else {
         // -2 is not the -1 sentinel, so getView applies it as a color instead of falling back.
         return code == 10 ? -1644826 : -2;
      }
   }

   /**
    * Same bounds rule as the GUID setters. The value is used by the activation tags of
    * RowClickListener.
    */
   public final void setActivationId(int index, int activationId) {
      try {
         if (this.rows.length > index) {
            this.rows[index].activationId = activationId;
         }
      } catch (Exception e) {
         ArbGlobal.addError("Acc043", e);
      }
   }

   /**
    * Static accessors for fields that code outside this instance reads.
    */
   public static int getSelectedIndex(ReportGridAdapter adapter) {
      return adapter.selectedIndex;
   }

   public static ArabicAlignDialog getProgressDialog(ReportGridAdapter adapter) {
      return adapter.progressDialog;
   }

   /**
    * Runs an action picked by the clicked view's Integer tag against rows[selectedIndex]. Each tag
    * is a distinct constant, so at most one branch acts. Views without an Integer tag throw, and
    * the exception is logged.
    */
   public final class RowClickListener implements View.OnClickListener {
      @Override
      public final void onClick(View view) {
         try {
            // Declared final so the dialog listener created below can read it after this method
            // returns.
            final int tag = (Integer)view.getTag();
            if (tag == 1) {
               // Tag 1 opens the document behind the row's bondGuid, treated as an entry GUID.
               ReportGridAdapter.this.openBond(ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].bondGuid);
            }

            // Tags 4, 11, 12 and 9 open card screens under a "GUID" extra. Tags 17, 2, 3 and 15
            // open account reports under "AccountGUID", and tags 7 and 10 open material reports
            // under "MaterialGUID".
            if (tag == 4) {
               Intent intent = new Intent(ReportGridAdapter.this.preview, CardAccounts.class);
               intent.putExtra("GUID", ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].accountGuid);
               ReportGridAdapter.this.preview.startActivity(intent);
            }

            if (tag == 11) {
               Intent intent = new Intent(ReportGridAdapter.this.preview, CardEmployees.class);
               intent.putExtra("GUID", ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].employeeGuid);
               ReportGridAdapter.this.preview.startActivity(intent);
            }

            if (tag == 12) {
               Intent intent = new Intent(ReportGridAdapter.this.preview, CardPermanences.class);
               intent.putExtra("GUID", ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].permanenceGuid);
               ReportGridAdapter.this.preview.startActivity(intent);
            }

            if (tag == 9) {
               Intent intent = new Intent(ReportGridAdapter.this.preview, CardCustomers.class);
               intent.putExtra("GUID", ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].customerGuid);
               ReportGridAdapter.this.preview.startActivity(intent);
            }

            if (tag == 17) {
               Intent intent = new Intent(ReportGridAdapter.this.preview, CustomerAccountStatementReport.class);
               intent.putExtra("AccountGUID", ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].customerGuid);
               ReportGridAdapter.this.preview.startActivity(intent);
            }

            if (tag == 2) {
               Intent intent = new Intent(ReportGridAdapter.this.preview, TrialBalanceReport.class);
               intent.putExtra("AccountGUID", ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].accountGuid);
               ReportGridAdapter.this.preview.startActivity(intent);
            }

            if (tag == 3) {
               Intent intent = new Intent(ReportGridAdapter.this.preview, LedgerReport.class);
               intent.putExtra("AccountGUID", ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].accountGuid);
               ReportGridAdapter.this.preview.startActivity(intent);
            }

            if (tag == 15) {
               Intent intent = new Intent(ReportGridAdapter.this.preview, ReconciliationBalance.class);
               intent.putExtra("AccountGUID", ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].ledgerAccountGuid);
               ReportGridAdapter.this.preview.startActivity(intent);
            }

            if (tag == 5) {
               Intent intent = new Intent(ReportGridAdapter.this.preview, CardMaterials.class);
               intent.putExtra("GUID", ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].materialGuid);
               ReportGridAdapter.this.preview.startActivity(intent);
            }

            if (tag == 6) {
               // Tag 6 passes the row's posGuid to openBills as a bill GUID.
               ReportGridAdapter.this.openBills(ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].posGuid);
            }

            if (tag == 7) {
               Intent intent = new Intent(ReportGridAdapter.this.preview, MaterialsInventoryReport.class);
               intent.putExtra("MaterialGUID", ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].materialGuid);
               ReportGridAdapter.this.preview.startActivity(intent);
            }

            if (tag == 10) {
               Intent intent = new Intent(ReportGridAdapter.this.preview, ArticleMovementReport.class);
               intent.putExtra("MaterialGUID", ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].materialGuid);
               ReportGridAdapter.this.preview.startActivity(intent);
            }

            if (tag == 8) {
               // Tag 8 passes the row's billGuid to openPos as a POS GUID.
               ReportGridAdapter.this.openPos(ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].billGuid);
            }

            if (tag == 13) {
               ReportGridAdapter.this.openPosBond(ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].bondsGuid);
            }

            String usageGuid;
            if (tag == 14) {
               // Passes the first non-empty document GUID of the row.
               Intent intent = new Intent(ReportGridAdapter.this.preview, RecordUsageStatusReport.class);
               // The candidates are tried in the order billGuid, bondsGuid, posGuid, posBillGuid.
               // A value equal to the default placeholder or empty is skipped. Each one is sent
               // under the same "BillGUID" key. If none qualifies, the report still opens, without
               // the extra.
               if (!ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].billGuid.equals("00000000-0000-0000-0000-000000000000") && !ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].billGuid.equals("")) {
                  usageGuid = ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].billGuid;
                  intent.putExtra("BillGUID", usageGuid);
               } else if (!ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].bondsGuid.equals("00000000-0000-0000-0000-000000000000") && !ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].bondsGuid.equals("")) {
                  usageGuid = ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].bondsGuid;
                  intent.putExtra("BillGUID", usageGuid);
               } else if (!ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].posGuid.equals("00000000-0000-0000-0000-000000000000") && !ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].posGuid.equals("")) {
                  usageGuid = ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].posGuid;
                  intent.putExtra("BillGUID", usageGuid);
               } else if (!ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].posBillGuid.equals("00000000-0000-0000-0000-000000000000") && !ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].posBillGuid.equals("")) {
                  usageGuid = ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].posBillGuid;
                  intent.putExtra("BillGUID", usageGuid);
               }

               ReportGridAdapter.this.preview.startActivity(intent);
            }

            // Tags 16, 21 and 22 act only while PosAppHelper.isActivationActive() is true.
            // Otherwise the press does nothing beyond dismissing the dialog.
            if (tag == 16 && PosAppHelper.isActivationActive()) {
               Intent intent = new Intent(ReportGridAdapter.this.preview, ActivationActivity.class);
               intent.putExtra("ID", ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].activationId);
               ReportGridAdapter.this.preview.startActivity(intent);
            }

            if (tag == 21 && PosAppHelper.isActivationActive()) {
               Intent intent = new Intent(ReportGridAdapter.this.preview, ActivationRecordReport.class);
               intent.putExtra("ID", ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].activationId);
               ReportGridAdapter.this.preview.startActivity(intent);
            }

            if (tag == 22 && PosAppHelper.isActivationActive()) {
               Intent intent = new Intent(ReportGridAdapter.this.preview, SalesActiveReport.class);
               intent.putExtra("GUID", ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].customerGuid);
               ReportGridAdapter.this.preview.startActivity(intent);
            }

            if (tag == 18) {
               ReportPreview reportPreview = ReportGridAdapter.this.preview;
               ReportGridAdapter.RowData row = ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex];
               Objects.requireNonNull(row);
               Objects.requireNonNull(reportPreview);
            }

            if (tag == 19 || tag == 20) {
               AlertDialog.Builder builder = new AlertDialog.Builder(ReportGridAdapter.this.preview);
               // Tag 20 asks about recovering a bond, and tag 19 asks about recovering a bill.
               builder.setMessage(tag == 20 ? ReportGridAdapter.this.preview.getLang(R.string.meg_want_recover_bond) : ReportGridAdapter.this.preview.getLang(R.string.meg_want_recover_bill));
               builder.setCancelable(false);
               builder.setPositiveButton(ReportGridAdapter.this.preview.getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     ReportPreview reportPreview;
                     String recoverGuid;
                     // Runs later, when OK is pressed. It reads selectedIndex at that moment, not
                     // at the moment of the original click.
                     if (tag == 20) {
                        reportPreview = ReportGridAdapter.this.preview;
                        recoverGuid = ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].bondRecoverGuid;
                     } else {
                        reportPreview = ReportGridAdapter.this.preview;
                        recoverGuid = ReportGridAdapter.this.rows[ReportGridAdapter.this.selectedIndex].billRecoverGuid;
                     }

                     reportPreview.recover(recoverGuid);
                  }
               });
               // Cancel only closes the dialog, and nothing is recovered.
               builder.setNegativeButton(ReportGridAdapter.this.preview.getLang(R.string.acc_cancel), new CancelClickListener());
               builder.create().show();
            }
         } catch (Exception e) {
            ArbGlobal.addError("Acc1100", e);
         } finally {
            // Runs after every tag, including after a caught exception. The progress dialog closes
            // even while a recover confirmation is still open.
            ReportGridAdapter.this.progressDialog.dismiss();
         }

      }
   }

   /**
    * Caches one TextView per grid column for a row view, stored in that view's tag.
    */
   public final class RowViewHolder {
      public TextView[] cellViews;

      /**
       * count is the column count passed by getView. The cellViews array is sized to that same
       * count.
       */
      public final void setRowBackground(int color, int count) {
         for(int column = 0; column < count; ++column) {
            this.cellViews[column].setBackgroundColor(color);
         }

      }

      public final void setRowTextColor(int color, int count) {
         for(int column = 0; column < count; ++column) {
            // This is compared with the column index. The red, green and amount column colors
            // override the row's text color, including on the selected row.
            if (ReportGridAdapter.this.redRowIndex == column) {
               this.cellViews[column].setTextColor(Color.RED);
            } else if (ReportGridAdapter.this.greenRowIndex == column) {
               this.cellViews[column].setTextColor(Color.GREEN);
            } else if (ReportGridAdapter.this.amountColumnIndex == column) {
               this.cellViews[column].setTextColor(Color.BLUE);
            } else {
               this.cellViews[column].setTextColor(color);
            }
         }

      }
   }

   /**
    * Navigation keys for one row, filled by the setter methods. Every GUID starts as the same
    * placeholder, and activationId starts at 0.
    */
   public static final class RowData {
      public String materialGuid = "00000000-0000-0000-0000-000000000000";
      public String accountGuid = "00000000-0000-0000-0000-000000000000";
      public String customerGuid = "00000000-0000-0000-0000-000000000000";
      public String bondGuid = "00000000-0000-0000-0000-000000000000";
      public String billGuid = "00000000-0000-0000-0000-000000000000";
      public String posGuid = "00000000-0000-0000-0000-000000000000";
      public String posBillGuid = "00000000-0000-0000-0000-000000000000";
      public String bondsGuid = "00000000-0000-0000-0000-000000000000";
      public String employeeGuid = "00000000-0000-0000-0000-000000000000";
      public String permanenceGuid = "00000000-0000-0000-0000-000000000000";
      public String ledgerAccountGuid = "00000000-0000-0000-0000-000000000000";
      public String billRecoverGuid = "00000000-0000-0000-0000-000000000000";
      public String bondRecoverGuid = "00000000-0000-0000-0000-000000000000";
      public int activationId = 0;
   }
}
