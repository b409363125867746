package acc.db.arbdatabase;

import app.core.Credentials;
import app.core.FavoriteMenu;

public final class FavoritesUiRunnable implements Runnable {
    public final Credentials[] items;
    public final FavoritesLoaderThread t;
    public FavoritesUiRunnable(FavoritesLoaderThread t, Credentials[] items) {
        this.items = items;
        this.t = t;
    }

    @Override
    public void run() {
        FavoriteMenu menu = new FavoriteMenu();
        menu.items=items;
        menu.showMenu(t.clickListener.activity, t.view);

    }
}
