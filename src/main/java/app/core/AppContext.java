package app.core;

/**
 * Another name of AppHelper that app.core uses without import: every AppHelper (and AppUi) member
 * is reached through it. Only the members no other name has are written here.
 */
public class AppContext extends AppHelper {

    /** The database speaks Arabic (language index 1), so its seeded names are Arabic too. */
    public static boolean isLocalized() {
        return SettingsStore.indexLangDB == 1;
    }
}
