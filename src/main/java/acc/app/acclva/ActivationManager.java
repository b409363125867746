/*
 * Prices activation keys and app IDs, turns hex activation keys into module flags and display
 * text, decides whether the running device is whitelisted, and records activation movements
 * together with their balances. A key string passes through stripPrefix, then toBinaryKey
 * (hexToBinary, zero-padded to 24 digits), then parseFlags, and the resulting ActivationFlags feed
 * getAppPrice and describeModules. isWhitelisted sets the shared fields deviceWhitelisted,
 * agentMain and country. Pricing, computeNetAmount, updateBondItems and the permission check in
 * shareActivation read those fields, so until isWhitelisted has run they see the empty defaults.
 * syncMovement ties the rest together: it inserts a movement row, totals prices, rewrites entry
 * bond items and then fills in the movement's balance columns.
 */
package acc.app.acclva;

import app.pos.PosAppHelper;
import app.pos.AppContext;

import acc.app.accapp.SettingsActivity;
import acc.db.arbdatabase.BaseActivity;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbAES;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbInternet;
import arb.mhm.arbstandard.ArbText;

import com.Q_Link.smartpos.R;

import app.core.AppHelper;

import java.math.BigInteger;

public final class ActivationManager {
    public final String[] slots = new String[]{"", "", "", "", "", "", "", "", "", ""};
    /**
     * Index 0 holds an empty string, so the names proper start at index 1.
     */
    public final String[] appNames = new String[]{
            "", "Account", "Business", "POS", "Distribution", "Waiter", "Menu",
            "Delivery", "Admin", "Orders", "Display", "Smartpos"
    };

    /**
     * Starts null. syncMovement's price query and updateLicense both run through this field, so
     * while it is null those calls throw into their catch blocks, which only log the error.
     */
    public ArbDbSQL database = null;
    /**
     * Reset to false on every isWhitelisted call and set true only for the first two serials
     * listed there; when true, shareActivation skips its agent and ID check.
     */
    public boolean deviceWhitelisted = false;
    /**
     * Compared with the agent field carried in V3 share data inside shareActivation; isWhitelisted
     * sets it to an empty string on every path that returns true.
     */
    public String agentMain = "";
    /**
     * Selects the price and balance rules; the code compares it against "Lebanon", "Saudi Arabia"
     * and "Saudi" as separate exact strings.
     */
    public String country = "";

    /**
     * Takes half the amount, and in Lebanon also removes a quarter of that half. Example: 400
     * gives 200, or 150 when country is "Lebanon".
     */
    public final double computeNetAmount(double amount) {
        double half = amount / 2.0D;
        if (this.country.equals("Lebanon")) {
            half -= half / 4.0D;
        }

        return half;
    }

    /**
     * Appends the module name of each set flag in a fixed order: accounting, POS, human resources,
     * manufacture, subscriptions, hotels, assets, shopping, distributions. The text appended
     * between names is empty, so the names are joined directly.
     */
    public final String describeModules(ActivationManager.ActivationFlags flags, boolean checkFullVersion) {
        String description = "";
        if (flags.accounting) {
            description = "" + AppHelper.getString(R.string.accounting);
        }

        if (flags.pos) {
            if (!description.equals("")) {
                description = description + "";
            }

            description = description + AppHelper.getString(R.string.pos);
        }

        if (flags.humanResources) {
            if (!description.equals("")) {
                description = description + "";
            }

            description = description + AppHelper.getString(R.string.human_resources);
        }

        if (flags.manufacture) {
            if (!description.equals("")) {
                description = description + "";
            }

            description = description + AppHelper.getString(R.string.manufacture);
        }

        if (flags.subscriptions) {
            if (!description.equals("")) {
                description = description + "";
            }

            description = description + AppHelper.getString(R.string.subscriptions);
        }

        if (flags.hotels) {
            if (!description.equals("")) {
                description = description + "";
            }

            description = description + AppHelper.getString(R.string.hotels);
        }

        if (flags.assets) {
            if (!description.equals("")) {
                description = description + "";
            }

            description = description + AppHelper.getString(R.string.assets);
        }

        if (flags.shopping) {
            if (!description.equals("")) {
                description = description + "";
            }

            description = description + AppHelper.getString(R.string.shopping);
        }

        if (flags.distributions) {
            if (!description.equals("")) {
                description = description + "";
            }

            description = description + AppHelper.getString(R.string.distributions);
        }

        // Priority order: fullVersion beats readOnly, which beats the module list. With
        // checkFullVersion, having accounting, POS, human resources and manufacture all set also
        // yields the full-version text, even when the fullVersion flag itself is off.
        if (flags.fullVersion) {
            return AppHelper.getString(R.string.full_version_2);
        } else if (flags.readOnly) {
            return AppHelper.getString(R.string.read_only_version);
        } else {
            return checkFullVersion && flags.accounting && flags.pos && flags.humanResources && flags.manufacture ? AppHelper.getString(R.string.full_version_2) : description;
        }
    }

