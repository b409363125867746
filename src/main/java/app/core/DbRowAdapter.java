/*
 * Loads the rows of a SQL query into an array of GuidItem cells and shows them in a list where
 * each list line holds up to ten cells side by side. loadRows runs the query and picks which
 * optional columns to read by finding their aliases in the SQL text. It fills items and sets count
 * to the number of list lines, padding the last line with null cells. getView builds or reuses a
 * box of columnCount cell views made by createRowViews and fills each one through bindRow. Each
 * cell's view tag holds its item index, which the listeners use to set selectedIndex, call the
 * overridable row hooks and redraw.
 */
package app.core;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import acc.db.arbdatabase.BaseActivity;
import acc.db.arbdatabase.SearchTableAdapter;

import app.pos.ItemsListLoader;
import app.pos.PosAppHelper;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbImage;

import com.Q_Link.smartpos.R;

//------------------------------------------------------------------------------
public class DbRowAdapter extends SearchTableAdapter
{
// PROPERTIES
//------------------------------------------------------------------------------
	public ArbDbSQL database;
	/**
	 * Activity used for inflating views, styling text and reading localized strings; set by
	 * loadRows.
	 */
	public BaseActivity host;
	/**
	 * Background colour of the null padding cells that fill out the last line.
	 */
	public int blankColor = -1118482;
	/**
	 * Index into items of the highlighted cell, not a list line; loadRows resets it to -1 so no
	 * cell is highlighted until one is chosen.
	 */
	public int selectedIndex = 0;
	public boolean highlightSelected = true;
	/**
	 * Cells per list line; loadRows clamps it to 1..10 to match the ten column slots of RowTag,
	 * and may lower it when compactSingleRow applies.
	 */
	public int columnCount = 4;
	/**
	 * One past the items index of the last row read, including the main row slot when hasMainRow
	 * is set.
	 */
	public int lastPosition = 0;
	/**
	 * Colour for the selected cell and for the pressed state of the other cells; read from
	 * AppHelper on each load.
	 */
	public int selectedColor = 0;
	/**
	 * Drawable resource used when a cell has no bitmap and there is no defaultBitmap; 0 means hide
	 * the image instead.
	 */
	public int defaultImageRes = 0;
	/**
	 * If loadRows finds this changed from its initial value, it loads an image for it as
	 * defaultBitmap, the fallback picture for cells without their own.
	 */
	public String selectedGuid = "00000000-0000-0000-0000-000000000000";
	/**
	 * Currency that prices are rounded to when roundPrices is set.
	 */
	public String currencyGuid = "00000000-0000-0000-0000-000000000000";
	/**
	 * Layout of a single cell; any value other than this default makes customLayout true, which
	 * changes how images are drawn and allows the add button.
	 */
	public int rowLayout = R.layout.arb_db_row;
	/**
	 * Layout of a whole list line, which holds the ten cell containers linearLayout1..10.
	 */
	public int boxLayout = R.layout.arb_box_db;
	public boolean showCode = true;
	public boolean showNotes = false;
	public boolean showNotes2 = false;
	public boolean showPrice = false;
	public boolean showQty = false;
	public boolean showDate = false;
	public boolean showTime = false;
	public boolean customLayout = false;
	public boolean showImage = true;
	public boolean showFact = false;
	public boolean showUnityId = false;
	public boolean showUnityName = false;
	public boolean hasMainRow = false;
	public boolean showAddButton = false;
	/**
	 * Text appended to every shown price.
	 */
	public String priceSuffix = "";
	public boolean roundPrices = false;
	/**
	 * When all rows fit on one line, shrink columnCount to the row count so no padding cells are
	 * drawn.
	 */
	public boolean compactSingleRow = false;
	public Bitmap defaultBitmap = null;


//------------------------------------------------------------------------------
	public void onBeforeLoad()
	{
	}
	
