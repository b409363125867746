/*
 * Hosts a searchable tree list. onCreate wires the toolbar, search box and favorites controls,
 * then initList builds the row records with fillNodes, hands them to a new ArbDbTreeAdapter and
 * attaches a text watcher. Typing, or pressing the search key, runs search, which moves the
 * adapter's selectedIndex to the first matching row and scrolls to it. A second tap on an already
 * selected row reaches onNodeSelected through the adapter's listener. Back, finish and quit all
 * end in quitFinish, which closes the screen and asks the main activity to reload its balance.
 */
package acc.db.arbdatabase;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;
import app.core.RowRecord;
import app.pos.PosAppHelper;

public class ArbDbTreeActivity extends BaseActivity
{
    public ArbDBEditText searchBox;
    public ArbDbTreeAdapter adapter;
    /**
     * Row records built by fillNodes. The adapter copies these references into its own array, so
     * search reads adapter.nodes rather than this field.
     */
    public RowRecord[] nodes;
    /**
     * Kept so initList can detach the previous watcher before it attaches a new one.
     */
    private TextWatcher searchWatcher;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            setContentView(R.layout.arb_tree_activity);

            setLayoutColorAndLang();

            ImageView imageMenu = findViewById(R.id.imageMenu);
            imageMenu.setOnClickListener(new CloseClickListener());

            ImageView imageRefresh = findViewById(R.id.imageRefresh);
            imageRefresh.setOnClickListener(new RefreshClickListener());

            searchBox = findViewById(R.id.editArbSearch);
            searchBox.setOnEditorActionListener(new SearchActionListener());

            ImageView imageFavorites = findViewById(R.id.imageFavorites);
            imageFavorites.setOnClickListener(new FavoriteClickListener());
            imageFavorites.setOnLongClickListener(new FavoriteLongClickListener());

            // The favorites row is made visible only for app types 1, 11 and 12; for any other
            // value it keeps whatever visibility the layout gives it.
            if (PosAppHelper.appType == 1 || PosAppHelper.appType == 12 || PosAppHelper.appType == 11)
            {
                View layoutFavorites = findViewById(R.id.layoutFavorites);
                layoutFavorites.setVisibility(View.VISIBLE);
            }