    /**
     * Picks a name from substrings of the current database name. updateLicense uses the result as
     * its agent filter.
     */
    public final String getAgentName() {
        String databaseName = AppHelper.getDatabase().getDatabaseName();
        if (databaseName.contains("saudi")) {
            return "";
        } else if (databaseName.contains("saudi")) {
            return "";
        } else if (databaseName.contains("saudi")) {
            return "";
        } else if (databaseName.contains("saudi")) {
            return "";
        } else if (databaseName.contains("saudi")) {
            return "Sami Nassar";
        } else if (databaseName.contains("saudi")) {
            return "";
        } else {
            return databaseName.contains("saudi") ? "" : "";
        }
    }

    /**
     * For the windows app ID the price comes from the module flags decoded from the bills key.
     * Every other known ID has a fixed or country-dependent price, and an unknown ID returns 0.
     */
    public final double getAppPrice(String appId, String bills) {
        double price = 0.0D;
        if (appId.equals("com.linkdream.windows")) {
            ActivationManager.ActivationFlags flags = this.parseFlags(this.toBinaryKey(this.stripPrefix(bills)));
            price = 250.0D;
            // A read-only key is free, and none of the module surcharges below apply to it.
            if (flags.readOnly) {
                price = 0.0D;
            } else {
                // Base price: accounting plus POS costs 400; POS alone costs 250 in Saudi Arabia;
                // anything else costs 300. Human resources and manufacture then add 100 each.
                // Example: accounting, POS and HR give 400 + 100 = 500.
                if (flags.accounting && flags.pos) {
                    price = 400.0D;
                } else if (flags.pos && this.country.equals("Saudi Arabia")) {
                    price = 250.0D;
                } else {
                    price = 300.0D;
                }

                if (flags.humanResources) {
                    price += 100.0D;
                }

                if (flags.manufacture) {
                    price += 100.0D;
                }

                // Subscriptions, hotels, assets, shopping and distributions add nothing to the
                // price.
                if (flags.subscriptions) {
                    price += 0.0D;
                }

                if (flags.hotels) {
                    price += 0.0D;
                }

                if (flags.assets) {
                    price += 0.0D;
                }

                if (flags.shopping) {
                    price += 0.0D;
                }

                if (flags.distributions) {
                    price += 0.0D;
                }

                // Lebanon caps the total at 400, so the 500 from the example above becomes 400.
                if (this.country.equals("Lebanon") && price > 400.0D) {
                    price = 400.0D;
                }
            }
        } else if (appId.equals("com.linkdream.account")) {
            price = 400.0D;
        } else if (appId.equals("com.linkdream.business")) {
            price = 300.0D;
        } else if (appId.equals("com.linkdream.activation")) {
            price = 300.0D;
        } else if (appId.equals("com.linkdream.pos")) {
            if (this.country.equals("Saudi Arabia")) {
                price = 250.0D;
            } else {
                price = 300.0D;
            }
        } else if (appId.equals("com.linkdream.waiter")) {
            price = 100.0D;
        } else if (appId.equals("com.linkdream.distribution")) {
            if (this.country.equals("Lebanon")) {
                price = 100.0D;
            } else {
                price = 150.0D;
            }
        } else if (appId.equals("com.linkdream.admin")) {
            price = 0.0D;
        } else if (appId.equals("com.linkdream.delivery")) {
            price = 100.0D;
        } else if (appId.equals("com.linkdream.menu")) {
            price = 100.0D;
        } else if (appId.equals("com.linkdream.display")) {
            price = 100.0D;
        } else if (appId.equals("com.linkdream.orders")) {
            price = 100.0D;
        } else if (appId.equals("com.linkdream.smartpos")) {
            price = 200.0D;
        } else if (appId.equals("com.linkdream.shop")) {
            price = 2000.0D;
        }

        return price;
    }

