/*
 * Holds a key, a label and a value, which defaults to ContactField.None or, with the QueryBuilder
 * constructor, to "".
 */
package app.core;

import app.pos.QueryBuilder;

public final class SettingValue {
    public String  key   = "";
    public String  label = "";
    public Object  value;

    public SettingValue() {
        value = ContactField.None;
    }

    public SettingValue(QueryBuilder builder) {
        value = "";
    }
}