	/**
	 * Takes a rowLayoutId of -1 to keep the current cell layout. On a query failure the error is
	 * logged with the SQL, count becomes 0 and the padding step is skipped.
	 */
	public void loadRows(BaseActivity baseActivity, Dialog dialog,
	                    ArbDbSQL dbSQL, String sql, boolean showCode,
	                    String id, String type, int rowLayoutId, boolean showImage)
	{
		// Subclasses may change the show flags or layout fields here; the flags derived from the
		// SQL below are still set after this hook.
		onBeforeLoad();
		if (rowLayoutId != -1) this.rowLayout = rowLayoutId;
		this.showImage = showImage;
		customLayout = this.rowLayout != R.layout.arb_db_row;
		// Columns are found by searching the SQL for their "as <alias>" text. The index must be >
		// 0, so an alias at offset 0 is not seen. A prefix also matches longer aliases, except for
		// Notes, Price and Date, which must not be followed by a letter, digit or underscore.
		boolean hasHold1 = sql.indexOf("as Hold1") > 0;
		boolean hasHold2 = sql.indexOf("as Hold2") > 0;
		boolean hasHold3 = sql.indexOf("as Hold3") > 0;
		boolean hasHold4 = sql.indexOf("as Hold4") > 0;
		boolean hasHold5 = sql.indexOf("as Hold5") > 0;
		boolean hasHold6 = sql.indexOf("as Hold6") > 0;
		// A plain "as Hold" alias is only read when none of Hold1..Hold6 is present, since the
		// prefix search would otherwise match them too; its value goes into hold1.
		boolean hasHold = !(hasHold1 || hasHold2 || hasHold3 || hasHold4 || hasHold5 || hasHold6) && sql.indexOf("as Hold") > 0;
		boolean hasExtra0 = sql.indexOf("as Extra0GUID") > 0;
		boolean hasExtra1 = sql.indexOf("as Extra1GUID") > 0;
		boolean hasExtra2 = sql.indexOf("as Extra2GUID") > 0;
		// Currency conversion needs both the currency id and its rate column.
		boolean hasCurrency = (sql.indexOf("as CurrencyGUID") > 0) && (sql.indexOf("as CurrencyVal")) > 0;
		showNotes = hasAlias(sql, "Notes");
		showNotes2 = sql.indexOf("as Notes2") > 0;
		showPrice = hasAlias(sql, "Price");
		showQty = sql.indexOf("as Qty") > 0;
		showFact = sql.indexOf("as Fact") > 0;
		showUnityId = sql.indexOf("as UnityID") > 0;
		showUnityName = sql.indexOf("as UnityName") > 0;
		showDate = hasAlias(sql, "Date");
		showTime = sql.indexOf("as Time") > 0;
		boolean hasColor = sql.indexOf("as Color") > 0;
		// Clamp so the line arithmetic never divides by zero and never asks for more than the ten
		// column slots in RowTag.
		if (columnCount <= 0) columnCount = 1;
		if (columnCount > 10) columnCount = 10;
		this.host = baseActivity;
		this.dialog = dialog;
		this.database = dbSQL;
		this.showCode = showCode;
		// Loaded once per load, so every cell without its own bitmap shares this one.
		if (!selectedGuid.equals("00000000-0000-0000-0000-000000000000")) defaultBitmap = FileHelper.loadImageOrAsset(selectedGuid, true);
		ArbDbCursor rsTemp = null;
		int j = -1;
		try
		{
			selectedColor = AppHelper.getSelectedColor();
			// Cleared first so a failed load does not keep a selection index into the old items.
			selectedIndex = -1;
			try
			{
				rsTemp = getDatabase().rawQuery(sql);
				// The array gets columnCount spare slots beyond the rows so the padding step can
				// null-fill the last line without going past its end.
				count = rsTemp.getCountRow() + columnCount;
				if (hasMainRow) count += 1;
				items = new GuidItem[count];
				if (hasMainRow)
				{
					count += 1;
					items[0] = new GuidItem();
					// The main row takes index 0 and j starts at 0, so query rows begin at index
					// 1.
					items[0].setValues(0, "", host.getLang(R.string.main), "00000000-0000-0000-0000-000000000000");
					items[0].title = host.getLang(R.string.main);
					items[0].bitmap = ArbImage.getDrawable(host, R.drawable.arb_db_main);
					j = 0;
				}
				rsTemp.moveToFirst();
				while (!rsTemp.isAfterLast())
				{
					String guid = rsTemp.getGuid("GUID");
					int id_ = rsTemp.getInt("Number");
					String code = (showCode) ? rsTemp.getStr("Code") : "";
					String name = rsTemp.getStr("Name").trim();
					// The literal two-character text "/n" in a name becomes a real line break in
					// the shown title, while name keeps the raw trimmed text.
					String title = rsTemp.getStr("Name").trim().replace("/n", "\n").trim();
					// Quantity is shown both under the title here and separately in qtyText.
					if (showQty) title = title + "\n" + PosAppHelper.formatPriceWithFlag(rsTemp.getDouble("Qty"), false);
					int color = -1;
					if (hasColor) color = ArbConvert.getColorHexTrans(rsTemp.getInt("Color"));
					// For date lists the whole title is cut to its date part.
					if (type.equals("Date")) title = PosAppHelper.toDateOnly(title);
					j++;
					items[j] = new GuidItem();
					items[j].setValues(id_, code, name, guid);
					items[j].title = title;
					if (hasHold) items[j].hold1 = rsTemp.getStr("Hold");
					if (hasHold1) items[j].hold1 = rsTemp.getStr("Hold1");
					if (hasHold2) items[j].hold2 = rsTemp.getStr("Hold2");
					if (hasHold3) items[j].hold3 = rsTemp.getStr("Hold3");
					if (hasHold4) items[j].hold4 = rsTemp.getStr("Hold4");
					if (hasHold5) items[j].hold5 = rsTemp.getStr("Hold5");
					if (hasHold6) items[j].hold6 = rsTemp.getStr("Hold6");
					if (hasExtra0) items[j].extra0Guid = rsTemp.getGuid("Extra0GUID");
					if (hasExtra1) items[j].extra1Guid = rsTemp.getGuid("Extra1GUID");
					if (hasExtra2) items[j].extra2Guid = rsTemp.getGuid("Extra2GUID");
					if (showNotes) items[j].notes = rsTemp.getStr("Notes");
					if (showNotes2) items[j].notes2 = rsTemp.getStr("Notes2");
					if (showPrice)
					{
						double price = rsTemp.getDouble("Price");
						if (roundPrices) price = AppHelper.roundToCurrency(price, currencyGuid);
						items[j].priceText = PosAppHelper.formatAmountWithSettings(price, false);
					}
					if (showQty) items[j].qtyText = PosAppHelper.formatPriceWithFlag(rsTemp.getDouble("Qty"), false);
					if (showFact) items[j].fact = rsTemp.getStr("Fact");
					if (showUnityId) items[j].unityId = rsTemp.getStr("UnityID");
					if (showUnityName) items[j].unityName = rsTemp.getStr("UnityName");
					if (showDate) items[j].dateText = PosAppHelper.toDateOnly(rsTemp.getDateTime("Date"));
					if (showTime) items[j].timeText = PosAppHelper.extractTime(rsTemp.getDateTime("Time"));
					// When the setting allows, this replaces the price text set above with the
					// price converted from the row's own currency and rate, rounded again if
					// roundPrices is set.
					if (hasCurrency && showPrice && SettingsStore.isPartCurrency)
					{
						String currencyId = rsTemp.getGuid("CurrencyGUID");
						double val = rsTemp.getDouble("CurrencyVal");
						double convertedPrice = AppHelper.convertPrice(rsTemp.getDouble("Price"), currencyId, val);
						if (roundPrices) convertedPrice = AppHelper.roundToCurrency(convertedPrice, currencyGuid);
						items[j].priceText = PosAppHelper.formatAmountWithSettings(convertedPrice, false);
					}
					// Images are read from storage per row only for the items list subclass, so
					// other lists rely on defaultBitmap or defaultImageRes.
					if (usesSubAdapter() && showImage) items[j].bitmap = FileHelper.loadImageOrAsset(items[j].guid, true);
					if (color == -1) color = -1;
					items[j].color = color;
					// Hook for subclasses to read extra columns; the cursor is still on the
					// current row and j is that row's items index.
					onRowBound(rsTemp, j);
					lastPosition = j + 1;
					rsTemp.moveToNext();
				}
			}
			finally
			{
				if (rsTemp != null) rsTemp.close();
			}
		}
		catch (Exception ex)
		{
			AppHelper.logError("DB334", ex, sql);
			count = 0;
			return;
		}
		// Round up to whole lines of columnCount cells and clear the unused cells of the last line
		try
		{
			// j is the last filled index, so this counts the filled cells including a main row.
			// Example: 10 cells with 4 columns gives 10/4 = 2, raised to 3 lines, and items[10]
			// and items[11] become null padding.
			count = j + 1;
			int total = count;
			count /= columnCount;
			if (count * columnCount < total) count++;
			// Example: 3 cells with 4 columns gives 1 line; with compactSingleRow the line becomes
			// 3 cells wide and the loop below adds no padding.
			if (compactSingleRow && count == 1 && columnCount > total) columnCount = total;
			while (count * columnCount > total)
			{
				items[total] = null;
				total++;
			}
		}
		catch (Exception ex)
		{
			ArbGlobal.addError("DB027", ex);
		}
		if (count < 1) count = 0;
	}

//------------------------------------------------------------------------------
	public final RowViews createRowViews()
	{
		RowViews views = new RowViews();
		try
		{
			// A dialog's inflater is preferred when the list lives inside one.
			LayoutInflater inflater = (dialog != null) ? dialog.getLayoutInflater() : host.getLayoutInflater();
			View rowView = inflater.inflate(rowLayout, null);
			views.rowLayout = rowView.findViewById(R.id.linearLayout);
			views.nameText = rowView.findViewById(arb.mhm.arbbarcode.R.id.textName);
			views.holdText = rowView.findViewById(R.id.textHold);
			views.notesText = rowView.findViewById(R.id.textNotes);
			// notes2Text and addImage are only looked up under the same flags that bindRow checks
			// before touching them, so they stay null otherwise.
			if (showNotes2) views.notes2Text = rowView.findViewById(R.id.textNotes2);
			if (customLayout && showAddButton)
			{
				views.addImage = rowView.findViewById(R.id.imageAdd);
				views.addImage.setVisibility(View.VISIBLE);
			}
			AppHelper.styleView(host, views.nameText);
			AppHelper.styleView(host, views.holdText);
			AppHelper.styleView(host, views.notesText);
			if (showNotes2) AppHelper.styleView(host, views.notes2Text);
			// holdText shows either notes or price, and notesText either date or time, so each is
			// made visible if any of its sources is on.
			if (showNotes || showPrice) views.holdText.setVisibility(View.VISIBLE);
			if (showDate || showTime) views.notesText.setVisibility(View.VISIBLE);
			if (showNotes2) views.notes2Text.setVisibility(View.VISIBLE);
			views.imageView = rowView.findViewById(arb.mhm.arbbarcode.R.id.imageView);
			return views;
		}
		catch (Exception ex)
		{
			ArbGlobal.addError("DB107", ex);
			return null;
		}
	}
//------------------------------------------------------------------------------

