/*
 * Mutable holder for an edit field's text, enabled flag and hint; it starts empty and enabled.
 */
package app.core;

public final class TextState {
    public String text = "";
    public boolean enabled = true;
    public String hint = "";
}