    /**
     * The windows app gets a module description with checkFullVersion on, so the four core modules
     * report as full version; other IDs get their app name.
     */
    public final String getAppDescription(String appId, String bills) {
        return appId.equals("com.linkdream.windows") ? this.describeModules(this.parseFlags(this.toBinaryKey(this.stripPrefix(bills))), true) : this.getAppName(appId);
    }

    /**
     * Maps an app ID to a string resource. The business and activation IDs share the business
     * name, and an unmatched ID keeps 0.
     */
    public final String getAppName(String appId) {
        int stringId = 0;
        if (appId.equals("com.linkdream.account")) {
            stringId = R.string.android_golden_accounting;
        } else if (!appId.equals("com.linkdream.business") && !appId.equals("com.linkdream.activation")) {
            if (appId.equals("com.linkdream.pos")) {
                stringId = R.string.android_pos;
            } else if (appId.equals("com.linkdream.waiter")) {
                stringId = R.string.android_waiter;
            } else if (appId.equals("com.linkdream.distribution")) {
                stringId = R.string.android_distribution;
            } else if (appId.equals("com.linkdream.admin")) {
                stringId = R.string.android_admin;
            } else if (appId.equals("com.linkdream.delivery")) {
                stringId = R.string.android_delivery;
            } else if (appId.equals("com.linkdream.menu")) {
                stringId = R.string.android_catalogue;
            } else if (appId.equals("com.linkdream.display")) {
                stringId = R.string.android_display;
            } else if (appId.equals("com.linkdream.orders")) {
                stringId = R.string.android_orders;
            } else if (appId.equals("com.linkdream.smartpos")) {
                stringId = R.string.android_smartpos;
            } else if (appId.equals("com.linkdream.shop")) {
                stringId = R.string.private_shopping_version;
            }
        } else {
            stringId = R.string.android_business;
        }

        // A resource ID of 0 means no match, so the result is an empty string rather than a
        // resource lookup.
        return stringId == 0 ? "" : AppHelper.getString(stringId);
    }

    /**
     * Builds a comma-separated list of single-quoted customer GUIDs, e.g. 'g1', 'g2', in a form
     * ready for an SQL IN list. The result is empty when the table has no rows or the query fails;
     * a failure is logged as Acc027.
     */
    public final String getCustomerGuids() {
        String guids = "";

        try {
            ArbDbCursor cursor = AppHelper.getCustomersDatabase().rawQuery("select GUID from Customers  ");

            try {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    String guid = cursor.getGuid("GUID");
                    if (!guids.equals("")) {
                        guids = guids + ", ";
                    }

                    guids = guids + "'" + guid + "'";
                    cursor.moveToNext();
                }
            } finally {
                // Closes the cursor even when reading a row throws, before the outer catch logs
                // the error.
                cursor.close();
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc027", e);
        }

        return guids;
    }

