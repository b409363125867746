/*
 * Three modes, Recovery, Open and Error, with no attached data or behaviour.
 */
package app.core;

public enum RecoveryMode {
    Recovery,
    Open,
    Error
}
