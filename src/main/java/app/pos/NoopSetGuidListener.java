/*
 * Listener for SearchEditText GUID changes that ignores every change; BillEditActivity2 installs
 * it on accountsEdit.
 */
package app.pos;

import acc.db.arbdatabase.SearchEditText;
import app.core.GuidItem;

public final class NoopSetGuidListener implements SearchEditText.OnGuidSetListener {
    @Override public final void onGuidSet(GuidItem item, String code) { }
}