    /**
     * Clears deviceWhitelisted first, so a false result never leaves a stale true behind. The
     * method goes on only for app type 15, a license that has not expired and activation options
     * switched on. It then compares the device's manual serial with a fixed list.
     */
    public final boolean isWhitelisted(BaseActivity activity) {
        this.deviceWhitelisted = false;
        if (PosAppHelper.appType != 15) {
            return false;
        } else if (PosAppHelper.isLicenseExpired()) {
            return false;
        } else if (!SettingsActivity.isActivationOptions) {
            return false;
        } else {
            String serial = "";

            try {
                // A SecurityException leaves the serial empty, and an empty serial matches no
                // listed entry, so the call returns false.
                serial = PosAppHelper.getManualSerial(activity);
            } catch (SecurityException ignored) {
            }

            // Only the two serials in this first test set deviceWhitelisted to true; the other
            // listed serials return true with country "Saudi Arabia" but leave deviceWhitelisted
            // false.
            if (!serial.equals("R58N83T523M_Info#samsung#SM-N985F#99375243_Manually") && !serial.equals("R52K90HV89P_Info#samsung#SM-T835#79870243_Manually")) {
                if (!serial.equals("8EBB8EAC-E113-4A9D-83B1-5FB766DA8A4C_Info#samsung#SM-G996B#09377243_Manually") && !serial.equals("520098325aa2c4fd_NotFound") && !serial.equals("AB3F47CF-00D3-4EDE-9640-11746683720A_Info#samsung#SM-P610#09073243_Manually")) {
                    if (!serial.equals("EFC32653-A2F9-4D4D-861A-0CB64EF6C2AC_Info#samsung#SM-F936B#49376243_Manually") && !serial.equals("21162C9F-0F24-4C64-8FED-9358B35DD623_Info#samsung#SM-M315F#09377243_Manually")) {
                        if (serial.equals("D306BC48-7C69-4CF8-B334-44B5D0909D5F_Info#OPPO#CPH2591#69847244_Manually")) {
                            this.agentMain = "";
                            this.country = "Saudi Arabia";
                            return true;
                        } else if (serial.equals("32614725-4613-4811-A81B-2E469920AB34_Info#Redmi#21121119SG#69669247_Manually")) {
                            this.agentMain = "";
                            this.country = "Saudi Arabia";
                            return true;
                        } else if (serial.equals("5CD15BA2-BD8A-4FA1-9BB0-A90FBD21EF85_Info#TECNO#TECNO LE7#99906241_Manually")) {
                            this.agentMain = "";
                            this.country = "Saudi Arabia";
                            return true;
                        } else if (!serial.equals("A142B22E-3003-4A4A-ADE9-A48CF1B8CAF5_Info#Xiaomi#21081111RG#59562247_Manually") && !serial.equals("9C4EC9EC-91C3-43D6-A722-A09F02E31C69_Info#POCO#POCO X2#99969247_Manually")) {
                            // A serial that matches nothing in the list ends here with false, and
                            // country and agentMain keep their earlier values.
                            return false;
                        } else {
                            this.agentMain = "";
                            this.country = "Saudi Arabia";
                            return true;
                        }
                    } else {
                        this.agentMain = "";
                        this.country = "Saudi Arabia";
                        return true;
                    }
                } else {
                    this.agentMain = "";
                    this.country = "Saudi Arabia";
                    return true;
                }
            } else {
                // For these two devices the country comes from the database name: a name
                // containing "saudi" gives "Saudi Arabia", and any other name gives "Egypt".
                this.deviceWhitelisted = true;
                this.agentMain = "";
                String databaseName = AppHelper.getDatabase().getDatabaseName();
                if (databaseName.contains("saudi")) {
                    this.country = "Saudi Arabia";
                } else if (databaseName.contains("saudi")) {
                    this.country = "Saudi Arabia";
                } else if (databaseName.contains("saudi")) {
                    this.country = "Saudi Arabia";
                } else if (databaseName.contains("saudi")) {
                    this.country = "Saudi Arabia";
                } else if (databaseName.contains("saudi")) {
                    this.country = "Saudi Arabia";
                } else if (databaseName.contains("saudi")) {
                    this.country = "saudi";
                } else {
                    this.country = "Egypt";
                }

                return true;
            }
        }
    }

