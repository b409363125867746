package acc.db.arbdatabase;

/**
 * A screen that shows one numbered record of a table at a time (the record editors). The refresh
 * entry of the database action menu (app.pos.ActionMenu) works on this type: it reloads the data
 * and the record until currentNumber stops changing.
 */
public class DatabaseActivity extends SearchTableActivity {
    /**
     * Number of the record on screen, -1 for none. loadRecord keeps it current.
     */
    public int currentNumber = -1;

    /**
     * Marks the screen busy while the refresh runs; the menu clears it again when it ends.
     */
    public void setLoading(boolean loading) {
    }

    /**
     * Reloads what the screen holds besides the record itself (lists, totals). Screens without
     * such data keep this empty.
     */
    public void loadData(boolean inBackground, boolean showWait) {
    }

    /**
     * Reloads the record on screen and sets currentNumber to its number.
     */
    public void loadRecord(boolean inBackground) {
    }
}
