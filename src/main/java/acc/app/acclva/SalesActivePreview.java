/*
 * Reorganises an activation report grid by customer and fills in the values derived from each row.
 * `fillRows` first copies `adapter.cells` into a scratch grid, inserting a header row wherever
 * column 20 changes. It then replaces the adapter's arrays with ones sized to the new row count. A
 * second pass treats header rows, found by their background marker, as places to close the
 * previous customer's subtotal, and treats every other row as a detail whose quantity times price
 * feeds the subtotal and the report totals. Intent extras decide whether bill sums are checked,
 * whether totals and auto price are shown, and whether bond items are updated. `getCustomerName`
 * and `getUserName` each keep a one-entry cache in the public fields, so consecutive rows with the
 * same GUID need only one lookup.
 */
package acc.app.acclva;

import app.pos.AppContext;
import app.pos.PosAppHelper;
import app.pos.QueryBuilder;

import acc.app.accapp.ReportGridAdapter;
import acc.app.accapp.ReportPreview;

import android.graphics.Color;

import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;

import java.sql.SQLException;

public class SalesActivePreview extends ReportPreview {

    /**
     * Cache key for `getCustomerName`, paired with `customerName`; it starts at the same GUID
     * literal that method answers with an empty name.
     */
    public String lastCustomerGuid = "00000000-0000-0000-0000-000000000000";
    public String customerName = "";
    /**
     * Cache key for `getUserName`, paired with `userName`, working like the customer cache above.
     */
    public String lastUserGuid = "00000000-0000-0000-0000-000000000000";
    public String userName = "";

    @Override
    public final ArbDbSQL getDatabase() {
        return AppContext.instance.database;
    }