    /**
     * Does nothing without an activity or while the app is busy. The customer list is built first,
     * because the movement row and price totals depend on it.
     */
    public final void syncMovement(ActivationActivity activity, int activityID, String activationGuid, String operation, String bills, String agentName, String deviceCode) {
        if (activity != null && !AppHelper.isBusy) {
            try {
                AppHelper.getDatabase().checkConnect();
                String customerGuids = this.getCustomerGuids();
                // An empty customer list stops here, so no movement row is written.
                if (!customerGuids.equals("00000000-0000-0000-0000-000000000000") && !customerGuids.equals("")) {
                    // The row is inserted with zero amounts, and its GUID is kept so the update at
                    // the end can fill those amounts in.
                    String movementGuid = this.insertMovement(activityID, activationGuid, operation, bills, agentName, deviceCode);
                    // Busy is checked again after the insert; if it is now set, the row stays with
                    // its zero amounts.
                    if (!AppHelper.isBusy) {
                        String sql = "  " + customerGuids + ") ";
                        sql = sql + " ";
                        sql = "" + sql;
                        sql = sql + " ";
                        double totalPrice = 0.0D;
                        ArbDbCursor cursor = database.rawQuery(sql);

                        try {
                            while (!cursor.isAfterLast()) {
                                double qty = cursor.getDouble("Qty");
                                String appId = cursor.getStr("AppID");
                                String billsStr = cursor.getStr("Bills");
                                double price = cursor.getDouble("Price");
                                double appPrice = this.getAppPrice(appId, billsStr);
                                // A stored price of -1 means the row uses the price computed by
                                // getAppPrice. Example: Qty 2, Price -1 and the POS app in Saudi
                                // Arabia add 250 × 2 = 500 to the total.
                                if (price == -1.0D) {
                                    price = appPrice;
                                }

                                totalPrice += price * qty;
                                cursor.moveToNext();
                            }
                        } finally {
                            cursor.close();
                        }

                        double netAmount = this.computeNetAmount(totalPrice);
                        // The previous balance is the current debit of the first two items of the
                        // fixed bond. For "Saudi" it is halved, because updateBondItems writes
                        // doubled values there.
                        double previousBalance = AppHelper.getDatabase().getValueDouble("EntryBondsItems", "Debit", "Debit <> 0 and ParentGUID = '1FF72DFA-E677-4317-B802-4395342D74A4' and Number <= 2", 0.0D);
                        if (this.country.equals("Saudi")) {
                            previousBalance /= 2.0D;
                        }

                        // Only the change since the last sync is recorded as the movement price.
                        // Example: a total of 1000 gives a net of 500; with a previous balance of
                        // 300 the movement price is 200.
                        double movementPrice = netAmount - previousBalance;
                        double previousBox;
                        double currentBox;
                        // The balance is read before and after updateBondItems, so the row
                        // captures how the rewrite moved it: the bank balance for "Saudi", the
                        // cash box balance otherwise.
                        if (this.country.equals("Saudi")) {
                            previousBox = AppContext.balances.getBalanceBank();
                            this.updateBondItems(netAmount);
                            currentBox = AppContext.balances.getBalanceBank();
                        } else {
                            previousBox = AppContext.balances.getBalanceBox();
                            this.updateBondItems(netAmount);
                            currentBox = AppContext.balances.getBalanceBox();
                        }

                        SettingsActivity.saveLastFastBalance(currentBox);
                        // Fills in the row inserted above through its GUID; the update runs via
                        // executeInsert.
                        ArbDbStatement stmt = AppHelper.getDatabase().compileStatement(" update ActivationMovement set  Price = ?, PreviousBalance = ?, CurrentBalance = ?, PreviousBox = ?, CurrentBox = ?  where GUID = ? ");
                        stmt.bindDouble(1, movementPrice);
                        stmt.bindDouble(2, previousBalance);
                        stmt.bindDouble(3, netAmount);
                        stmt.bindDouble(4, previousBox);
                        stmt.bindDouble(5, currentBox);
                        stmt.bindGuid(6, movementGuid);
                        stmt.executeInsert();
                    }
                }
            } catch (Exception e) {
                ArbGlobal.addError("Acc027", e);
            }

        }
    }

    /**
     * Parses the string as base-16 and prints it in base 2. Leading zeros are not kept ("0F" gives
     * "1111"), and input that is not valid hex, including an empty string, returns "".
     */
    public final String hexToBinary(String hex) {
        try {
            BigInteger bigInteger = new BigInteger(hex, 16);
            return bigInteger.toString(2);
        } catch (Exception e) {
            return "";
        }
    }

