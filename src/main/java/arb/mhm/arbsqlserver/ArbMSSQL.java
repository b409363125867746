/*
 * Wraps one JDBC connection to SQL Server through the jTDS driver. open loads the driver, then
 * calls reconnect, which closes any earlier connection, builds the connection string from the
 * constructor's settings and stores the result in the public con field. execute, execSQL and
 * isClosed all work on that shared field, so open must succeed before they are used. If login
 * fails because the database is missing, reconnect connects to master and creates it, and the
 * caller then has to connect again. isContact tracks whether the last open or reconnect succeeded.
 */
package arb.mhm.arbsqlserver;

import android.content.Context;

import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.R;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public class ArbMSSQL
{
    /**
     * Passed to the driver as socketTimeout; the login timeout is twice this value.
     */
    public int timeout;
    public boolean isContact = false;
    public Connection con = null;
    private String Error000 = "ArbMSSQL000";
    private String Error001 = "ArbMSSQL001";
    private String Error002 = "ArbMSSQL002";
    private String Error003 = "ArbMSSQL003";
    private String Error004 = "ArbMSSQL004";
    private String Error005 = "ArbMSSQL005";
    private String Error006 = "ArbMSSQL006";
    private String Error007 = "ArbMSSQL007";
    private Context activity;
    private String serverName, databaseName, userName, password;
    private int portMain = 1433;
    /**
     * Appended to the CREATE DATABASE statement in setDatabaseMssql, so a database created here
     * gets a case- and accent-insensitive Arabic collation.
     */
    private String UnicodeDatabase = " COLLATE ARABIC_CI_AI ";
    /**
     * When false, addMes and addError stay silent, but addMessage, which most error paths use,
     * still logs.
     */
    public boolean isMesError = true;

    private void addMes(String Error)
    {
        if(isMesError)
        {
            ArbGlobal.addMes(Error);
        }
    }

    private void addError(String Error, Exception er)
    {
        if(isMesError)
        {
            ArbGlobal.addError(Error, er);
        }
    }

    /**
     * Settings are only stored here; no connection is made until open. A port of 0 keeps the
     * default 1433.
     */
    public ArbMSSQL(Context activity, String serverName, String databaseName, String userName, String password, int portMain, int timeout)
    {
        this.activity = activity;
        this.serverName = serverName;
        this.databaseName = databaseName;
        this.userName = userName;
        this.password = password;
        this.timeout = timeout;
        if (portMain != 0)
        {
            this.portMain = portMain;
        }
        // The -1 check must come before the <= 0 check. -1 becomes 300, 0 or any other negative
        // value such as -5 becomes 30, and positive values pass through unchanged.
        if (timeout == -1)
        {
            this.timeout = 300;
        }
        if (this.timeout <= 0)
        {
            this.timeout = 30;
        }
    }

    public void addMessage(String Error)
    {
        ArbGlobal.addMes(Error);
    }

    public boolean open()
    {
        try
        {
            // Loading the class registers the jTDS driver with DriverManager; if the class cannot
            // be loaded, the method returns false before any connection attempt.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            isContact = true;
        }
        catch (Exception ex)
        {
            addMessage(Error000 + ": " + ex.getMessage());
            isContact = false;
        }
        if (!isContact)
        {
            return false;
        }
        try
        {
            return reconnect();
        }
        catch (Exception ex)
        {
            addMessage(Error001 + ": " + ex.getMessage());
            return false;
        }
    }

    /**
     * Returns true even when no connection was ever made; isContact is cleared only when closing
     * does not throw.
     */
    public boolean close()
    {
        try
        {
            if (con != null)
            {
                con.close();
            }
            isContact = false;
            return true;
        }
        catch (Exception ex)
        {
            addMessage(Error002 + ": " + ex.getMessage());
            return false;
        }
    }

    public void closeClient()
    {
        try
        {
            isContact = false;
            close();
            addMes("CloseClient");
        }
        catch (Exception ex)
        {
            addError(Error003, ex);
        }
    }

    private String correctText1[] = {" Notes ", " Password "};
    private String correctText2[] = {" `Notes` ", " `Password` "};

    private void getValueClosed(String ch, String symbol)
    {
        return;
    }

    private String correctSQL(String sql)
    {
        for(int i = 0; i < correctText1.length; i ++)
        {
            sql.indexOf(correctText1[i]);
        }
        return sql;
    }

    /**
     * Reports failure through the return value. The statement is closed on both paths, and on
     * error the message and the failing SQL are logged and false is returned.
     */
    public boolean execute(String sql)
    {
        Statement statement = null;
        try
        {
            try
            {
                sql = correctSQL(sql);
                statement = con.createStatement();
                statement.execute(sql);
            }
            catch (Throwable ex)
            {
                // statement is still null if createStatement threw, so only a statement that was
                // opened is closed before the exception is passed on.
                if (statement != null)
                {
                    statement.close();
                }
                throw ex;
            }
            statement.close();
            return true;
        }
        catch (Exception ex)
        {
            addMessage(Error004 + ": " + ex.getMessage());
            addMessage("---");
            addMessage(sql);
            addMessage("------------------------------");
            return false;
        }
    }

    /**
     * Same steps as execute, but a failure reaches the caller as an unchecked rethrow of the
     * original exception instead of a false result.
     */
    public void execSQL(String sql)
    {
        try
        {
            Statement st = null;
            try
            {
                sql = correctSQL(sql);
                st = con.createStatement();
                st.execute(sql);
            }
            catch (Throwable ex)
            {
                if (st != null)
                {
                    st.close();
                }
                throw ex;
            }
            st.close();
        }
        catch (Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }

    // Rethrows any exception, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    /**
     * Keeps the current connection while it reports itself open. Otherwise it shows the reconnect
     * notice and returns whatever reconnect returns. Any exception gives false.
     */
    public boolean checkConnect()
    {
        try
        {
            ArbGlobal.addMes("checkConnect: Start");
            if (isClosed())
            {
                ArbGlobal.showMesC(activity, R.string.arb_connect_again);
                addMessage("Connect again MSSQL");
                return reconnect();
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Any exception counts as closed, including the NullPointerException thrown while con is still
     * null because open never succeeded.
     */
    public boolean isClosed()
    {
        try
        {
            if (con.isClosed())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception ex)
        {
            return true;
        }
    }

    public boolean reconnect()
    {
        addMes("Reconnect: Start");
        String s = "";
        try
        {
            // Closing first releases the previous connection before con is replaced below.
            close();
            s = "jdbc:jtds:sqlserver://" + serverName + ":" + Integer.toString(portMain) + "/" + databaseName + ";user=" + userName + ";password=" + password;
            // Login gets twice the socket timeout; with the default 30 this gives loginTimeout=60
            // and socketTimeout=30.
            s += ";loginTimeout=" + Integer.toString(timeout * 2) + ";socketTimeout=" + Integer.toString(timeout);
            con = DriverManager.getConnection(s);
            isContact = true;
            addMes("Reconnect: OK");
            return true;
        }
        catch (Exception er)
        {
            addMessage(Error006 + ": " + er.getMessage());
            // The password is masked before the connection string is logged
            addMessage(s.replace(";password=" + password, ";password=***"));
            try
            {
                // The driver message is lower-cased so the match does not depend on its case; a
                // null message throws here and is ignored.
                String s1 = er.getMessage().trim().toLowerCase();
                if (s1.indexOf("cannot open database") >= 0)
                {
                    // Creating the database does not change the result: false is still returned,
                    // so the caller must call open or reconnect again.
                    setDatabaseMssql();
                }
            }
            catch (Exception e) {}
            return false;
        }
    }

    public void setDatabaseMssql()
    {
        try
        {
            addMessage("setDatabaseMssql");
            // Connects to master because the target database does not exist yet; afterwards con
            // points at master, not at databaseName.
            con = DriverManager.getConnection("jdbc:jtds:sqlserver://" + serverName + ":" + Integer.toString(portMain) + "/master;user=" + userName + ";password=" + password);
            // execute runs on the con just set, and the user is asked to connect again only if the
            // create succeeded.
            if (execute(" create database " + databaseName + UnicodeDatabase))
            {
                ArbGlobal.showMesC(activity, R.string.arb_please_connect_again);
            }
        }
        catch (Exception ex)
        {
            addMessage(Error007 + ": " + ex.getMessage());
        }
    }

}
