package app.core;

/**
 * One entry of CurrencyAdapter's fixed list of world currencies: its symbol, names in English and
 * Arabic, the names of its subunit and how many subunits make one unit.
 */
public final class Currency {
    public String symbol = "";
    public String englishName = "";
    public String arabicName = "";
    public String englishSubunit = "";
    public String arabicSubunit = "";
    public int subunitsPerUnit = 100;
}
