package app.core;

/**
 * Identifier combining a numeric key, a GUID key and a label.
 */
public final class Ident {

    /**
     * 0 counts as unset. getKey prefers number, e.g. number 5 gives "5" even when guid is also
     * set.
     */
    public int number = 0;
    public String guid = "00000000-0000-0000-0000-000000000000";
    public String label = "";

    /**
     * Returns the number if set, otherwise the GUID if set,
     * or an empty string if neither is available.
     */
    public final String getKey() {
        if (number != 0)
            return java.lang.Integer.toString(number);
        if (!guid.equals("00000000-0000-0000-0000-000000000000"))
            return guid;
        return "";
    }
}
