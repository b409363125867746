/*
 * Lists name and URL pairs read from a raw text resource and opens the tapped entry in a browser.
 * The constructor parses each non-empty line that does not contain the app's package name as name,
 * semicolon, URL, semicolon, fills the static Row array, and installs the item-click listener on
 * the given ListView. getView then shows both fields from that array.
 */
package arb.mhm.arbstandard;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import arb.mhm.arbactivity.ArbCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ArbAdapterReference extends BaseAdapter {

	public class WordView {
		public TextView textName;
		public TextView textUrl;

		private WordView() {
		}
	}

	public class TRow {
		public String Name = "";
		public String Url = "";

		private TRow() {
		}
	}

	private ArbCompatActivity activity;
	/**
	 * Static, so all instances share these 100 slots and a later instance overwrites an earlier
	 * one's rows; more than 100 lines stops parsing with an exception.
	 */
	public static TRow[] Row = new TRow[100];
	public int RowCount = 0;

	public ArbAdapterReference(ArbCompatActivity activity, ListView lst, int resource_id) {
		InputStream input = null;
		try {
			input = activity.getResources().openRawResource(resource_id);
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			String line;
			int d = -1;
			String packName = activity.getPackageName();
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (!line.equals(""))
					if (line.indexOf(packName) < 0) {
						d = d + 1;
						if (d == 0)
							line = line.substring(0, line.length());
						Row[d] = new TRow();
						// The URL needs a closing semicolon: "Help;host/page;" gives Name "Help"
						// and Url "host/page", while a line with fewer than two semicolons makes
						// substring throw, ending the constructor with RowCount still 0.
						int p = line.indexOf(";");
						Row[d].Name = line.substring(0, p);
						line = line.substring(p + 1, line.length());
						p = line.indexOf(";");
						Row[d].Url = line.substring(0, p);
					}
			}
			// activity is assigned only after parsing succeeds, and getView depends on it.
			this.activity = activity;
			RowCount = d + 1;
			lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						String StrUrl = "http://" + Row[position].Url;
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(StrUrl));
						activity.startActivity(browserIntent);
					} catch (Exception e) {
						ArbGlobal.addError("ArbStandard002", e);
					}
				}
			});
		} catch (Exception e) {
			ArbGlobal.addError("ArbStandard002", e);
		} finally {
			// Closes the stream whether or not parsing failed.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					ArbGlobal.addError("ArbStandard002", e);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return RowCount;
	}

	@Override
	public Object getItem(int position) {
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
			if (convertView == null) {
				oViewCache = new WordView();
				convertView = vi.inflate(R.layout.arb_box_reference, null);
				oViewCache.textName = (TextView) convertView.findViewById(R.id.textName);
				oViewCache.textUrl = (TextView) convertView.findViewById(R.id.textUrl);
				convertView.setTag(oViewCache);
			} else {
				oViewCache = (WordView) convertView.getTag();
			}
			if (Row[position] != null) {
				oViewCache.textName.setText(Row[position].Name);
				oViewCache.textUrl.setText(Row[position].Url);
			}
		} catch (Exception e) {
			ArbGlobal.addError("ArbStandard002", e);
		}
		return convertView;
	}

}