    // Each character of the binary key switches one module flag on ("1") or off.
    public final ActivationFlags parseFlags(String key) {
        // Index 0 is never read, and flags come from indexes 1 to 19. A key shorter than 20
        // characters throws, and the catch then returns a fresh object with every flag false, not
        // only the missing ones. Example: a key starting "1101" sets active and accounting, and
        // leaves readOnly false.
        ActivationFlags flags;
        try {
            flags = new ActivationFlags();
            flags.active = key.substring(1, 2).equals("1");
            flags.readOnly = key.substring(2, 3).equals("1");
            flags.accounting = key.substring(3, 4).equals("1");
            flags.pos = key.substring(4, 5).equals("1");
            flags.humanResources = key.substring(5, 6).equals("1");
            flags.manufacture = key.substring(6, 7).equals("1");
            flags.distributions = key.substring(7, 8).equals("1");
            flags.subscriptions = key.substring(8, 9).equals("1");
            flags.reserved9 = key.substring(9, 10).equals("1");
            flags.shopping = key.substring(10, 11).equals("1");
            flags.reserved11 = key.substring(11, 12).equals("1");
            flags.reserved12 = key.substring(12, 13).equals("1");
            flags.fullVersion = key.substring(13, 14).equals("1");
            flags.reserved14 = key.substring(14, 15).equals("1");
            flags.hotels = key.substring(15, 16).equals("1");
            flags.reserved16 = key.substring(16, 17).equals("1");
            flags.assets = key.substring(17, 18).equals("1");
            flags.reserved18 = key.substring(18, 19).equals("1");
            flags.reserved19 = key.substring(19, 20).equals("1");
        } catch (Exception e) {
            flags = new ActivationFlags();
        }

        return flags;
    }

    /**
     * Decrypts with AES, splits the result on ';' and needs at least 10 fields. Both the first and
     * the tenth field must be GUIDs; otherwise the result is null. Any exception, such as too few
     * fields, is logged as Acc042 and also returns null.
     */
    public final ActivationInfo parseActivation(String data) {
        try {
            ArbAES aes = new ArbAES();
            String decrypted = aes.decrypt(data, "ACTIVATION_KEY_PLACEHOLDER");
            String[] parts = ArbText.getArray(decrypted, ";");
            ActivationInfo info = new ActivationInfo();
            // The first field is only checked here and is never stored.
            if (!ArbSQLGlobal.isValueGUID(parts[0])) {
                return null;
            }

            info.activationId = parts[1];
            info.type = parts[2];
            info.code = parts[3];
            info.userName = parts[4];
            info.mobile = parts[5];
            info.email = parts[6];
            info.company = parts[7];
            // The quantity is converted from text with StrToInt, while the other fields are copied
            // as strings.
            info.quantity = ArbConvert.StrToInt(parts[8]);
            info.guid = parts[9];
            if (!ArbSQLGlobal.isValueGUID(info.guid)) {
                info = null;
            }

            return info;
        } catch (Exception e) {
            ArbGlobal.addError("Acc042", e);
            return null;
        }
    }

