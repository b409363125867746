/*
 * Checks the two ways SettingsStore keeps settings, using Robolectric. The first test saves static
 * fields to an activity's preferences, overwrites the fields, and loads them back. The second test
 * writes keyed rows to an Options table in a fresh ArbDbSQL database. It clears the memory cache
 * first, so each read must come from the table.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import arb.mhm.arbactivity.ArbCompatActivity;
import arb.mhm.arbsqlserver.ArbDbSQL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings kept through SettingsStore: the device preferences file and the Options table.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    /**
     * The owner GUID for every Options row in the second test; insertSetting and readSetting both
     * receive it.
     */
    private static final String USER = "1B4E28BA-2FA1-11D2-883F-0016D3CCA427";

    @Test
    public void preferencesAreSavedAndReloaded() {
        // The created activity is passed to savePreferencesTo and loadPreferencesFrom as the place
        // the preferences are kept.
        ArbCompatActivity activity = Robolectric.buildActivity(ArbCompatActivity.class).create().get();
        SettingsStore.settingIp = "192.168.1.20";
        SettingsStore.autoLoginUser = "Admin";
        SettingsStore.activityID = 42;
        SettingsStore.sizeType = SizeLevel.Medium;
        // savePreferencesTo returns true when the write succeeded, and the rest of the test relies
        // on that write.
        assertTrue(SettingsStore.savePreferencesTo(activity));

        // Each field is set to a value different from the saved one, so the assertions below pass
        // only if loadPreferencesFrom restores them from storage.
        SettingsStore.settingIp = "";
        SettingsStore.autoLoginUser = "";
        SettingsStore.activityID = 0;
        SettingsStore.sizeType = SizeLevel.Small;
        SettingsStore.loadPreferencesFrom(activity);

        assertEquals("192.168.1.20", SettingsStore.settingIp);
        assertEquals("Admin", SettingsStore.autoLoginUser);
        assertEquals(42, SettingsStore.activityID);
        assertEquals(SizeLevel.Medium, SettingsStore.sizeType);
    }

    @Test
    public void optionsRowIsWrittenOnceAndReadBack() throws Exception {
        // A database under its own name, so this test starts with no Options rows.
        ArbDbSQL db = new ArbDbSQL(RuntimeEnvironment.getApplication(), "settings_store_test", false);
        assertTrue(db.open());
        // The table is created by hand with the columns the assertions query: KeyName holds the
        // key and Name holds the value.
        db.execSQL("create table Options (GUID uniqueidentifier primary key, KeyName nvarchar(250),"
                + " Name nvarchar(4000), UserGUID uniqueidentifier, SystemID int)");
        // No memory cache, so every read below goes to the table.
        SettingsStore.clearMemorySettings();

        SettingsStore.insertSetting(db, "showMaxSearch", "250", USER);
        // A second insert for the same key and user. The count of one below shows it replaces the
        // first row instead of adding another.
        SettingsStore.insertSetting(db, "showMaxSearch", "300", USER);

        assertEquals(1, db.getCount("Options", "KeyName = 'showMaxSearch'"));
        // The default "100" is ignored because a row for the key exists, so the stored "300" comes
        // back.
        assertEquals("300", SettingsStore.readSetting(db, "showMaxSearch", "100", USER));
        // A key the user has no row for yet comes back as the default and is stored with it.
        assertEquals("20", SettingsStore.readSetting(db, "listPageSize", "20", USER));
        assertEquals(1, db.getCount("Options", "KeyName = 'listPageSize' and Name = '20'"));
    }
}
