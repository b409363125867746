/*
 * Pop-up menu for the POS bill screen. startMenu builds the rows from the show* switches, the
 * global appType, view permissions and admin state. clickMenu maps the chosen row id back to an
 * action on the host bill activity. show must be used to open the menu because it stores host
 * before execute, and both startMenu and clickMenu read host.
 */
package app.pos;

import acc.app.accapp.PosBillActivity;
import acc.app.accapp.PosMenu;
import acc.app.accapp.SettingPOS;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.core.AppHelper;

import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbMenu;

import com.Q_Link.smartpos.R;

public final class PosMainMenu extends ArbMenu
{
    public  PosBillActivity   host;
    /**
     * These switches let a caller hide individual rows before show. All five default to visible.
     */
    public  boolean           showChangeFormat  = true;
    public  boolean           showCatalogue     = true;
    public  boolean           showSettings      = true;
    public  boolean           showCostPrices    = true;
    public  boolean           showLockScreen    = true;

    public final void show(PosBillActivity host, View view)
    {
        this.host = host;
        execute(host, view);
    }

    @Override
    public final void clickMenu(int id)
    {
        try
        {
            // Ids match those given to addRow in startMenu. Any exception from the chosen action
            // is logged here.
            if (id == 1)
                host.finish();
            else if (id == 2)
                host.changeDisplayFormat();
            else if (id == 3)
                host.showLockDialog();
            else if (id == 4)
            {
                // With no items on the bill, only a message is shown. Otherwise a progress dialog
                // is opened and a ProfitReportThread is started for the host.
                if (host.itemsAdapter.getItemsCount() == 0)
                    host.showMes(R.string.no_material);
                else
                {
                    host.showProgress(null, R.string.loading_please_wait, false);
                    new ProfitReportThread(host).start();
                }
            }
            else if (id == 5)
            {
                Intent openSettings = new Intent(host, SettingPOS.class);
                openSettings.putExtra("PatternsGUID", host.patternGuid);
                host.startActivity(openSettings);
            }
            else if (id == 6)
            {
                try
                {
                    // The static billActivity is set before the catalogue opens, so that screen
                    // can reach this bill activity.
                    PosMenu.billActivity = host;
                    Intent openCatalogue = new Intent(host, PosMenu.class);
                    openCatalogue.putExtra("PatternsGUID", host.patternGuid);
                    openCatalogue.putExtra("TypeMenu", 0);
                    host.startActivity(openCatalogue);
                }
                catch (Exception e)
                {
                    ArbGlobal.addError("Acc1086", e);
                }
            }
            else if (id == 7)
                host.refreshBill();
            else if (id == 8)
                host.isCancelBill = !host.isCancelBill;
        }
        catch (Exception e)
        {
            ArbGlobal.addError("Acc1093", e);
        }
    }

    @Override
    public final void setSizeTextView(TextView v)
    {
        AppHelper.setTextSize(host, v);
    }

    @Override
    public final void startMenu()
    {
        // Rows appear in the order they are added here, and Close is always last.
        menu = AppHelper.getMenu("menu");

        // Catalogue appears for appType 1, 11 or 2, or for 7 when search_window may be viewed.
        if (showCatalogue)
            if ((PosAppHelper.appType == 1) || (PosAppHelper.appType == 11) || ((PosAppHelper.appType == 7) && PosAppHelper.canView("search_window")) || (PosAppHelper.appType == 2))
                addRow(6, AppHelper.getString(R.string.catalogue));

        // Cost row needs appType 1, 12 or 10 and the show_cost_prices_materials permission.
        if (showCostPrices)
            if (((PosAppHelper.appType == 1) || (PosAppHelper.appType == 12) || (PosAppHelper.appType == 10)) && PosAppHelper.canView("show_cost_prices_materials"))
                addRow(4, AppHelper.getString(R.string.the_cost_of_bill));

        if (showChangeFormat)
            addRow(2, AppHelper.getString(R.string.change_display_format));

        if (showLockScreen)
            if ((PosAppHelper.appType == 1) || (PosAppHelper.appType == 11))
                addRow(3, AppHelper.getString(R.string.lock_screen));
        if (showSettings)
            if (PosAppHelper.canView("setting"))
                if ((PosAppHelper.appType == 1) || (PosAppHelper.appType == 11) || (PosAppHelper.appType == 14))
                    addRow(5, AppHelper.getString(R.string.acc_setting));

        // Refresh is offered only to admins on a connection other than MSSQL, and only for appType
        // 1 or 11.
        if (PosAppHelper.isAdmin && (AppHelper.connection.type != ArbSQLClass.TypeSQL.MSSQL))
            if ((PosAppHelper.appType == 1) || (PosAppHelper.appType == 11))
                addRow(7, AppHelper.getString(R.string.bill_refresh));

        // Cancelling: the items added next take back items of the bill (PosBillActivity.addMaterialToBill).
        if (host.settings.isAllowCancel)
            addRow(8, AppHelper.getString(host.isCancelBill ? R.string.end_cancelling_order : R.string.cancelling_order));

        addRow(1, AppHelper.getString(R.string.close));
    }
}
