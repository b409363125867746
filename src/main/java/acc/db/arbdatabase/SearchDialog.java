/*
 * Search dialog that lists rows from an ArbDbSQL source and reports the GUID of the row the user
 * picks. open stores the source and base condition, inflates the big or small layout, wires the
 * search box and add button, runs an empty search and shows the dialog. Each search builds a
 * filtered clause and installs a new SearchListAdapter; picking a row calls resultListener and
 * dismisses the dialog. showList instead shows an adapter it is given and forwards typed text to
 * textListener without querying. The add button can open the customer card using the typed text.
 */
package acc.db.arbdatabase;

import acc.app.accapp.CardCustomers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;
import app.core.DatabaseOpenThread;
import app.core.GuidItem;
import app.core.DbRowAdapter;
import app.core.SearchListAdapter;
import app.core.SettingsStore;

import app.pos.PosAppHelper;

public final class SearchDialog {
    public ArbDbSQL sql = null;
    public BaseActivity activity;
    /**
     * search appends " and (...)" and " order by ..." to this, so it must end in a condition that
     * can take an AND and must not already contain an ORDER BY.
     */
    public String baseWhere;

    /**
     * Only tested for null; when set, the add button may open the customer card.
     */
    public MyListSource listSource;
    public Dialog dialog;
    public ArbDBEditText searchBox;
    /**
     * An empty value means no ORDER BY clause is added.
     */
    public String orderBy = "";
    /**
     * Columns tested by search. An empty name leaves that column out; likeColumn uses a contains
     * match and the other three an exact match.
     */
    public String likeColumn = "";
    public String codeColumn = "";
    /**
     * When false, the adapter is told not to show codes, and the code header is hidden after each
     * search.
     */
    public boolean showCode = true;
    /**
     * Read only by showList; when false, the search bar is hidden.
     */
    public boolean searchEnabled = false;
    public String nameColumn = "";
    public String otherColumn = "";
    /**
     * Copied from SettingsStore.isUseRightLang when the dialog is constructed and passed to each
     * SearchListAdapter.
     */
    public boolean allowEmpty = SettingsStore.isUseRightLang;
    /**
     * Receives the chosen row's GUID; when it is null, picking a row neither reports anything nor
     * dismisses the dialog.
     */
    public ResultListener resultListener;

    /**
     * The dialog is created here but only gets its content in open or showList.
     */
    public SearchDialog(final BaseActivity activity) {
        dialog = new Dialog(activity);

        this.activity = activity;
    }


    /**
     * A non-empty s other than the all-zero GUID is passed as the "GUID" extra; otherwise name is
     * passed as "Name". A null cls does nothing.
     */
    public final void openCard(String s, String name, Class<?> cls) {
        if (cls == null) {
            return;
        }
        try {
            ArbGlobal.addMes("openCard:" + s);
            ArbGlobal.addMes("openCard:" + name);
            Intent intent = new Intent(activity, cls);
            if (!s.equals("00000000-0000-0000-0000-000000000000") && !s.equals("")) {
                intent.putExtra("GUID", s);
            } else {
                intent.putExtra("Name", name);
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            ArbGlobal.addError("DB140", e);
        }
    }

    /**
     * Called by showList's search box with the whole current text after each change; no query runs
     * on that path.
     */
    public SearchTextListener textListener;

    /**
     * Returns the new adapter's row count, or 0 if building the query or the list fails.
     */
    public final int search(final String s) {
        try {
            String str = baseWhere;
            if (!s.equals("")) {
                // quotes are doubled so the typed text stays inside the SQL literal
                String value = s.replace("'", "''");
                // The group starts with (1 = 2), so each real test can be added with a leading
                // "or", and a group with every column empty matches nothing. Example: text ab with
                // likeColumn Name and codeColumn Code adds " and ((1 = 2) or (Name LIKE '%ab%') or
                // (Code = 'ab'))".
                str += " and ((1 = 2) ";
                if (!likeColumn.equals("")) {
                    str += " or (" + likeColumn + " LIKE '%" + value + "%') ";
                }
                if (!codeColumn.equals("")) {
                    str += " or (" + codeColumn + " = '" + value + "')";
                }
                if (!nameColumn.equals("")) {
                    str += " or (" + nameColumn + " = '" + value + "')";
                }
                if (!otherColumn.equals("")) {
                    str += " or (" + otherColumn + " = '" + value + "')";
                }
                str += ")";

            }
            if (!orderBy.equals("")) {
                str += " order by " + orderBy;
            }
            // A new adapter is built for each search and replaces the list's previous one along
            // with its chosen-item listener.
            SearchTableAdapter arbDBTableAdapter = new SearchListAdapter(dialog, sql, str, showCode, allowEmpty);

            if (!showCode) {
                dialog.findViewById(R.id.textArbCode).setVisibility(View.GONE);
            }

            ListView listView = (ListView) dialog.findViewById(R.id.listArbSearch);
            listView.setAdapter(arbDBTableAdapter);
            listView.setClickable(true);
            listView.setCacheColorHint(Color.TRANSPARENT);
            arbDBTableAdapter.itemChosenListener = new SearchTableAdapter.ItemChosenListener() {
                @Override
                public void onItemChosen(GuidItem row) {
                    // The dialog is dismissed only after onResult returns; if onResult throws, the
                    // dialog stays open and the error is logged.
                    if (resultListener != null) {
                        try {
                            resultListener.onResult(row.guid);
                            dismissDialog();
                        } catch (Exception e) {
                            ArbGlobal.addError("Acc467", e);
                        }
                    }
                }

            };
            return arbDBTableAdapter.count;

        } catch (Exception e) {
            ArbGlobal.addError("DB250", e);
        }
        return 0;
    }

    /**
     * Shows a prepared adapter in the search layout without running any query. The title is the
     * integrated-billing string, and isOutTouch decides whether an outside touch closes the
     * dialog.
     */
    public final void showList(DbRowAdapter adapter, boolean isOutTouch) {
        try {

            // Feature 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView.
            dialog.requestWindowFeature(1);
            if (SettingsStore.isBigScreenSearch) {
                dialog.setContentView(R.layout.arb_db_search_table_big);
            } else {
                dialog.setContentView(R.layout.arb_db_search_table_small);
            }

            AppHelper.prepareDialog(dialog);
            AppHelper.setLayoutColor(null, dialog, R.id.layout_main, false);
            dialog.setTitle(AppHelper.getLang(R.string.integrated_billing));
            dialog.setCanceledOnTouchOutside(isOutTouch);

            // Without search enabled, both search layouts are removed; with it, each edit forwards
            // the full text to textListener.
            if (searchEnabled) {
                searchBox = (ArbDBEditText) dialog.findViewById(R.id.editArbSearch);

                searchBox.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String text = searchBox.getStr();
                        if (textListener != null) {
                            textListener.onSearchText(text);
                        }
                    }
                });
            } else {
                dialog.findViewById(R.id.layoutArbSearch).setVisibility(View.GONE);
                dialog.findViewById(R.id.layoutArbSearchBox).setVisibility(View.GONE);
            }


