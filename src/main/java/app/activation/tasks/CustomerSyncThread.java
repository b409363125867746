/*
 * Background check that compares activation records with the local customers table and then
 * refreshes licenses. It first reads the activates rows from the activation manager's database.
 * For each row whose CustomerGUID has no matching Customers row, it writes the row's details to
 * the activity's message view and to the log. It then walks every local customer and calls
 * updateLicense for each one. Any exception ends the run and is logged as Acc866, so a failure in
 * the first pass also skips the second.
 */
package app.activation.tasks;

import app.pos.AppContext;

import acc.app.acclva.ActivationActivity;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;

public final class CustomerSyncThread extends Thread {
    public final ActivationActivity activity;

    public CustomerSyncThread(ActivationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String sql;
        try {
            ArbDbCursor cursor = null;
            try {
                activity.appendMessage(activity.getLang(R.string.customers_verification));
                sql = " select ID, Customer, Name, CustomerGUID, Licensed from activates ";
                sql += "   "
                        + AppContext.activationManager.getAgentName() + "') ";
                ArbGlobal.addMes(sql);
                // This query goes to the activation manager's database. The customer lookups below
                // use the data database from AppHelper.
                cursor = AppContext.activationManager.database.rawQuery(sql);
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    int id;
                    String name;
                    String customer;
                    String licensed;
                    String customerGuid;

                    id = cursor.getInt("ID");
                    name = cursor.getStr("Name").trim();
                    customer = cursor.getStr("Customer").trim();
                    licensed = cursor.getStr("Licensed").trim();
                    customerGuid = cursor.getGuid("CustomerGUID");

                    // report activations whose customer is missing locally
                    if (AppHelper.getDataDb().getCount("Customers", "GUID = '" + customerGuid + "'") == 0) {
                        activity.appendMessage("id: " + id);
                        activity.appendMessage("name: " + name);
                        activity.appendMessage("custName: " + customer);
                        activity.appendMessage("Licensed: " + licensed);
                        activity.appendMessage("custGUID: " + customerGuid);
                        ArbGlobal.addMes("**************Not custGUID: " + customerGuid);
                        ArbGlobal.addMes("Licensed: " + licensed);
                    }
                }
            } finally {
                // The first cursor is closed here, before the second query opens its own, even
                // when reading stops part way.
                if (cursor != null) {
                    cursor.close();
                }
            }

            ArbGlobal.addMes("**************Licensed");
            activity.appendMessage("**************Licensed");

            // This cursor is opened outside the try. If the query throws, nothing is closed and
            // End is not shown, and the outer catch logs the error.
            cursor = AppHelper.getDataDb().rawQuery(" select GUID, Name from Customers");
            try {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    String guid;
                    String name;

                    guid = cursor.getGuid("GUID");
                    name = cursor.getStr("Name");
                    // This runs once for each local customer, on this thread, whether or not the
                    // first pass reported that customer.
                    AppContext.activationManager.updateLicense(guid, name);
                }
            } finally {
                cursor.close();
                // End is appended even when the loop above stopped on an exception; that exception
                // then reaches the outer catch.
                activity.appendMessage("End");
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc866", e);
        }
    }
}
