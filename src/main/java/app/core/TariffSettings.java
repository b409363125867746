/*
 * Mutable holder whose defaults are empty texts, zero decimals, factor one, offset zero.
 */
package app.core;

public final class TariffSettings {
    public String label = "";
    public String unit = "";
    public int decimals = 0;
    public double factor = 1.0;
    public double offset = 0;
    public TariffSettings() {
    }
}