    /**
     * Rebuilds `adapter.cells` with header rows and then derives names, labels, amounts, colours
     * and footer lines; columns are read by position, matching the select list built by
     * `SalesActiveReport`.
     */
    @Override
    public final void fillRows(ReportGridAdapter adapter) {
        try {
            // `Bundle.getBoolean` yields false for an absent key, so a missing flag turns its
            // feature off; `getExtras()` itself must not be null.
            boolean isUpdateBill = getIntent().getExtras().getBoolean("isUpdateBill");
            boolean isCheckBill = getIntent().getExtras().getBoolean("isCheckBill");
            boolean isShowTotal = getIntent().getExtras().getBoolean("isShowTotal");
            boolean isAutoPrice = getIntent().getExtras().getBoolean("isAutoPrice");
            ArbGlobal.addMes("isShowTotal: " + Boolean.toString(isShowTotal));
            // add row customers
            String[][] cells = new String[adapter.cells.length][100000];
            // The scratch grid holds at most 100000 rows including headers; larger input throws
            // inside the try, and because `adapter.cells` is only replaced later, the adapter
            // keeps its original grid.
            int[] rowTextColors = new int[100000];
            int[] rowBackgroundColors = new int[100000];
            for (int r = 0; r < 100000; r++) {
                // Rows that never become headers keep these initial colour values, which are
                // copied into the adapter unchanged.
                rowTextColors[r] = -1;
                rowBackgroundColors[r] = -2;
            }
            // Blanks every scratch cell so columns left uncopied read as empty strings instead of
            // null; the bound comes from column 1, so at least two columns are assumed.
            for (int row = 0; row < cells[1].length; row++) {
                for (int col = 0; col < cells.length; col++) {
                    cells[col][row] = "";
                }
            }
            String customerGuid = "";
            // `r` is the index of the last written scratch row; starting at -1 makes the first
            // pre-increment write row 0.
            int r = -1;
            for (int i = 0; i < adapter.cells[1].length; i++) {
                // A header is inserted on each change of column 20, so input GUIDs A, A, B become
                // header A, A, A, header B, B, which is five rows. Rows for one customer that are
                // not adjacent get a second header, and a first row whose GUID is empty gets none.
                if (!customerGuid.equals(adapter.cells[20][i])) {
                    customerGuid = adapter.cells[20][i];
                    r++;
                    cells[0][r] = getCustomerName(adapter.cells[20][i]);
                    cells[20][r] = adapter.cells[20][i];
                    rowTextColors[r] = Color.BLUE;
                    // This background value is the marker the second loop tests to recognise
                    // header rows.
                    rowBackgroundColors[r] = -983041;
                }
                r++;
                for (int c = 0; c < cells.length; c++) {
                    // Column 0 of a detail row stays blank; only header rows carry the customer
                    // name there.
                    if (c == 0) continue;
                    cells[c][r] = adapter.cells[c][i];
                }
            }
            // Trims the grid to the `r + 1` rows actually written; empty input leaves `r` at -1
            // and produces a zero-row grid.
            adapter.cells = new String[cells.length][r + 1];
            for (int row = 0; row < adapter.cells[1].length; row++) {
                for (int col = 0; col < adapter.cells.length; col++) {
                    adapter.cells[col][row] = cells[col][row];
                }
            }
            // All per-row arrays are resized from the same count so the indices stay aligned, and
            // each row gets a fresh `RowData`.
            adapter.rowCount = adapter.cells[1].length;
            adapter.rowTextColors = new int[adapter.rowCount];
            adapter.rowBackgroundColors = new int[adapter.rowCount];
            adapter.rows = new ReportGridAdapter.RowData[adapter.rowCount];
            for (int row = 0; row < adapter.rowCount; row++) {
                adapter.rowTextColors[row] = rowTextColors[row];
                adapter.rowBackgroundColors[row] = rowBackgroundColors[row];
                adapter.rows[row] = new ReportGridAdapter.RowData();
            }
            // fill data
            int totalQty = 0;
            double totalPrice = 0;
            double totalAutoPrice = 0;
            double subTotal = 0;
            // -1 means no header has been reached yet, so there is no subtotal to flush.
            int subTotalRow = -1;
            for (int row = 0; row < adapter.cells[0].length; row++) {
                // Reaching a header flushes the running subtotal into the previous header before
                // starting a new one; the last customer is flushed after the loop.
                if (adapter.rowBackgroundColors[row] == -983041) {
                    if (subTotalRow != -1) {
                        adapter.cells[9][subTotalRow] = PosAppHelper.formatAmountWithSettings(subTotal, false);
                        adapter.cells[10][subTotalRow] = PosAppHelper.formatAmountWithSettings(AppContext.instance.computeNetAmount(subTotal), false);
                        // Compares the customer's summed `TotalNet` from `Bills` not in the
                        // recycle bin against the subtotal using exact double equality; any
                        // difference recolours that header.
                        if (isCheckBill) {
                            String query = "";
                            query += "select sum(TotalNet) as TotalNet from Bills";
                            query += " where IsRecycleBin = 0";
                            query += " and CustGUID = '" + adapter.cells[20][subTotalRow] + "'";
                            double currentBalance = AppHelper.getDatabase().getDoubleSQL(query, "TotalNet", 0);
                            adapter.cells[11][subTotalRow] = PosAppHelper.formatAmountWithSettings(currentBalance, false);
                            if (currentBalance != subTotal) {
                                adapter.rowTextColors[subTotalRow] = Color.RED;
                                adapter.rowBackgroundColors[subTotalRow] = -7213404;
                            }
                        }
                    }
                    subTotalRow = row;
                    subTotal = 0;
                    // Header rows receive the customer GUID but no activation id.
                    adapter.setCustomerGuid(row, adapter.cells[20][row]);
                    continue;
                }
                String productId = adapter.cells[18][row];
                String editionType = adapter.cells[19][row];
                double quantity = ArbConvert.StrToDouble(adapter.cells[6][row]);
                double price = 0;
                double autoPrice = 0;
                // Without the `activation_options` permission, `price` stays 0, so every amount
                // and total stays 0. A stored price of -1 means use the app price: quantity 3 with
                // app price 50 gives 150 in both the line total and `totalAutoPrice`. Any other
                // stored price is kept and the row gets a distinct text colour.
                if (PosAppHelper.canView("activation_options")) {
                    price = ArbConvert.StrToDouble(adapter.cells[9][row]);
                    autoPrice = AppContext.instance.getAppPrice(productId, editionType);
                    totalAutoPrice += autoPrice * quantity;
                    if (price == -1) {
                        price = autoPrice;
                    } else {
                        adapter.rowTextColors[row] = -16738752;
                    }
                }
                double totalAmount = quantity * price;
                // Compound assignment casts the sum back to int, so fractional quantities are
                // truncated into `totalQty`.
                totalQty += quantity;
                totalPrice += totalAmount;
                subTotal += totalAmount;
                adapter.cells[8][row] = getLang(AppContext.instance.getAppDescription(productId, editionType));
                // Column 9 held the unit price read above; it is overwritten here with the line
                // total.
                adapter.cells[9][row] = PosAppHelper.formatAmountWithSettings(totalAmount, false);
                adapter.cells[10][row] = PosAppHelper.formatAmountWithSettings(AppContext.instance.computeNetAmount(totalAmount), false);
                // Only this one product id is labelled Windows; every other id is labelled
                // Android.
                if (productId.equals("com.linkdream.windows")) {
                    adapter.cells[7][row] = getLang(R.string.windows);
                } else {
                    adapter.cells[7][row] = getLang(R.string.android);
                }
                // Edition codes outside these two groups are shown raw.
                if (editionType.equals("full") || editionType.equals("pos") || editionType.equals("acc") || editionType.equals("accpos")) {
                    adapter.cells[12][row] = getLang(R.string.full_version_2);
                } else if (editionType.equals("demo") || editionType.equals("google")) {
                    adapter.cells[12][row] = getLang(R.string.limited_version);
                } else {
                    adapter.cells[12][row] = editionType;
                }
                adapter.cells[13][row] = getUserName(adapter.cells[21][row]);
                // Blocked rows override any colour set above, including the custom-price text
                // colour.
                if (ArbConvert.StrToBool(adapter.cells[22][row])) { // block
                    adapter.rowTextColors[row] = -2;
                    adapter.rowBackgroundColors[row] = Color.RED;
                }
                adapter.setActivationId(row, ArbConvert.StrToInt(adapter.cells[1][row]));
                adapter.setCustomerGuid(row, adapter.cells[20][row]);
            }
            // Flushes the final customer's subtotal, which no later header would trigger.
            if (subTotalRow != -1) {
                adapter.cells[9][subTotalRow] = PosAppHelper.formatAmountWithSettings(subTotal, false);
                adapter.cells[10][subTotalRow] = PosAppHelper.formatAmountWithSettings(AppContext.instance.computeNetAmount(subTotal), false);
                if (isCheckBill) {
                    String query = "";
                    query += "select sum(TotalNet) as TotalNet from Bills";
                    query += " where IsRecycleBin = 0";
                    query += " and CustGUID = '" + adapter.cells[20][subTotalRow] + "'";
                    double currentBalance = AppHelper.getDatabase().getDoubleSQL(query, "TotalNet", 0);
                    adapter.cells[11][subTotalRow] = PosAppHelper.formatAmountWithSettings(currentBalance, false);
                    if (currentBalance != subTotal) {
                        adapter.rowTextColors[subTotalRow] = Color.RED;
                        adapter.rowBackgroundColors[subTotalRow] = -7213404;
                    }
                }
            }
            // show footer
            if (totalQty != 0) {
                // The first argument of `addRowText` selects the footer slot: 0 is quantity and 1
                // to 3 are price, auto price and net.
                addRowText(0, AppHelper.getString(R.string.activation_qty) + ": " + PosAppHelper.formatPriceWithFlag(totalQty, false));
            }
            // The price line appears only when the country is Saudi, and the net total is the
            // value passed to `updateBondItems` when `isUpdateBill` is set.
            if (totalPrice != 0 && isShowTotal) {
                double totalPriceUSD = AppContext.instance.computeNetAmount(totalPrice);
                if (AppContext.instance.country.equals("Saudi")) {
                    addRowText(1, AppHelper.getString(R.string.price) + ": " + PosAppHelper.formatAmountWithSettings(totalPrice, false));
                }
                if (isAutoPrice) {
                    addRowText(2, AppHelper.getString(R.string.auto_price) + ": " + PosAppHelper.formatAmountWithSettings(AppContext.instance.computeNetAmount(totalAutoPrice), false));
                }
                addRowText(3, AppHelper.getString(R.string.net) + ": " + PosAppHelper.formatAmountWithSettings(totalPriceUSD, false));
                if (isUpdateBill) {
                    AppContext.instance.updateBondItems(totalPriceUSD);
                }
            }
        } catch (Exception ex) {
            // On any exception the error is logged and the grid keeps whatever state it had
            // reached.
            ArbGlobal.addError("Acc025", ex);
        }
    }

