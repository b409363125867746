package app.core;

/**
 * A user's right on one permission key (UserPower's ViewID, AddID, ModifiedID, DeleteID and
 * BrowseID columns, in the order of their stored values 0 to 4; see PosAppHelper.toPermission).
 * Block refuses, Allow grants; Low, Medium and High are the graded levels, where High limits a
 * user to the records they own.
 */
public enum AccessLevel {
    Block,
    Allow,
    Low,
    Medium,
    High
}