    /**
     * Decrypts shared data split on ';'. In the V3 layout, field 1 is a 36-character ID, then come
     * the user name, the encrypted password, the numeric ID, the country and the agent. The method
     * returns the shared text, or an empty string when it is refused or fails.
     */
    public final String shareActivation(ActivationActivity activity, String data) {
        try {
            String decrypted = (new ArbAES()).decrypt(data, "SHARE_KEY_PLACEHOLDER");
            String[] parts = ArbText.getArray(decrypted, ";");
            if (parts == null) {
                return "";
            } else {
                int id = 0;
                String password = "";
                String userName = "";
                if (parts[0].equals("V3")) {
                    // 36 is the length of a GUID written with hyphens; any other length refuses
                    // the share.
                    if (parts[1].length() != 36) {
                        return "";
                    }

                    userName = parts[2];
                    password = AppHelper.decrypt(parts[3]);
                    id = ArbConvert.StrToInt(parts[4]);
                    String customerCountry = parts[5];
                    String agent = parts[6];
                    ArbGlobal.addMes("activityID:" + id);
                    ArbGlobal.addMes("country:" + customerCountry);
                    ArbGlobal.addMes("agentMain:" + this.agentMain);
                    // Unless the device is whitelisted, the agent in the data must equal agentMain
                    // and the ID must be non-zero. Otherwise the user sees the permission message
                    // with the customer's country and ID, and nothing is shared.
                    if (!this.deviceWhitelisted && (!agent.equals(this.agentMain) || id == 0)) {
                        activity.showMessage(AppHelper.getString(R.string.mes_you_permission));
                        activity.appendMessage("Country: " + customerCountry + "\nID: " + id);
                        return "";
                    }
                } else {
                    // Data that is not V3 still gets shared, but it carries an "update version"
                    // message in place of the user name, an empty password and ID 0.
                    userName = AppHelper.getString(R.string.mes_please_update_version);
                    password = "";
                    id = 0;
                }

                // Example of the shared text: "Username: u\nPassword: p\nID: 7".
                String text = "Username: " + userName;
                text = text + "\nPassword: " + password;
                text = text + "\nID: " + id;
                ArbInternet.shareText(activity, "", text);
                return text;
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc042", e);
            return "";
        }
    }

    /**
     * Removes the markers wherever they occur, not only at the start. Example: "V3_A1F2025"
     * becomes "A1F2025".
     */
    public final String stripPrefix(String key) {
        return key.replace("full_", "").replace("V3_", "").replace("V2_", "");
    }

    // Converts the hex part of the key (before a year marker, if any) to binary, padded to 24 digits.
    public final String toBinaryKey(String key) {
        // When several year markers appear, the later checks overwrite yearIndex, so "2025" wins
        // over "2024" and so on. Example: "A1F2025" cuts at index 3; "A1F" gives "101000011111"
        // (12 digits), which is then padded on the right with 12 zeros.
        try {
            String binary;
            if (key.contains("2022") || key.contains("2023") || key.contains("2024") || key.contains("2025")) {
                int yearIndex = key.indexOf("2022");
                if (key.contains("2023")) {
                    yearIndex = key.indexOf("2023");
                }

                if (key.contains("2024")) {
                    yearIndex = key.indexOf("2024");
                }

                if (key.contains("2025")) {
                    yearIndex = key.indexOf("2025");
                }

                // A key that starts with its year marker has yearIndex 0, giving an empty hex part
                // and a result of 24 zeros.
                binary = yearIndex > 0 ? this.hexToBinary(key.substring(0, yearIndex)) : "";

                for (; binary.length() < 24; binary = binary + "0") {
                }

                return binary;
            }

            binary = this.hexToBinary(key);

            for (; binary.length() < 24; binary = binary + "0") {
            }

            return binary;
        } catch (Exception e) {
            String fallback;
            // On an exception, for instance a null key, the result is "1" followed by 23 zeros.
            // parseFlags never reads index 0, so every flag still comes out false.
            for (fallback = "1"; fallback.length() < 24; fallback = fallback + "0") {
            }

            return fallback;
        }
    }

    /**
     * Rewrites the amounts of one fixed entry bond. Only non-zero debit or credit cells are
     * updated, so each item stays on the side it was already on.
     */
    public final void updateBondItems(double variance) {
        if (this.country.equals("Saudi")) {
            // For "Saudi" the first two items get twice the amount, which syncMovement halves when
            // it reads them back. Example: a net of 500 is stored as 1000 and read back as 500.
            double doubled = variance * 2.0D;
            AppHelper.getDatabase().execSQL("update EntryBondsItems set Debit = " + doubled + " WHERE Debit <> 0 and ParentGUID = '1FF72DFA-E677-4317-B802-4395342D74A4' and Number <= 2");
            AppHelper.getDatabase().execSQL("update EntryBondsItems set Credit = " + doubled + " WHERE Credit <> 0 and ParentGUID = '1FF72DFA-E677-4317-B802-4395342D74A4' and Number <= 2");
            double equity = 0.0D;

            try {
                // Sums debit minus credit of the two fixed accounts over posted bonds that are not
                // in the recycle bin.
                String sql = " select sum(EntryBondsItems.Debit-EntryBondsItems.Credit) as Total";
                sql = sql + " from EntryBonds ";
                sql = sql + " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID ";
                sql = sql + " where (EntryBondsItems.AccountGUID = '" + "48C856BB-F044-4E14-9461-6047842F16F3" + "' or EntryBondsItems.AccountGUID = '" + "1D53B557-6143-4406-93BF-D18BF13450B0" + "') ";
                sql = sql + " and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) ";
                ArbDbCursor cursor = AppHelper.getDatabase().rawQuery(sql);
                try {
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast()) {
                        equity = cursor.getDouble("Total");
                    }
                } finally {
                    cursor.close();
                }
            } catch (Exception e) {
                // A failed query is logged as Acc862 and leaves equity at 0, so the items numbered
                // above 2 stay untouched.
                ArbGlobal.addError("Acc862", e);
            }

            // Only a positive total is written to the items numbered above 2.
            if (equity > 0.0D) {
                AppHelper.getDatabase().execSQL("update EntryBondsItems set Debit = " + equity + " WHERE Debit <> 0 and ParentGUID = '1FF72DFA-E677-4317-B802-4395342D74A4' and Number > 2");
                AppHelper.getDatabase().execSQL("update EntryBondsItems set Credit = " + equity + " WHERE Credit <> 0 and ParentGUID = '1FF72DFA-E677-4317-B802-4395342D74A4' and Number > 2");
            }
        } else {
            // For every other country, each non-zero cell of the bond gets the same amount, with
            // no doubling and no equity step.
            AppHelper.getDatabase().execSQL("update EntryBondsItems set Debit = " + variance + " WHERE Debit <> 0 and ParentGUID = '1FF72DFA-E677-4317-B802-4395342D74A4'");
            AppHelper.getDatabase().execSQL("update EntryBondsItems set Credit = " + variance + " WHERE Credit <> 0 and ParentGUID = '1FF72DFA-E677-4317-B802-4395342D74A4'");
        }

    }

