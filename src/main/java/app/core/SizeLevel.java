/*
 * Three size levels, Small, Medium and Large, declared smallest first.
 */
package app.core;

public enum SizeLevel {
    Small,
    Medium,
    Large
}
