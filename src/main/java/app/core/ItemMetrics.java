package app.core;

/**
 * All fields start at zero or false.
 */
public final class ItemMetrics {

    public boolean flag = false;
    public double amount = 0;
    public double tax = 0;
    public double discount = 0;
    public int count = 0;
    public double total = 0;

}
