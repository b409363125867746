/*
 * Turns English UI texts into the display language and applies user renames. localizeText reads
 * the language from getLangIndex. For any non-English index, it lazily loads primaryLang from the
 * lang_en and lang_ar raw files plus that language's own file. translateText does the same into
 * secondaryLang using SettingsStore.indexTemp, and it skips renames. The ArbLang objects and the
 * rename map are static caches shared by every caller and kept until reset to null. The rename map
 * is also rebuilt whenever AppHelper.getDb returns a different database object.
 */
package app.currency;

import arb.mhm.arbactivity.ArbLang;
import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbSQL;
import arb.mhm.arbstandard.ArbFile;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbInfo;

import app.core.AppActivity;
import app.core.AppHelper;
import app.core.SettingsStore;

import java.util.HashMap;

public final class Localizer {
    public static ArbLang primaryLang;
    public static ArbLang secondaryLang;
    /** The renamed captions (table Translation, SettingRename) of renamesDb; null: read them again. */
    public static HashMap<String, String> renames;
    public static ArbDbSQL renamesDb;

    public static String localizeText(String text) {
        String result = text;
        // The app's texts (res/values/strings.xml and the keys the code passes) are English: for
        // English (index 0) only toLatinText is applied and no table is loaded.
        if (SettingsStore.getLangIndex() == 0) {
            result = AppHelper.toLatinText(text);
        } else {

            // The table is loaded once, so primaryLang keeps the language chosen by the index read
            // at that first load.
            if (primaryLang == null) {

                AppActivity activity = AppHelper.activity;
                int index = SettingsStore.getLangIndex();

                try {
                    // primaryLang is assigned before load runs, so if load throws the object stays
                    // set, loading is not retried and lookups go through whatever it holds.
                    primaryLang = new ArbLang(activity);

                    int langFBId = ArbFile.getRawID(activity, "lang_en");
                    int langACId = ArbFile.getRawID(activity, "lang_ar");
                    int langDBId = ArbInfo.getFileLang(activity, index);

                    ArbLang.TConvertType convertType = ArbLang.TConvertType.None;
                    // Index 1 uses EngToArb and 2 and above use EngToLat; any other value keeps
                    // None.
                    if (index >= 2) {
                        convertType = ArbLang.TConvertType.EngToLat;
                    } else if (index == 1) {
                        convertType = ArbLang.TConvertType.EngToArb;
                    }
                    primaryLang.load(langFBId, langACId, langDBId, convertType);

                } catch (Exception ex) {
                    ArbGlobal.addError("DB067", ex);
                }
            }
            if (primaryLang != null) {
                result = AppHelper.toDisplayText(primaryLang.getLang(text));
            }
        }
        // Renames are applied on both branches, on top of the already converted text.
        return rename(text, result);
    }

    /** A caption renamed on SettingRename, by the text it shows or by its English text. */
    public static String rename(String text, String shown) {
        try {
            ArbDbSQL db = AppHelper.getDb();
            if (db == null)
                return shown;
            // Both fields are set before the query runs, so a failing query leaves an empty or
            // partial map that is not reloaded for the same database.
            if (renames == null || renamesDb != db) {
                HashMap<String, String> rows = new HashMap<String, String>();
                renamesDb = db;
                renames = rows;
                ArbDbCursor cursor = db.rawQuery("select Name, Value from Translation");
                try {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                        rows.put(cursor.getStr("Name"), cursor.getStr("Value"));
                } finally {
                    cursor.close();
                }
            }
            // The shown text is tried first, then the English text, so a row keyed by the English
            // caption still matches after translation changed what is shown.
            String value = renames.containsKey(shown) ? renames.get(shown) : renames.get(text);
            // A key present with a null value also falls back to the shown text.
            return value == null ? shown : value;
        } catch (Exception ex) {
            ArbGlobal.addError("Lang001", ex);
            return shown;
        }
    }

    public static String getLocalizedById(int resId) {
        String originalText = AppHelper.activity.getString(resId);
        String result = localizeText(originalText);
        return result;
    }

    public static String translateText(String text) {
        String result = text;
        if (secondaryLang == null) {
            AppActivity activity = AppHelper.activity;
            // indexTemp is read only when secondaryLang is first built, so later changes to it are
            // not seen until the field is reset to null.
            int index = SettingsStore.indexTemp;
            try {
                secondaryLang = new ArbLang(activity);

                int langFBId = ArbFile.getRawID(activity, "lang_en");
                int langACId = ArbFile.getRawID(activity, "lang_ar");
                int langDBId = ArbInfo.getFileLang(activity, index);

                ArbLang.TConvertType convertType = ArbLang.TConvertType.None;
                if (index >= 2) {
                    convertType = ArbLang.TConvertType.EngToLat;
                } else if (index == 1) {
                    convertType = ArbLang.TConvertType.EngToArb;
                }
                secondaryLang.load(langFBId, langACId, langDBId, convertType);

            } catch (Exception ex) {
                ArbGlobal.addError("DB067", ex);
            }
        }
        if (secondaryLang != null) {
            result = AppHelper.toDisplayText(secondaryLang.getLang(text));
        }
        return result;
    }

    public static String getTranslatedById(int resId) {
        String originalText = AppHelper.activity.getString(resId);
        String result = translateText(originalText);
        return result;
    }
}