            ListView listView = (ListView) dialog.findViewById(R.id.listArbSearch);
            listView.setAdapter(adapter);

            dialog.show();

        } catch (Exception e) {
            ArbGlobal.addError("DB478", e);

        }

    }

    /**
     * Stores the source and base condition used by every later search, then lists all rows by
     * searching with empty text.
     */
    public final void open(ArbDbSQL sql, String baseWhere, boolean addNew) {
        this.sql = sql;
        this.baseWhere = baseWhere;

        dialog.requestWindowFeature(1);
        if (SettingsStore.isBigScreenSearch) {
            dialog.setContentView(R.layout.arb_db_search_table_big);
        } else {
            dialog.setContentView(R.layout.arb_db_search_table_small);
        }

        AppHelper.prepareDialog(dialog);
        AppHelper.setLayoutColor(null, dialog, R.id.layout_main, false);
        dialog.setTitle("");
        dialog.setCanceledOnTouchOutside(true);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageAdd);

        imageView.setOnClickListener(new AddClickListener());
        // The add button's parent is only ever made visible here; when addNew is false, its
        // visibility comes from the layout.
        if (addNew) {
            ((View) imageView.getParent()).setVisibility(View.VISIBLE);
        }

        searchBox = (ArbDBEditText) dialog.findViewById(R.id.editArbSearch);
        searchBox.setOnEditorActionListener(new EditorActionListener());
        searchBox.setOnClickListener(new SearchClickListener());
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Searching while typing happens only for SQLite2 and MSSQL sources; other source
                // types search on the keyboard search action or a tap on the box.
                if (sql.typeSQL == ArbSQLClass.TypeSQL.SQLite2 || sql.typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                    searchNow(SearchDialog.this);
                }
            }
        });

        // Empty text means the query is baseWhere plus the ORDER BY only.
        search("");

        dialog.show();


    }

    /**
     * Opens the customer card only when listSource is set, the app is not restricted and the user
     * may view card_customers. For SQLite2, openCard gets a GUID it treats as absent, so the typed
     * name is passed; other sources open through a DatabaseOpenThread behind a progress dialog.
     */
    public final class AddClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                final String b = searchBox.getStr();
                Class<CardCustomers> cls = null;


                if (listSource != null) {
                    if (!AppHelper.isRestricted()) {
                        if (PosAppHelper.canView("card_customers")) {
                            cls = CardCustomers.class;
                        }
                    }

                }

                if (cls != null) {
                    try {
                        if (sql.typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
                            openCard("00000000-0000-0000-0000-000000000000", b, cls);
                        } else {
                            ProgressDialog progDailog = ProgressDialog.show(activity, "", AppHelper.getLang(R.string.meg_open_please_wait), true);
                            new DatabaseOpenThread(SearchDialog.this, b, cls, progDailog).start();
                        }
                    } catch (Exception e) {
                        ArbGlobal.addError("DB359", e);
                    }
                }


            } catch (Exception e) {

                ArbGlobal.addError("DB389", e);
            }

        }
    }


    /**
     * Consumes only the keyboard's search action, after searching and hiding the keyboard; other
     * actions return false and get default handling.
     */
    public final class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                try {
                    searchNow(SearchDialog.this);
                    activity.hideKeyboard();
                    return true;
                } catch (Exception e) {
                    ArbGlobal.addError("DB159", e);
                }
            }
            return false;
        }
    }

    /**
     * Tapping the search box also reruns the search with its current text.
     */
    public final class SearchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                searchNow(SearchDialog.this);
                activity.hideKeyboard();
            } catch (Exception e) {
                ArbGlobal.addError("DB159", e);
            }

        }
    }

    public final void dismissDialog() {
        try {
            dialog.dismiss();

        } catch (final Exception e) {
            ArbGlobal.addError("DB440", e);
        }

    }

    /**
     * Shared by the listeners: it reads the box text and reruns search, ignoring the returned
     * count.
     */
    public static void searchNow(SearchDialog searchDialog) {
        String text = searchDialog.searchBox.getText().toString();
        searchDialog.search(text);

    }

    public interface SearchTextListener {
        void onSearchText(String text);
    }

    public interface ResultListener {
        void onResult(String guid);
    }

    /**
     * Marker interface with no methods; AddClickListener only checks whether listSource is
     * non-null.
     */
    public interface MyListSource {
    }
}
