/*
 * Backs a ListView with up to 1000 rows, loaded either from the lines of a raw text resource
 * (Execute, setSearch) or from the fav database table (LoadFav). Each row can be toggled as a
 * favourite through its star image, which inserts or deletes a fav record keyed by a GUID. Con,
 * IsFav, TypeFav, PartFav, BoxID and the colour fields must be set before loading or drawing,
 * since the loaders and getView read them directly. isLoadFav switches setFAV between GUIDs built
 * from the resource and GUIDs stored in loaded fav rows, and setPosition highlights the first row
 * matching a search and scrolls list to it.
 */
package arb.mhm.arbstandard;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import arb.mhm.arbactivity.ArbCompatActivity;
import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ArbAdapterParts extends BaseAdapter {

	/**
	 * Fixed capacity of 1000 rows; a longer resource or fav table makes the loader throw, after
	 * which setSearch leaves RowCount unchanged while LoadFav keeps the 1000 rows already read.
	 */
	public TRow[] Row = new TRow[1000];
	public int RowCount = 0;
	public boolean IsRight = true;
	public int DefImageID = 0;
	public int DefColorText = 0;
	public int DefColorSelect = -2096624;
	public ListView list = null;
	/**
	 * Index of the highlighted row, -1 for none; only setPosition changes it.
	 */
	public int SelectRow = -1;
	public int DefSizeText = 0;
	public int DefColorPeculiar = 0;
	public int BoxID = 0;
	public int PartID = 0;
	public boolean IsFav = false;
	public ArbDbSQL Con;
	public String PartFav = "";
	public String TypeFav = "";
	private int fileID = 0;
	private String ImageName = "";
	private ArbCompatActivity activity;

	/**
	 * Becomes true in LoadFav and makes setFAV use each row's stored Guid, FileID and PartID
	 * instead of values derived from fileID and the row index.
	 */
	private boolean isLoadFav = false;

	/**
	 * One list entry; Num is the line index for resource rows and the stored Pos for favourite
	 * rows. The context argument is not kept.
	 */
	public static class TRow {
		public int Num;
		public String Name;
		public String Url = "";
		public String Guid = "";
		public int ImageID = 0;
		public String Type = "";
		public int FileID = 0;
		public int PartID = 0;
		public boolean IsPeculiar = false;
		public boolean IsFav = false;

		public TRow(Context context, int num, String name) {
			this.Num = num;
			this.Name = name;
		}
	}

	public class WordView {
		public TextView textName;
		public ImageView imageView;
		public ImageView imageFav;

		private WordView() {
		}
	}

	public ArbAdapterParts(ArbCompatActivity activity, int resource_id) {
		this.activity = activity;
		this.fileID = resource_id;
	}

	/**
	 * Reads the row index that getView put in the star image's tag and toggles that row's
	 * favourite state.
	 */
	public class fav_click implements View.OnClickListener {
		private fav_click() {
		}

		@Override
		public void onClick(View v) {
			try {
				int i = (int) v.getTag();
				setFAV(i);
			} catch (Exception e) {
				ArbGlobal.addError("ArbStandard001", e);
			}
		}
	}

	/**
	 * Counts fav rows whose GUID matches, with single quotes doubled so the value stays inside the
	 * SQL string literal.
	 */
	private boolean isFAV(String guid) {
		try {
			String sql = "fav";
			if (Con.getCount(sql, "GUID = '" + guid.replace("'", "''") + "'") > 0)
				return true;
		} catch (Exception e) {
			ArbGlobal.addError("ArbStandard001", e);
		}
		return false;
	}

	/**
	 * For resource rows the GUID is fileID, an underscore and the row index, so row 3 of resource
	 * 42 gives "42_3", the same key setSearch checks; the stored Name gets PartFav as a prefix
	 * when PartFav is set.
	 */
	private void setFAV(int i) {
		try {
			String guid = Integer.toString(fileID) + "_" + Integer.toString(i);
			String Url = Row[i].Url;
			String Name = Row[i].Name;
			String Type = Row[i].Type;
			if (isLoadFav) {
				guid = Row[i].Guid;
				Type = Row[i].Type;
				// Writes the row's values into the adapter fields fileID and PartID, so after a
				// toggle in a favourites list those fields keep that row's values.
				fileID = Row[i].FileID;
				PartID = Row[i].PartID;
			} else if (!PartFav.equals(""))
				Name = PartFav + " - " + Name;
			// Toggle: an existing record is deleted, otherwise a new one is inserted with the
			// row's Num as Pos so LoadFav can restore it later.
			if (isFAV(guid)) {
				String sql = " delete from fav where GUID = '" + guid.replace("'", "''") + "'";
				Con.execSQL(sql);
				Row[i].IsFav = false;
			} else {
				String sql = " insert into fav (GUID, Name, File, Type, Part, Pos, Url) values ('"
						+ guid.replace("'", "''") + "', '" + Name.replace("'", "''")
						+ "', " + Integer.toString(fileID) + ", " + "'" + Type.replace("'", "''") + "', "
						+ Integer.toString(PartID)
						+ ", " + Integer.toString(Row[i].Num) + ", '" + Url.replace("'", "''") + "')";
				Con.execSQL(sql);
				Row[i].IsFav = true;
			}
			// Redraws so the star image shows the new IsFav state.
			notifyDataSetChanged();
		} catch (Exception e) {
			ArbGlobal.addError("ArbStandard001", e);
		}
	}

	/**
	 * An empty search string matches every line, so this loads the whole resource.
	 */
	public void Execute() {
		try {
			if (ImageName.equals(""))
				ImageName = "part_";
			String CellPos = "";
			setSearch(CellPos);
		} catch (Exception e) {
			ArbGlobal.addError("ArbStandard001", e);
		}
	}

	public void LoadFav() {
		try {
			isLoadFav = true;
			if (ImageName.equals(""))
				ImageName = "part_";
			// Rows come back sorted by Name, and each row takes its image from its stored Type.
			String sql = "select * from fav order by Name";
			int d = -1;
			ArbDbCursor dsUpdate;
			try {
				dsUpdate = Con.rawQuery(sql);
				try {
					dsUpdate.moveToFirst();
					while (!dsUpdate.isAfterLast()) {
						String Name2 = dsUpdate.getStr(dsUpdate.getColumnIndex("Name"));
						d++;
						Row[d] = new TRow(activity, dsUpdate.getInt(dsUpdate.getColumnIndex("Pos")), Name2);
						Row[d].Guid = dsUpdate.getStr(dsUpdate.getColumnIndex("GUID"));
						Row[d].FileID = dsUpdate.getInt(dsUpdate.getColumnIndex("File"));
						Row[d].PartID = dsUpdate.getInt(dsUpdate.getColumnIndex("Part"));
						Row[d].Url = dsUpdate.getStr(dsUpdate.getColumnIndex("Url"));
						Row[d].Type = dsUpdate.getStr(dsUpdate.getColumnIndex("Type"));
						Row[d].IsFav = true;
						Row[d].ImageID = ArbFile.getDrawableID(activity, Row[d].Type);
						dsUpdate.moveToNext();
					}
				} finally {
					dsUpdate.close();
				}
			} catch (Exception e) {
				// A query failure shows a short toast, and RowCount below still counts the rows
				// read before it.
				Toast.makeText(activity, " Error011: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				ArbGlobal.addError("ArbStandard001", e);
			}
			RowCount = d + 1;
			notifyDataSetChanged();
		} catch (Exception e) {
			ArbGlobal.addMes("ArbStandard001");
		}
	}

	/**
	 * Copies its arguments into the display fields in order and reloads from resource_id; the
	 * activity argument is not used.
	 */
	public void Old(ArbCompatActivity activity, int resource_id, int di, int dc, int sc, int ds, int bid, String pn,
			boolean rl) {
		try {
			IsRight = rl;
			DefImageID = di;
			DefColorText = dc;
			DefColorPeculiar = sc;
			DefSizeText = ds;
			BoxID = bid;
			fileID = resource_id;
			Execute();
		} catch (Exception e) {
			ArbGlobal.addError("ArbStandard001", e);
		}
	}

	@Override
	public int getCount() {
		return RowCount;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the TRow.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			WordView oViewCache = null;
			LayoutInflater vi = activity.getLayoutInflater();
			// Inflates BoxID, or arb_box_parts when BoxID is 0, only for new views and caches the
			// child views in the tag; gravity and star visibility are set only here, so later
			// changes to IsRight or IsFav reach newly inflated views only.
			if (convertView == null) {
				oViewCache = new WordView();
				int id = BoxID;
				if (id == 0) {
					id = R.layout.arb_box_parts;
				}
				convertView = vi.inflate(id, null);
				oViewCache.textName = (TextView) convertView.findViewById(R.id.textName);
				if (IsRight)
					oViewCache.textName.setGravity(Gravity.RIGHT + Gravity.CENTER_VERTICAL);
				else
					oViewCache.textName.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);
				oViewCache.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				if (IsFav) {
					oViewCache.imageFav = (ImageView) convertView.findViewById(R.id.imageFav);
					oViewCache.imageFav.setVisibility(View.VISIBLE);
				}
				convertView.setTag(oViewCache);
			} else {
				oViewCache = (WordView) convertView.getTag();
			}
			if (Row[position] != null) {
				oViewCache.textName.setText(Row[position].Name);
				if (Row[position].ImageID != 0)
					oViewCache.imageView.setImageResource(Row[position].ImageID);
				else
					oViewCache.imageView.setImageResource(DefImageID);
				// Colour order: the selection colour or the default text colour, then
				// DefColorPeculiar overrides either for peculiar rows.
				if (position == SelectRow)
					oViewCache.textName.setTextColor(DefColorSelect);
				else
					oViewCache.textName.setTextColor(DefColorText);
				if (DefSizeText != 0)
					oViewCache.textName.setTextSize(DefSizeText);
				if (Row[position].IsPeculiar)
					oViewCache.textName.setTextColor(DefColorPeculiar);
				if (IsFav) {
					if (Row[position].IsFav)
						oViewCache.imageFav.setImageResource(R.drawable.arb_fav_enable);
					else
						oViewCache.imageFav.setImageResource(R.drawable.arb_fav_false);
					// The tag carries the position that fav_click reads; a new listener is
					// attached on every bind.
					oViewCache.imageFav.setTag(position);
					oViewCache.imageFav.setOnClickListener(new fav_click());
				}
			}
		} catch (Exception e) {
			ArbGlobal.addError("ArbStandard001", e);
		}
		return convertView;
	}

	/**
	 * Case-sensitive substring match where the first matching row wins; nothing happens while list
	 * is null, and no match clears the selection and shows a toast.
	 */
	public void setPosition(String SearchStr) {
		try {
			if (list == null)
				return;
			for (int i = 0; i < RowCount; i++)
				if (Row[i] != null)
					if (Row[i].Name.indexOf(SearchStr) >= 0) {
						SelectRow = i;
						notifyDataSetChanged();
						list.setSelection(i);
						return;
					}
			SelectRow = -1;
			notifyDataSetChanged();
			Toast.makeText(activity, "Not Found", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			ArbGlobal.addError("ArbStandard001", e);
		}
	}

	public void setSearch(String SearchStr) {
		try {
			// Each trimmed non-empty line containing SearchStr becomes a row, and d counts only
			// kept rows, so the favourite GUID index is the position in the filtered list.
			InputStream input = activity.getResources().openRawResource(fileID);
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			String line;
			int d = -1;
			boolean number = true;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (!line.equals("")) {
					// The first non-empty line loses its leading character.
					if (number) {
						// This happens before the search test, so the removed character never
						// counts toward a match.
						line = line.substring(1, line.length());
						number = false;
					}
					if (SearchStr.equals("") || line.indexOf(SearchStr) >= 0) {
						d = d + 1;
						Row[d] = new TRow(activity, d, line);
						String sd = Integer.toString(d);
						Row[d].Type = TypeFav;
						Row[d].ImageID = ArbFile.getDrawableID(activity, Row[d].Type);
						if (IsFav)
							Row[d].IsFav = isFAV(Integer.toString(fileID) + "_" + Integer.toString(d));
					}
				}
			}
			reader.close();
			// RowCount changes only after the whole resource has been read; an exception before
			// this line keeps the old count.
			RowCount = d + 1;
			notifyDataSetChanged();
		} catch (Exception e) {
			ArbGlobal.addError("ArbStandard001", e);
		}
	}

}