	@Override
	public final int getCount()
	{
		// Number of list lines, not items; set by loadRows.
		return count;
	}

	@Override
	public final Object getItem(int position)
	{
		// Returns the position itself rather than a GuidItem; callers must look in items using
		// columnCount.
		return position;
	}

	@Override
	public final long getItemId(int position)
	{
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			// A recycled convertView keeps the RowTag built for it; a new one gets a box with one
			// cell per column, and the slots beyond columnCount stay hidden.
			LayoutInflater inflater = (dialog != null) ? dialog.getLayoutInflater() : host.getLayoutInflater();
			RowTag tag;
			if (convertView != null)
			{
				tag = (RowTag) convertView.getTag();
			}
			else
			{
				tag = new RowTag();
				View rowView = inflater.inflate(boxLayout, null);
				convertView = rowView;
				tag.column1 = createRowViews();
				tag.column1.containerLayout = convertView.findViewById(R.id.linearLayout1);
				tag.column1.innerLayout = convertView.findViewById(R.id.linearLayoutIn1);
				tag.column1.innerLayout.addView(tag.column1.rowLayout);
				if (columnCount >= 2)
				{
					tag.column2 = createRowViews();
					tag.column2.containerLayout = convertView.findViewById(R.id.linearLayout2);
					tag.column2.innerLayout = convertView.findViewById(R.id.linearLayoutIn2);
					tag.column2.innerLayout.addView(tag.column2.rowLayout);
					convertView.findViewById(R.id.linearLayout2).setVisibility(View.VISIBLE);
				}
				if (columnCount >= 3)
				{
					tag.column3 = createRowViews();
					tag.column3.containerLayout = convertView.findViewById(R.id.linearLayout3);
					tag.column3.innerLayout = convertView.findViewById(R.id.linearLayoutIn3);
					tag.column3.innerLayout.addView(tag.column3.rowLayout);
					convertView.findViewById(R.id.linearLayout3).setVisibility(View.VISIBLE);
				}
				if (columnCount >= 4)
				{
					tag.column4 = createRowViews();
					tag.column4.containerLayout = convertView.findViewById(R.id.linearLayout4);
					tag.column4.innerLayout = convertView.findViewById(R.id.linearLayoutIn4);
					tag.column4.innerLayout.addView(tag.column4.rowLayout);
					convertView.findViewById(R.id.linearLayout4).setVisibility(View.VISIBLE);
				}
				if (columnCount >= 5)
				{
					tag.column5 = createRowViews();
					tag.column5.containerLayout = convertView.findViewById(R.id.linearLayout5);
					tag.column5.innerLayout = convertView.findViewById(R.id.linearLayoutIn5);
					tag.column5.innerLayout.addView(tag.column5.rowLayout);
					convertView.findViewById(R.id.linearLayout5).setVisibility(View.VISIBLE);
				}
				if (columnCount >= 6)
				{
					tag.column6 = createRowViews();
					tag.column6.containerLayout = convertView.findViewById(R.id.linearLayout6);
					tag.column6.innerLayout = convertView.findViewById(R.id.linearLayoutIn6);
					tag.column6.innerLayout.addView(tag.column6.rowLayout);
					convertView.findViewById(R.id.linearLayout6).setVisibility(View.VISIBLE);
				}
				if (columnCount >= 7)
				{
					tag.column7 = createRowViews();
					tag.column7.containerLayout = convertView.findViewById(R.id.linearLayout7);
					tag.column7.innerLayout = convertView.findViewById(R.id.linearLayoutIn7);
					tag.column7.innerLayout.addView(tag.column7.rowLayout);
					convertView.findViewById(R.id.linearLayout7).setVisibility(View.VISIBLE);
				}
				if (columnCount >= 8)
				{
					tag.column8 = createRowViews();
					tag.column8.containerLayout = convertView.findViewById(R.id.linearLayout8);
					tag.column8.innerLayout = convertView.findViewById(R.id.linearLayoutIn8);
					tag.column8.innerLayout.addView(tag.column8.rowLayout);
					convertView.findViewById(R.id.linearLayout8).setVisibility(View.VISIBLE);
				}
				if (columnCount >= 9)
				{
					tag.column9 = createRowViews();
					tag.column9.containerLayout = convertView.findViewById(R.id.linearLayout9);
					tag.column9.innerLayout = convertView.findViewById(R.id.linearLayoutIn9);
					tag.column9.innerLayout.addView(tag.column9.rowLayout);
					convertView.findViewById(R.id.linearLayout9).setVisibility(View.VISIBLE);
				}
				if (columnCount >= 10)
				{
					tag.column10 = createRowViews();
					tag.column10.containerLayout = convertView.findViewById(R.id.linearLayout10);
					tag.column10.innerLayout = convertView.findViewById(R.id.linearLayoutIn10);
					tag.column10.innerLayout.addView(tag.column10.rowLayout);
					convertView.findViewById(R.id.linearLayout10).setVisibility(View.VISIBLE);
				}
				convertView.setTag(tag);
			}
			// Line position p covers items p*columnCount up to p*columnCount+columnCount-1; the
			// padding from loadRows ensures those indexes exist on the last line.
			int i = columnCount * position;
			if (i >= items.length) return convertView;
			bindRow(tag.column1, items[i], i);
			if (columnCount >= 2) bindRow(tag.column2, items[i + 1], i + 1);
			if (columnCount >= 3) bindRow(tag.column3, items[i + 2], i + 2);
			if (columnCount >= 4) bindRow(tag.column4, items[i + 3], i + 3);
			if (columnCount >= 5) bindRow(tag.column5, items[i + 4], i + 4);
			if (columnCount >= 6) bindRow(tag.column6, items[i + 5], i + 5);
			if (columnCount >= 7) bindRow(tag.column7, items[i + 6], i + 6);
			if (columnCount >= 8) bindRow(tag.column8, items[i + 7], i + 7);
			if (columnCount >= 9) bindRow(tag.column9, items[i + 8], i + 8);
			if (columnCount >= 10) bindRow(tag.column10, items[i + 9], i + 9);
		}
		catch (Exception ex)
		{
			ArbGlobal.addError("DB495", ex, count + "_" + columnCount);
		}
		BaseActivity activity = this.host;
		// Runs after every view, even when binding failed and only the error was logged.
		refreshSystem((activity == null) ? AppHelper.context : activity);
		return convertView;
	}
