package arb.mhm.arbstandard;

/**
 * Developer switches, off in a release build: isSql traces every SQL statement ArbDbSQL runs
 * (ArbDbSQL.isMesCPU), isViewMes logs the raw replies of the web back end (ArbSQLUrl).
 */
public class ArbDeveloper {
    public static boolean isSql = false;
    public static boolean isViewMes = false;
}
