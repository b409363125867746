package app.pos;

import acc.app.accapp.SettingsActivity;

import android.content.DialogInterface;

import app.core.SettingsStore;

import arb.mhm.arbstandard.ArbGlobal;

/**
 * Listener for language choice changes in the Settings screen.
 *
 * <p>Handles the "use latin name / use right language" setting changes.
 * Updates {@link SettingsStore#isUseLatinName} and
 * {@link SettingsStore#isUseRightLang}, saves them, then
 * calls finishWithChangeSetting on the settings activity.</p>
 */
public final class LanguageOptionListener implements DialogInterface.OnClickListener {

    public final boolean useLatinName;
    public final SettingsActivity owner;

    public LanguageOptionListener(SettingsActivity owner, boolean useLatinName) {
        this.owner = owner;
        this.useLatinName = useLatinName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Stored as the negation of the chosen option
            SettingsStore.isUseLatinName = !useLatinName;

            // Depends only on the user language index at click time, not on which option was
            // chosen.
            if (SettingsStore.indexLangUser == 1)
                SettingsStore.isUseRightLang = true;
            else
                SettingsStore.isUseRightLang = false;

            // Persist the settings
            SettingsStore.setBool("isUseLatinName", SettingsStore.isUseLatinName);
            // Both values are saved before finishWithChangeSetting so whatever runs next sees the
            // new settings.
            SettingsStore.setBool("isUseRightLang", SettingsStore.isUseRightLang);

            owner.finishWithChangeSetting();
        } catch (Exception e) {
            ArbGlobal.addError("Acc351", e);
        }
    }
}
