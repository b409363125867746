/*
 * Wraps one MySQL connection through the com.mysql.jdbc driver, with the same call order as the
 * SQL Server class. open loads the driver and calls reconnect, which replaces the shared con field
 * with a new connection; execSQL and isClosed then use that field. On an "unknown database" login
 * error, reconnect connects to the server without a database and creates it. It still returns
 * false, so the caller must connect again.
 */
package arb.mhm.arbsqlserver;

import android.content.Context;

import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.R;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public class ArbMySQL
{
    public int timeout;
    public boolean isContact = false;
    public Connection con = null;
    private String Error000 = "ArbMySQL000";
    private String Error001 = "ArbMySQL001";
    private String Error002 = "ArbMySQL002";
    private String Error003 = "ArbMySQL003";
    private String Error004 = "ArbMySQL004";
    private String Error005 = "ArbMySQL005";
    private String Error006 = "ArbMySQL006";
    private String Error007 = "ArbMySQL007";
    private Context activity;
    private String serverName, databaseName, userName, password;
    /**
     * Used when the constructor receives port 0.
     */
    private int portMain = 3306;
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
     * Same rules as the SQL Server class: port 0 keeps the default, timeout -1 becomes 300, and 0
     * or any other negative value becomes 30.
     */
    public ArbMySQL(Context activity, String serverName, String databaseName, String userName, String password, int portMain, int timeout)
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
            // If the driver class cannot be loaded, open returns false without trying to connect.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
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

    private void getValueClosed(String ch, String symbol)
    {
        return;
    }

    /**
     * Errors are not logged here. The statement, if one was created, is closed, and the original
     * exception reaches the caller unchecked. There is no boolean-returning execute in this class.
     */
    public void execSQL(String sql)
    {
        try
        {
            Statement st = null;
            try
            {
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
     * A null con or any exception from the driver is reported as closed.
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
        addMes("Reconnect");
        String s = "";
        try
        {
            // Releases the earlier connection before con is overwritten.
            close();
          s = "jdbc:mysql://" + serverName + ":" + Integer.toString(portMain) + "/" + databaseName + "?user=" + userName + "&password=" + password;
          // The connect timeout is twice the socket timeout, for example 60 and 30 with the
          // default of 30.
          s += "&connect_timeout=" + Integer.toString(timeout * 2) + "&socket_timeout=" + Integer.toString(timeout);
          // A lenient session, as SQL Server is: '' into an int column is 0 (the driver makes it strict unless told not to)
          s += "&useUnicode=true&characterEncoding=UTF-8&jdbcCompliantTruncation=false&sessionVariables=sql_mode='NO_ENGINE_SUBSTITUTION'";
          con = DriverManager.getConnection(s);
          isContact = true;
          return true;
        }
        catch (Exception er)
        {
            addMessage(Error006 + ": " + er.getMessage());
            // The password is masked before the connection string is logged
            addMessage(s.replace("&password=" + password, "&password=***"));
            try
            {
                // A null message throws here, and that handler returns false.
                String s1 = er.getMessage().toLowerCase().trim();
                if (s1.indexOf("unknown database") >= 0)
                {
                    setDatabaseMysql();
                }
            }
            catch (Exception e)
            {
               return false;
            }
            return false;
        }
    }

    public void setDatabaseMysql()
    {
        try
        {
            // The URL has no database path, so the connection reaches the server itself, where the
            // missing database can be created; con stays on this connection afterwards.
            con = DriverManager.getConnection("jdbc:mysql://" + serverName + ":" + Integer.toString(portMain) + "?user=" + userName + "&password=" + password
                                              + "&useUnicode=true&characterEncoding=UTF-8");
            // execSQL rethrows on failure. That exception lands in the catch below, which logs it
            // and asks the user to connect again.
            execSQL(" create database " + databaseName);
        }
        catch (Exception e)
        {
            addMessage(Error007 + ": " + e.getMessage());
            ArbGlobal.showMesC(activity, R.string.arb_please_connect_again);
        }
    }

}
