/*
 * Holds fixed lists of string resource ids used as choice labels: statuses, payment methods, order
 * and printer types, paper sizes, languages, price levels, report columns, settings sections and
 * more. Order matters, since each position in an array stands for one label. The WithNone arrays
 * repeat a base list behind a leading R.string.none, which shifts every position by one.
 * statusTexts alone holds translated strings instead of ids. final fixes each array reference but
 * not its elements, and the arrays are shared by every user of the class.
 */
package app.pos;

import app.core.AppHelper;
import app.core.AppPaths;

import com.Q_Link.smartpos.R;

/**
 * The class extends AppPaths and adds only static arrays, with no instance state. statusTexts is
 * filled through AppHelper.getLang when the class is initialized, so its five strings stay in the
 * language active at that moment even if the app language changes later, unlike the id arrays,
 * which are resolved whenever they are read.
 */
public final class OptionLabels extends AppPaths {

    // Status values
    public static final int[] statusActions = new int[]{
            R.string.open,
            R.string.hold,
            R.string.close,
            R.string.delete};

    /**
     * The four labels of statusActions behind R.string.none: open is position 0 in statusActions
     * and 1 here, and delete is 3 there and 4 here. Code that moves between the two lists must add
     * or subtract one.
     */
    public static final int[] statusActionsWithNone = new int[]{
            R.string.none,
            R.string.open,
            R.string.hold,
            R.string.close,
            R.string.delete};

    // Payment Types
    public static final int[] paymentMethods = new int[]{
            R.string.cash,
            R.string.futures,
            R.string.bank,
            R.string.credit_card,
            R.string.gift_card,
            R.string.paypal};

    /**
     * The six labels of paymentMethods behind R.string.none, seven entries in all; for example
     * credit_card moves from position 3 to 4 and paypal from 5 to 6.
     */
    public static final int[] paymentMethodsWithNone = new int[]{
            R.string.none,
            R.string.cash,
            R.string.futures,
            R.string.bank,
            R.string.credit_card,
            R.string.gift_card,
            R.string.paypal};

    // Order Types
    public static final int[] orderTypes = new int[]{
            R.string.internal,
            R.string.external,
            R.string.hospitality,
            R.string.delivery};

    /**
     * The four labels of orderTypes behind R.string.none; delivery is position 3 in orderTypes and
     * 4 here.
     */
    public static final int[] orderTypesWithNone = new int[]{
            R.string.none,
            R.string.internal,
            R.string.external,
            R.string.hospitality,
            R.string.delivery};

    // Printer Types
    public static final int[] printerTypes = new int[]{
            R.string.printer_general,
            R.string.thermal_printer,
            R.string.epson,
            R.string.bixolon,
            R.string.sunmi};

    // Printer Connection Types
    public static final int[] connectionTypes = new int[]{
            R.string.bluetooth,
            R.string.network,
            R.string.usb};


    // Paper Sizes
    public static final int[] paperSizes = new int[]{
            R.string.size_paper_58a,
            R.string.size_paper_58b,
            R.string.size_paper_80a,
            R.string.size_paper_80b,
            R.string.size_paper_80c,
            R.string.size_paper_80d,
            R.string.size_paper_80e,
            R.string.size_paper_80f,
            R.string.size_paper_80g,
            R.string.size_paper_80h,
            R.string.size_paper_100a,
            R.string.size_paper_100b,
            R.string.size_paper_100c,
            R.string.size_paper_100d
    };

    // Available Languages
    public static final int[] languages = new int[]{
            R.string.acc_english,
            R.string.acc_arabic,
            R.string.acc_french,
            R.string.acc_german,
            R.string.acc_turkish,
            R.string.acc_kurdish,
            R.string.acc_chinese,
            R.string.acc_spanish,
            R.string.acc_indonesian};

    // Status Texts
    public static final String[] statusTexts = new String[]{
            AppHelper.getLang(R.string.new1),
            AppHelper.getLang(R.string.active),
            AppHelper.getLang(R.string.present),
            AppHelper.getLang(R.string.canceled),
            AppHelper.getLang(R.string.delayed)};

    // Price Levels
    public static final int[] priceLevels = new int[]{
            R.string.none,
            R.string.wholesale,
            R.string.wholesale_half,
            R.string.distributor,
            R.string.export,
            R.string.mafraq,
            R.string.consumer,
            R.string.offer,
            R.string.the_last,
            R.string.latest_custom_price};

