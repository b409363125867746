/*
 * Checks that ArbLang translates words by their line position across parallel dictionary files.
 * Three dictionaries are served from memory through a Context whose Resources override
 * openRawResource, with one word per line in the same order in each. After load, a word found on
 * line n of either the English or the Arabic file maps to line n of the target file. The convert
 * type and a missing target also decide whether anything is translated.
 */
package arb.mhm.arbactivity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ArbLangTest {
    /**
     * Raw resource ids. MISSING has no dictionary behind it.
     */
    static final int EN = 1, AR = 2, FR = 3, MISSING = 4;

    // Serves the dictionaries as raw files 1..3; any other id is missing, as on a device.
    static Context dictionaries() {
        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                String text;
                if (id == EN) text = "Save\nCancel\nName\nTotal\n";
                else if (id == AR) text = "حفظ\nإلغاء\nالاسم\nالمجموع\n";
                else if (id == FR) text = "Enregistrer\nAnnuler\n\nTotal général\n";
                else throw new Resources.NotFoundException("raw " + id);
                // Encoded as UTF-8 so the Arabic lines keep their characters.
                return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            }
        };
        // Wrapped so ArbLang gets the overriding Resources through getResources.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    @Test
    public void translatesByParallelLines() {
        ArbLang lang = new ArbLang(dictionaries());

        lang.load(EN, AR, FR, ArbLang.TConvertType.EngToLat);
        assertEquals("Enregistrer", lang.getLang("Save"));
        assertEquals("Total général", lang.getLang("Total"));
        assertEquals("Annuler", lang.getLang("إلغاء"));         // Arabic names translate too
        assertEquals("Name", lang.getLang("Name"));             // empty target line: not translated
        assertEquals("Unknown", lang.getLang("Unknown"));

        // "Annuler" appears in neither source file here, so it is returned as given.
        lang.load(EN, AR, AR, ArbLang.TConvertType.EngToArb);
        assertEquals("حفظ", lang.getLang("Save"));
        assertEquals("Annuler", lang.getLang("Annuler"));

        // With convert type None the dictionaries load but words stay unchanged.
        lang.load(EN, AR, FR, ArbLang.TConvertType.None);
        assertEquals("Save", lang.getLang("Save"));

        // Opening id 4 throws NotFoundException, and getLang still returns words unchanged.
        lang.load(EN, AR, MISSING, ArbLang.TConvertType.EngToLat);
        assertEquals("Save", lang.getLang("Save"));
    }
}
