package app.pos;

import acc.app.accapp.OffersMaterials;

import app.core.SettingsStore;

public final class OffersReloadRunnable implements Runnable {

    public final OffersMaterials materials;
    public final boolean reload;

    public OffersReloadRunnable(final OffersMaterials materials, final boolean reload) {
        this.materials = materials;
        this.reload = reload;
    }

    /**
     * reload is fixed at construction, but enableOptionB is read when run executes. reload is called
     * only when both are true.
     */
    @Override
    public void run() {
        if (reload) {
            if (SettingsStore.enableOptionB)
                materials.reload();
        }
    }
}
