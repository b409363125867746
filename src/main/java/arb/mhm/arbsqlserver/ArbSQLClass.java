/*
 * Holds shared types for the SQL layer: the kind of backend, field types, connection settings,
 * per-client socket state and a holder for received data. Only TConnection has logic, deriving a
 * default database name from a slot index.
 */
package arb.mhm.arbsqlserver;

import java.net.Socket;

public class ArbSQLClass
{
    public static enum TypeSQL
    {
        SQLite2,
        MySQL,
        MSSQL,
        ClientSQL,
        Web,
        Memory
    }

    /**
     * State for one remote client: its socket, address, transaction flag and database link.
     */
    public static class ClientSQL
    {
        public Socket socket;
        public boolean isTransaction = false;
        public String ip;
        public int port;
        public ArbDbSQL con;

        public ClientSQL(Socket socket, String ip)
        {
            this.socket = socket;
            this.ip = ip;
        }
    }

    public static enum TypeField
    {
        Integer,
        Double,
        Boolean,
        DateTime,
        GUID,
        String,
        Image
    }

    public static class ReceiveData
    {
        public boolean isReceive = false;
        public String data = "";
        public String operation = "";
        public boolean isNull = true;

        /**
         * Puts every field back to its initial value so one instance can be reused between
         * receptions.
         */
        public void clear()
        {
            isReceive = false;
            data = "";
            operation = "";
            isNull = true;
        }
    }

    /**
     * A port or timeout of 0 is the value the ArbMSSQL and ArbMySQL constructors replace with
     * their defaults.
     */
    public static class TConnection
    {
        public String text = "";
        public String server = "";
        public String database = "";
        public String username = "";
        public String password = "";
        public int port = 0;
        public int timeout = 0;
        public TypeSQL type = TypeSQL.SQLite2;
        public boolean isStartSSL = false;
        public String fileName = "";
        public String postAdd = "";

        public boolean isClientSQL()
        {
            if(type == TypeSQL.ClientSQL)
            {
                return true;
            }
            return false;
        }

        /**
         * The index is shifted by one and padded to two digits: 0 gives "data", 3 gives "data04",
         * 8 gives "data09" and 9 gives "data10". text starts out equal to the database name.
         */
        public TConnection(int index)
        {
            if (index != 0)
            {
                if (index < 9)
                {
                    index++;
                    database = "data0" + Integer.toString(index);
                }
                else
                {
                    index++;
                    database = "data" + Integer.toString(index);
                }
            }
            else
            {
                database = "data";
            }
            text = database;
        }
    }

    public static class TFieldData
    {
        public String Name = "";
        public TypeField Type = TypeField.String;
        public String TypeText = "";
    }

    public static enum ConvertFile
    {
        None,
        MssqlToSqlite,
        MssqlToMySQL,
    }
}
