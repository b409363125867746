package app.core;

/**
 * A plain holder. defaultFlag starts true, while enabled starts false.
 */
public final class SettingsFlags {

    public boolean enabled = false;
    public double amount = 0;
    public boolean defaultFlag = true;
}