//------------------------------------------------------------------------------

	public ArbDbSQL getDatabase()
	{
		return database;
	}
	
	public boolean usesSubAdapter()
	{
		// Only the items list subclass gets per-row images loaded in loadRows.
		return this instanceof ItemsListLoader;
	}

	/**
	 * Called once per query row during loadRows; empty by default.
	 */
	public void onRowBound(ArbDbCursor row, int position)
	{
	}

	/**
	 * Tells whether "as <alias>" appears after offset 0 as a whole word. Example: in "Price as
	 * PriceList, Cost as Price" the first match is followed by 'L' and skipped, the second reaches
	 * the end of the text and returns true.
	 */
	private static boolean hasAlias(String sql, String alias)
	{
		String key = "as " + alias;
		int index = sql.indexOf(key);
		while (index > 0)
		{
			int end = index + key.length();
			if (end >= sql.length() || (!Character.isLetterOrDigit(sql.charAt(end)) && sql.charAt(end) != '_')) return true;
			// Searching again from index + 1 finds later occurrences after a match that was only a
			// prefix.
			index = sql.indexOf(key, index + 1);
		}
		return false;
	}
//------------------------------------------------------------------------------

	public final StateListDrawable createSelectorDrawable(int normalColor)
	{
		// The pressed state must be added first because a StateListDrawable uses the first state
		// that matches, and the empty state set matches every state.
		StateListDrawable resources = new StateListDrawable();
		resources.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(selectedColor));
		resources.addState(new int[0], new ColorDrawable(normalColor));
		return resources;
	}
