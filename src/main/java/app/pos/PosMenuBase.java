/*
 * Base activity that gives subclasses no-op defaults for POS menu hooks. Callbacks do nothing,
 * predicates return false, getDefaultFactor returns 1 and getZeroValue returns 0. Both GUID
 * getters return the same fixed GUID string. layoutId starts as the arb_db_row layout and flag
 * starts false, so subclasses override only the hooks they need.
 */
package app.pos;

import acc.app.accapp.PosMenu;

import com.Q_Link.smartpos.R;

public class PosMenuBase extends ActivityHost {
    public int layoutId;
    public boolean flag;

    public PosMenuBase() {
        this.layoutId = R.layout.arb_db_row;
        this.flag = false;
    }

    public void onTextEntered(String text, boolean enabled) {
    }

    public boolean handleItemAdded(PosMenu menu, String guid, double qty, int index) {
        return false;
    }

    /**
     * getEmptyGuid and getDefaultGuid are separate overrides, so a subclass can change one without
     * the other.
     */
    public String getEmptyGuid() {
        return "00000000-0000-0000-0000-000000000000";
    }

    public double getDefaultFactor() {
        return 1.0D;
    }

    public double getZeroValue() {
        return 0.0D;
    }

    public String getDefaultGuid() {
        return "00000000-0000-0000-0000-000000000000";
    }

    public void onGuidSelected(String guid) {
    }

    public void onCodeSelected(String code) {
    }

    public boolean shouldShowPrompt() {
        return false;
    }

    public void onRefreshRequested() {
    }

    public void onPairSelected(String first, String second) {
    }

    public boolean canHandle(String value) {
        return false;
    }

    public void onSelectionChanged(String value) {
    }

    public void onDataPairChanged(String first, String second) {
    }

    /**
     * The POS menu's "change display format" (PosMainMenu id 2); the touch POS cycles its view.
     */
    public void changeDisplayFormat() {
    }
}