            TextView textProcessor = findViewById(R.id.textTitle);
            textProcessor.setOnClickListener(new ProcessorClickListener());
            textProcessor.setOnLongClickListener(new ProcessorLongClickListener());
            searchBox.setHint(getLang(R.string.search));
            // Runs last because the watcher it installs needs searchBox to be assigned already.
            initList();
        }
        catch (Exception ex)
        {
            ArbGlobal.addError("DB368", ex);
        }
    }

    @Override
    public final void onBackPressed()
    {
        finish();
    }

    /**
     * Overriding finish routes every close, including onBackPressed, through quit and quitFinish,
     * so the balance reload happens on each exit path.
     */
    @Override
    public final void finish()
    {
        quit();
    }

    @Override
    public final boolean quit()
    {
        quitFinish();
        return true;
    }

    @Override
    public final void quitFinish()
    {
        try
        {
            // This calls super.finish rather than finish, because finish is overridden to lead
            // back here and would recurse.
            super.finish();
            AppHelper.mainActivity.reloadBalance("quit");
        }
        catch (Exception ex)
        {
            ArbGlobal.addError("DB202", ex);
        }
    }

    public final class RefreshClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            initList();
        }
    }

    public final class SearchActionListener implements TextView.OnEditorActionListener
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Only the IME search action is consumed; returning false for other actions lets the
            // text view handle them. The keyboard is hidden only when a row was found.
            if (actionId == EditorInfo.IME_ACTION_SEARCH)
            {
                if (search(ArbDbTreeActivity.this))
                    hideKeyboard();

                return true;
            }
            else
                return false;
        }
    }

    /**
     * Tries four passes over the adapter's rows, strictest first, and stops at the first pass that
     * has a hit: exact code, code containing the text, name containing the text, then name
     * containing it ignoring case. The first matching row of that pass is selected. Example: with
     * text "12" and codes "112" then "12", pass one picks the "12" row even though "112" comes
     * earlier. Returns false, with the selection cleared, when no pass matches; it also returns
     * false when an exception is thrown.
     */
    public static boolean search(ArbDbTreeActivity activity)
    {
        boolean flagSearch = false;
        String searchValue = activity.searchBox.getText().toString().trim();

        try
        {
            int index1 = 0;
            // The scan is bounded by adapter.count, not by the length of the activity's own nodes
            // array.
            while (index1 < activity.adapter.count)
            {
                if (activity.adapter.nodes[index1].code.equals(searchValue))
                {
                    flagSearch = true;
                    activity.adapter.selectedIndex = index1;
                    activity.adapter.refreshView();
                    break;
                }

                index1 = index1 + 1;
            }

            // Select by part of the code
            if (!flagSearch)
            {
                index1 = 0;
                while (index1 < activity.adapter.count)
                {
                    if (activity.adapter.nodes[index1].code.indexOf(searchValue) >= 0)
                    {
                        flagSearch = true;
                        activity.adapter.selectedIndex = index1;
                        activity.adapter.refreshView();
                        break;
                    }

                    index1 = index1 + 1;
                }
            }

            // Select by Name
            if (!flagSearch)
            {
                index1 = 0;
                while (index1 < activity.adapter.count)
                {
                    if (activity.adapter.nodes[index1].name.indexOf(searchValue) >= 0)
                    {
                        flagSearch = true;
                        activity.adapter.selectedIndex = index1;
                        activity.adapter.refreshView();
                        break;
                    }

                    index1 = index1 + 1;
                }
            }

            // Select by Name, ignoring case
            if (!flagSearch)
            {
                index1 = 0;
                while (index1 < activity.adapter.count)
                {
                    if (activity.adapter.nodes[index1].name.toUpperCase().indexOf(searchValue.toUpperCase()) >= 0)
                    {
                        flagSearch = true;
                        activity.adapter.selectedIndex = index1;
                        activity.adapter.refreshView();
                        break;
                    }

                    index1 = index1 + 1;
                }
            }

            // index1 still holds the matching row because each loop breaks on a hit, so
            // setSelection scrolls to that row.
            if (!flagSearch)
            {
                activity.adapter.selectedIndex = -1;
                activity.adapter.refreshView();
            }
            else
            {
                activity.adapter.listView.setSelection(index1);
            }
        }
        catch (Exception ex)
        {
            flagSearch = false;
            ArbGlobal.addError("DB215", ex);
        }

        return flagSearch;
    }

    public final void initList()
    {
        try
        {
            ListView listView = findViewById(R.id.listTree);
            // fillNodes must run before the adapter is built, because the adapter copies the nodes
            // array in its constructor.
            fillNodes();
            adapter = new ArbDbTreeAdapter(this, nodes, listView);
            listView.setAdapter(adapter);
            adapter.nodeClickListener = new ArbDbTreeAdapter.OnNodeClickListener()
            {
                @Override
                public void onNodeSelect(RowRecord node)
                {
                    onNodeSelected(node);
                }
            };

            // The refresh button calls initList again. Without removing the old watcher, each call
            // would add one more, and every keystroke would run search several times.
            this.searchBox.removeTextChangedListener(searchWatcher);
            searchWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Searching on each edit makes the selection follow the text as it is typed.
                    search(ArbDbTreeActivity.this);
                }
            };
            this.searchBox.addTextChangedListener(searchWatcher);
        }
        catch (Exception ex)
        {
            ArbGlobal.addError("DB202", ex);
        }
    }

    /**
     * Builds 15 sample records whose count field is the indent level. The level rises on each odd
     * index and is reset to 0 at index 5. Trace: indexes 0 to 4 get 0, 1, 1, 2, 2; index 5 would
     * get 3 but is set to 0; indexes 6 to 14 get 0, 1, 1, 2, 2, 3, 3, 4, 4. Level 0 rows are named
     * "Folder: n" and the others "Doc: n". Only name and count are set.
     */
    public void fillNodes()
    {
        nodes = new RowRecord[15];

        int level = 0;
        for (int cnt = 0; cnt < nodes.length; cnt++)
        {
            nodes[cnt] = new RowRecord();
            if (cnt % 2 != 0 )
                level = level + 1;

            if (cnt == 5)
            {
                level = 0;
            }

            nodes[cnt].count = level;
            nodes[cnt].name = (nodes[cnt].count == 0 ? "Folder: " : "Doc: ") + Integer.toString(cnt);
        }
    }

    /**
     * Empty hook that the adapter listener calls when an already selected row is tapped again. It
     * is not final, so subclasses can override it.
     */
    public void onNodeSelected(RowRecord node)
    {
    }
}
