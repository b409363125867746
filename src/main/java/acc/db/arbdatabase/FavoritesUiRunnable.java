/*
 * Runs on the UI thread and shows a FavoriteMenu filled with the loaded entries, anchored at the
 * clicked view and owned by the loader's activity.
 */
package acc.db.arbdatabase;

import app.core.Credentials;
import app.core.FavoriteMenu;

public final class FavoritesUiRunnable implements Runnable {
    public final Credentials[] items;
    public final FavoritesLoaderThread loader;
    public FavoritesUiRunnable(FavoritesLoaderThread loader, Credentials[] items) {
        this.items = items;
        this.loader = loader;
    }

    @Override
    public void run() {
        FavoriteMenu menu = new FavoriteMenu();
        menu.items=items;
        menu.showMenu(loader.clickListener.activity, loader.view);

    }
}
