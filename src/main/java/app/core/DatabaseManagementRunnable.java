/*
 * UI-thread step posted by DatabaseManagementThread: it opens database management on that thread's
 * activity, passing false and the thread's database name.
 */
package app.core;

public final class DatabaseManagementRunnable implements Runnable {

    public DatabaseManagementRunnable(DatabaseManagementThread databaseManagementThread) {
        this.owner = databaseManagementThread;
    }

    @Override
    public final void run() {
        this.owner.activity.showDatabaseManagement(false, this.owner.databaseName);
    }

    public final DatabaseManagementThread owner;
}
