/*
 * Runnable that reloads the offers materials only when both its own flag and the global
 * SettingsStore.reloadEnabled are true.
 */
package app.pos;

import acc.app.accapp.OffersMaterials;

import app.core.SettingsStore;

public final class OffersMaterialsRunnable implements Runnable {
    public final OffersMaterials offersMaterials;
    public final boolean shouldReload;

    public OffersMaterialsRunnable(OffersMaterials offersMaterials, boolean shouldReload) {
        this.offersMaterials = offersMaterials;
        this.shouldReload = shouldReload;
    }

    public final void run() {
        if (this.shouldReload && SettingsStore.reloadEnabled) {
            this.offersMaterials.reload();
        }

    }
}