//------------------------------------------------------------------------------

	public void onRowClick(GuidItem item)
	{
	}
	public void onRowAdd(GuidItem item)
	{
	}
	public void onRowLongClick(GuidItem item)
	{
	}

	/**
	 * Ignores negative, out-of-range and padding positions, so the -1 tag of empty cells does
	 * nothing. Otherwise it runs the onRowClick hook, redraws, then notifies the base class
	 * listener.
	 */
	public final void selectRow(int position)
	{
		if (position < 0) return;
		try
		{
			if (position >= items.length) return;
			if (items[position] == null) return;
			selectedIndex = position;
			onRowClick(items[position]);
			notifyDataSetChanged();
			notifyItemChosen(items[position]);
		}
		catch (Exception ex)
		{
			ArbGlobal.addError("DB109", ex);
		}
	}
//------------------------------------------------------------------------------

	public final void bindRow(RowViews views, GuidItem item, int position)
	{
		try
		{
			if (item != null)
			{
				String text;
				// The code is prefixed only when present and enabled; an empty title falls back to
				// the name.
				if (!item.code.equals("") && showCode)
					text = item.code + "- " + (item.title.equals("") ? item.name : item.title);
				else
					text = item.title.equals("") ? item.name : item.title;
				views.nameText.setText(text);
				if (showNotes) views.holdText.setText(item.notes);
				// When both notes and price are on, the price is written last and wins; the same
				// holds for time over date below.
				if (showPrice) views.holdText.setText(item.priceText + priceSuffix);
				if (showDate) views.notesText.setText(item.dateText);
				if (showTime) views.notesText.setText(item.timeText);
				if (showNotes2) views.notes2Text.setText(item.notes2);
				views.containerLayout.setTag(Integer.valueOf(position));
				// New listeners are attached on every bind; they read the position from the tag
				// set just above, so recycled views always act on their current cell.
				views.containerLayout.setOnClickListener(new RowClickListener());
				views.containerLayout.setOnLongClickListener(new RowLongClickListener());
				if (customLayout && showAddButton)
				{
					views.addImage.setVisibility(View.VISIBLE);
					views.addImage.setTag(Integer.valueOf(position));
					views.addImage.setOnClickListener(new RowAddClickListener());
				}
				views.rowLayout.setBackgroundResource(R.drawable.arb_db_but_more);
				if (showImage)
				{
					views.imageView.setVisibility(View.VISIBLE);
					if (customLayout)
					{
						// Custom layouts show the picture as the view background
						if (item.bitmap != null)
						{
							// Custom layouts draw the picture as the view background; the fallback
							// order is the item's bitmap, then defaultBitmap, then
							// defaultImageRes, else the image is hidden.
							views.imageView.setBackgroundDrawable(new BitmapDrawable(AppHelper.context.getResources(), item.bitmap));
						}
						else if (defaultBitmap == null)
						{
							if (defaultImageRes != 0) views.imageView.setBackgroundResource(defaultImageRes);
							else views.imageView.setVisibility(View.GONE);
						}
						else
						{
							views.imageView.setBackgroundDrawable(new BitmapDrawable(AppHelper.context.getResources(), defaultBitmap));
						}
					}
					else
					{
						// Standard layouts use the same fallback order but set the image content
						// instead of the background.
						Bitmap bitmap = item.bitmap;
						if (bitmap == null) bitmap = defaultBitmap;
						if (bitmap == null)
						{
							if (defaultImageRes != 0) views.imageView.setImageResource(defaultImageRes);
							else views.imageView.setVisibility(View.GONE);
						}
						else
						{
							views.imageView.setImageBitmap(bitmap);
						}
					}
				}
				else
				{
					views.imageView.setVisibility(View.GONE);
				}
				// The selected cell gets a flat selectedColor; others get the item colour, with
				// selectedColor only while pressed.
				if (selectedIndex == position && highlightSelected)
				{
					views.rowLayout.setBackgroundColor(selectedColor);
					views.innerLayout.setBackgroundColor(selectedColor);
					views.nameText.setBackgroundColor(selectedColor);
				}
				else
				{
					views.rowLayout.setBackgroundDrawable(createSelectorDrawable(item.color));
					views.innerLayout.setBackgroundDrawable(createSelectorDrawable(item.color));
					views.nameText.setBackgroundDrawable(createSelectorDrawable(item.color));
				}
				views.containerLayout.setBackgroundResource(R.drawable.arb_db_border_box);
			}
			else
			{
				// Empty cell that pads the last line
				views.nameText.setText("");
				// Cleared because recycled views may still show text from a real cell.
				views.holdText.setText("");
				views.notesText.setText("");
				if (showNotes2) views.notes2Text.setText("");
				views.nameText.setBackgroundColor(blankColor);
				views.holdText.setBackgroundColor(blankColor);
				views.notesText.setBackgroundColor(blankColor);
				if (showNotes2) views.notes2Text.setBackgroundColor(blankColor);
				if (showImage && defaultImageRes != 0)
				{
					if (customLayout) views.imageView.setBackgroundResource(R.drawable.arb_db_row_clear);
					else views.imageView.setImageResource(R.drawable.arb_db_row_clear);
				}
				else
				{
					views.imageView.setVisibility(View.GONE);
				}
				if (customLayout && showAddButton) views.addImage.setVisibility(View.INVISIBLE);
				// Tag -1 marks a padding cell so that click, long click and add handlers ignore
				// it.
				views.containerLayout.setTag(Integer.valueOf(-1));
				views.containerLayout.setOnClickListener(new RowClickListener());
				views.containerLayout.setOnLongClickListener(new RowLongClickListener());
				views.rowLayout.setBackgroundColor(blankColor);
				views.containerLayout.setBackgroundColor(blankColor);
				views.innerLayout.setBackgroundColor(blankColor);
			}
		}
		catch (Exception ex)
		{
			ArbGlobal.addError("DB108", ex);
		}
	}