    public final void updateLicense(String customerGuid, String license) {
        try {
            // Returns without touching the database when the license is empty.
            if (customerGuid.equals("00000000-0000-0000-0000-000000000000") || license.equals("")) {
                return;
            }

            // The filter combines the customer GUID with the agent name from getAgentName, read
            // through the shared AppContext instance rather than this one.
            String customerFilter = "(CustomerGUID = '" + customerGuid + "') ";
            String agentFilter = "and (Agent = '" + AppContext.activationManager.getAgentName() + "') ";
            String sql = "update activates set Licensed = " + 9993 + license + " " + customerFilter + agentFilter;
            AppContext.activationManager.database.execSQL(sql);
        } catch (Exception e) {
            ArbGlobal.addError("Acc866", e);
        }

    }

    /**
     * Stores the current time, zero in all five money columns and the current user. syncMovement
     * fills the money columns later through the returned GUID. Nothing here catches exceptions, so
     * a failed insert propagates to the caller.
     */
    public final String insertMovement(int id, String previousActive, String currentActive, String customerGuid, String operation, String appId) {
        String movementGuid = ArbSQLGlobal.newGuid();
        ArbDbStatement statement = AppHelper.getDatabase().compileStatement(" insert into ActivationMovement  (GUID, ID, DateTime, Price, PreviousBalance, CurrentBalance, PreviousBox, CurrentBox, PreviousActive, CurrentActive, CustomerGUID, Operation, AppID, UserGUID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
        statement.bindGuid(1, movementGuid);
        statement.bindInt(2, id);
        statement.bindDateTime(3, AppHelper.getDateTimeNow());
        statement.bindDouble(4, 0.0D);
        statement.bindDouble(5, 0.0D);
        statement.bindDouble(6, 0.0D);
        statement.bindDouble(7, 0.0D);
        statement.bindDouble(8, 0.0D);
        statement.bindStr(9, previousActive);
        statement.bindStr(10, currentActive);
        statement.bindGuid(11, customerGuid);
        statement.bindStr(12, operation);
        statement.bindStr(13, appId);
        statement.bindGuid(14, AppHelper.userGuid);
        statement.executeInsert();
        return movementGuid;
    }

    /**
     * All flags default to false, which is also exactly what parseFlags returns for a malformed
     * key.
     */
    public final class ActivationFlags {
        public boolean active = false;
        public boolean readOnly = false;
        public boolean fullVersion = false;
        public boolean accounting = false;
        public boolean pos = false;
        public boolean humanResources = false;
        public boolean manufacture = false;
        public boolean distributions = false;
        public boolean subscriptions = false;
        public boolean hotels = false;
        public boolean assets = false;
        public boolean reserved9 = false;
        public boolean shopping = false;
        public boolean reserved11 = false;
        public boolean reserved12 = false;
        public boolean reserved14 = false;
        public boolean reserved16 = false;
        public boolean reserved18 = false;
        public boolean reserved19 = false;

    }

    /**
     * Filled by parseActivation from fields 1 to 9 of the decrypted text; quantity stays 0 until
     * set.
     */
    public final class ActivationInfo {
        public String activationId;
        public String type;
        public String code;
        public String userName;
        public String mobile;
        public String email;
        public String company;
        public String guid;
        public int quantity = 0;
    }
}
