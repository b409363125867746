/*
 * Mutable row holder: strings start empty, count at zero, flag false.
 */
package app.core;

public final class RowRecord {
    public String name = "";
    public String code = "";
    public String note = "";
    public int count = 0;
    public boolean flag = false;

    public RowRecord() {
    }
}
