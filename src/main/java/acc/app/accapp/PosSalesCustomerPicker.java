/*
 * Memberless SearchDialog list source, which showCustomerSearch attaches to the customer dialog.
 */
package acc.app.accapp;

import acc.db.arbdatabase.SearchDialog;

public final class PosSalesCustomerPicker implements SearchDialog.MyListSource {}
