/*
 * Username and password pair, both starting empty rather than null.
 */
package app.core;

public final class Credentials {
    public String username = "";
    public String password = "";
}
