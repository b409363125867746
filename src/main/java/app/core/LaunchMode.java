/*
 * Five launch mode constants, with Auto first.
 */
package app.core;

public enum LaunchMode {
    Auto,
    Manual,
    Developer,
    History,
    Reinstall
}
