package arb.mhm.arbstandard;

import android.content.Context;

/**
 * Language facts: whether the device runs in Arabic, whether a text is Arabic, and the raw
 * dictionary of a language index.
 */
public class ArbInfo {

    // Language codes by the app's language index, in the order of app.pos.OptionLabels.languages:
    // English, Arabic, French, German, Turkish, Kurdish, Chinese, Spanish, Indonesian.
    public static final String[] langCodes = new String[]{"en", "ar", "fr", "de", "tr", "ku", "zh", "es", "id"};

    // The device language is Arabic, so Android already lays the screens out right to left.
    public static boolean isAutoArabic(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage().equals("ar");
    }

    // The raw dictionary of the app's texts for a language index: lang_<code>, e.g. lang_fr for 2.
    public static int getFileLang(Context context, int langIndex) {
        return ArbFile.getRawID(context, "lang_" + langCodes[langIndex]);
    }

    // The raw dictionary of the database's names for a language index: acc_<code>, e.g. acc_fr for 2.
    public static int getFileLangAcc(Context context, int langIndex) {
        return ArbFile.getRawID(context, "acc_" + langCodes[langIndex]);
    }

    // True when the text has an Arabic letter.
    public static boolean isWordArabic(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.UnicodeScript.of(text.charAt(i)) == Character.UnicodeScript.ARABIC)
                return true;
        }
        return false;
    }
}