    /**
     * Returns an empty name for the GUID literal without querying. A repeat of the cached GUID
     * reuses the stored name; otherwise the cache is replaced by a `Customers` lookup that falls
     * back to the localised unknown string.
     */
    public final String getCustomerName(String customerGuid) throws SQLException {
        if (customerGuid.equals("00000000-0000-0000-0000-000000000000")) {
            return "";
        } else if (lastCustomerGuid.equals(customerGuid)) {
            return customerName;
        } else {
            lastCustomerGuid = customerGuid;
            customerName = AppHelper.getReadDatabase().getValueStr("Customers", "Name",
                    QueryBuilder.concat("GUID = '", customerGuid, "'"), getLang(R.string.unknown));
            return customerName;
        }
    }

    /**
     * Same caching scheme as `getCustomerName`, but against `Users`, with an empty-string
     * fallback.
     */
    public final String getUserName(String userGuid) throws SQLException {
        if (userGuid.equals("00000000-0000-0000-0000-000000000000")) {
            return "";
        } else if (lastUserGuid.equals(userGuid)) {
            return userName;
        } else {
            lastUserGuid = userGuid;
            userName = AppHelper.getReadDatabase().getValueStr("Users", "Name",
                    QueryBuilder.concat("GUID = '", userGuid, "'"), "");
            return userName;
        }
    }
}
