package arb.mhm.arbactivity;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * Dictionary translation of the app's texts (app.currency.Localizer: raw lang_*) and of the
 * database's names (app.core.DbLocalizer: raw acc_*).
 *
 * Dictionary format: a dictionary is a set of raw files of parallel lines, UTF-8 without a BOM, one
 * text a line: line i of the English file (lang_en, acc_en), line i of the Arabic file (lang_ar,
 * acc_ar) and line i of a language's file (lang_fr, acc_fr ... see ArbInfo.langCodes) are the same
 * text in the three languages. All files of one set have the same number of lines. An empty line in
 * a language's file means "not translated yet".
 *
 * load(rawEn, rawAr, rawTarget, type) maps each whole text, matched exactly, to the target's line:
 * - None: nothing is loaded; getLang gives every text back as it is.
 * - EngToArb (target Arabic): English texts map to the target's lines.
 * - EngToLat (target a Latin-script language): English texts and Arabic texts (names a database
 *   was created with in Arabic) map to the target's lines. English wins where the two clash, and
 *   the first line wins where a text repeats.
 * getLang gives the text itself when it has no translation.
 */
public class ArbLang {

    public enum TConvertType {None, EngToArb, EngToLat}

    public final Context context;
    public TConvertType convertType = TConvertType.None;
    private final HashMap<String, String> words = new HashMap<>();

    public ArbLang(Context context) {
        this.context = context;
    }

    private ArrayList<String> readLines(int rawId) throws Exception {
        ArrayList<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(rawId), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null)
                lines.add(line);
        } finally {
            reader.close();
        }
        return lines;
    }

    private void addWords(ArrayList<String> source, ArrayList<String> target) {
        int count = Math.min(source.size(), target.size());
        for (int i = 0; i < count; i++) {
            String text = source.get(i);
            String lang = target.get(i);
            if (!text.equals("") && !lang.equals("") && !words.containsKey(text))
                words.put(text, lang);
        }
    }

    // A file that fails to load leaves the dictionary empty, so every text stays as it is.
    public void load(int rawEn, int rawAr, int rawTarget, TConvertType type) {
        words.clear();
        convertType = type;
        if (type == TConvertType.None)
            return;
        try {
            ArrayList<String> target = readLines(rawTarget);
            addWords(readLines(rawEn), target);
            if (type == TConvertType.EngToLat)
                addWords(readLines(rawAr), target);
        } catch (Exception e) {
            words.clear();
            ArbGlobal.addError("ArbLang001", e);
        }
    }

    public String getLang(String english) {
        String lang = words.get(english);
        return lang == null ? english : lang;
    }
}
