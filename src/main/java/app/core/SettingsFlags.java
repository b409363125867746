package app.core;

/**
 * A discount or extra found on the item lines (ItemsAdapter.getDiscTableFlags / getExtraTableFlags):
 * value is a rate when isRate, else an amount. isRate starts true, while found starts false.
 */
public final class SettingsFlags {

    public boolean found = false;
    public double value = 0;
    public boolean isRate = true;
}
