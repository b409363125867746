/*
 * Five contact field constants, with None first for no field.
 */
package app.core;

public enum ContactField {
    None, Phone, Mobile, Address, Notes
}