    /**
     * Shares positions 1 to 7, wholesale through offer, with priceLevels, but has cost at position
     * 0 where priceLevels has none, and it lacks the_last and latest_custom_price.
     * computeMethodsAll is the six entries of computeMethods followed by these eight, so position
     * k here is position k + 6 there; for example cost is 0 here and 6 there, and offer is 7 here
     * and 13 there.
     */
    public static final int[] costPriceLevels = new int[]{
            R.string.cost,
            R.string.wholesale,
            R.string.wholesale_half,
            R.string.distributor,
            R.string.export,
            R.string.mafraq,
            R.string.consumer,
            R.string.offer};

    // Cost Calculation Methods
    public static final int[] computeMethods = new int[]{
            R.string.maximum,
            R.string.middle,
            R.string.last_purchase,
            R.string.last_deductions_additions,
            R.string.default1,
            R.string.average_purchase
    };

    // All Cost Calculation Methods
    public static final int[] computeMethodsAll = new int[]{
            R.string.maximum,
            R.string.middle,
            R.string.last_purchase,
            R.string.last_deductions_additions,
            R.string.default1,
            R.string.average_purchase,
            R.string.cost,
            R.string.wholesale,
            R.string.wholesale_half,
            R.string.distributor,
            R.string.export,
            R.string.mafraq,
            R.string.consumer,
            R.string.offer};

    // Movement Types (Sales, Purchases, etc.)
    public static final int[] movementTypes = new int[]{
            R.string.buy,
            R.string.sale,
            R.string.returned_buy,
            R.string.returned_sale,
            R.string.input,
            R.string.output};

    // Daily Report Types
    public static final int[] dailyReportTypes = new int[]{
            R.string.daily_revenue,
            R.string.daily_expenses,
            R.string.surplus,
            R.string.disability
    };

    // Sales Operation Modes
    public static final int[] salesModes = new int[]{
            R.string.touch_sales,
            R.string.barcode_sales
    };

    // Sale Types (Sale or Return)
    public static final int[] saleTypes = new int[]{
            R.string.sale,
            R.string.returned_sale
    };

    // Secondary Screen Options
    public static final int[] secondaryScreens = new int[]{
            R.string.none,
            R.string.secondary_screen,
            R.string.sunmi_t1mini,
            R.string.screen_vfd,
            R.string.secondary_screen_full};

    // Unit Name Options (Default, 1st, 2nd, etc.)
    public static final int[] unitNames = new int[]{
            R.string.default_unit,
            R.string.first_unit,
            R.string.second_unit,
            R.string.third_unit,
            R.string.fourth_unit,
            R.string.five_unit};

    // Change Actions (Add, Modified, Delete, Print)
    public static final int[] changeActions = new int[]{
            R.string.none,
            R.string.add,
            R.string.modified,
            R.string.delete,
            R.string.print
    };

    // Bill Info Options
    public static final int[] billInfoOptions = new int[]{
            R.string.none,
            R.string.bill_number,
            R.string.bill_code,
            R.string.bill_info,
            R.string.encrypted_info
    };

    // Sort Options
    public static final int[] sortOptions = new int[]{
            R.string.acc_date,
            R.string.type
    };

    // Report Column Options
    public static final int[] reportColumns = new int[]{
            R.string.code,
            R.string.material,
            R.string.group,
            R.string.part,
            R.string.cost_center,
            R.string.unity,
            R.string.qty,
            R.string.price,
            R.string.total,
            R.string.cost,
            R.string.balance,
            R.string.profit
    };

    // Account Types
    public static final int[] accountTypes = new int[]{
            R.string.normal_account,
            R.string.final_account,
            R.string.assembly_account,
            R.string.distributive_account
    };
    // Offer Types (Grants, Discounts)
    public static final int[] offerTypes = new int[]{
            R.string.grants_offers,
            R.string.discounts_offers};

    // Store Types (Warehouse, Service)
    public static final int[] storeTypes = new int[]{
            R.string.warehouse,
            R.string.service};


    // Warning or Deny Options
    public static final int[] warnOrDeny = new int[]{
            R.string.warn,
            R.string.deny};

    // Settings Sections
    public static final int[] settingsSections = {
            R.string.general,
            R.string.point_of_sale,
            R.string.maps,
            R.string.point_of_sale,
            R.string.distributor,
            R.string.search_window
    };

    // Settings Sections
    public static final int[] settingsSectionsMobile = {
            R.string.general,
            R.string.waiter,
            R.string.delivery,
            R.string.catalogue,
            R.string.display_screen,
            R.string.orders_screen
    };

}