//------------------------------------------------------------------------------

	public final String getSelectedGuid()
	{
		try
		{
			int index = selectedIndex;
			// An index out of range, including -1 after a load, returns the default GUID below; a
			// null padding cell throws, is logged, and also ends there.
			if (index >= 0 && index < items.length) return items[index].guid;
		}
		catch (Exception ex)
		{
			ArbGlobal.addError("DB248", ex);
		}
		return "00000000-0000-0000-0000-000000000000";
	}
//------------------------------------------------------------------------------

	public final class RowTag
	{
		/**
		 * One slot per possible column; slots beyond columnCount at the time the view was built
		 * stay null and are never bound.
		 */
		public RowViews column1;
		public RowViews column2;
		public RowViews column3;
		public RowViews column4;
		public RowViews column5;
		public RowViews column6;
		public RowViews column7;
		public RowViews column8;
		public RowViews column9;
		public RowViews column10;
	}

	/**
	 * Views of one cell: rowLayout is the inflated cell, innerLayout and containerLayout come from
	 * the line box and hold it.
	 */
	public final class RowViews
	{
		public LinearLayout rowLayout;
		public LinearLayout innerLayout;
		public TextView nameText;
		public TextView holdText;
		public TextView notesText;
		public TextView notes2Text;
		public ImageView imageView;
		public LinearLayout containerLayout;
		public ImageView addImage;
	}

	public final class RowClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			try
			{
				// The tag is the items index set by bindRow, or -1 for a padding cell.
				int position = (int) view.getTag();
				selectRow(position);
			}
			catch (Exception ex)
			{
				ArbGlobal.addError("DB079", ex);
			}
		}
	}

	public final class RowLongClickListener implements View.OnLongClickListener
	{
		@Override
		public final boolean onLongClick(View view)
		{
			try
			{
				int position = (int) view.getTag();
				// Unlike selectRow, this path does not skip null items and calls onItemAction
				// rather than notifyItemChosen.
				if (position >= 0)
				{
					try
					{
						if (position < items.length)
						{
							selectedIndex = position;
							onRowLongClick(items[position]);
							notifyDataSetChanged();
							onItemAction(items[position]);
						}
					}
					catch (Exception ex)
					{
						ArbGlobal.addError("DB249", ex);
					}
				}
			}
			catch (Exception ex)
			{
				ArbGlobal.addError("DB069", ex);
			}
			// Returning true consumes the long press so Android does not also deliver a click to
			// the same view.
			return true;
		}
	}

	public final class RowAddClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			try
			{
				// The tag is set on addImage by bindRow only when customLayout and showAddButton
				// are on.
				int position = (int) view.getTag();
				if (position >= 0)
				{
					try
					{
						// Same steps as selectRow but calls the onRowAdd hook instead of
						// onRowClick.
						if (position < items.length && items[position] != null)
						{
							selectedIndex = position;
							onRowAdd(items[position]);
							notifyDataSetChanged();
							notifyItemChosen(items[position]);
						}
					}
					catch (Exception ex)
					{
						ArbGlobal.addError("DB109", ex);
					}
				}
			}
			catch (Exception ex)
			{
				ArbGlobal.addError("DB079", ex);
			}
		}
	}
}
