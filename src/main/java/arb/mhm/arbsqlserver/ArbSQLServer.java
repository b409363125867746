package arb.mhm.arbsqlserver;

import android.content.Context;

import arb.mhm.arbstandard.ArbGlobal;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Pattern;

/**
 * The app's own LAN SQL server, the counterpart of ArbSQLClient. Each frame a client sends,
 * "#$%^&@*!" + opGuid + ";" + command + ";" + data + "#^&$#@*!\n", is answered with a frame of the
 * same opGuid. Commands: select (the ArbCursor text "col,col,;v,v,;"), sxec_sql,
 * statement_execute, statement_execute_insert, begin_trans, successful_trans, end_trans (all "o@k"),
 * image (OnGetImage); any other command goes to OnGetOperation. Failures answer "err@r".
 * Every client has its own ArbDbSQL on the server's connection, used only from its own reader
 * thread, so that its transaction stays apart from the others'.
 */
public class ArbSQLServer {
    private static final String START = "#$%^&@*!";
    private static final String END = "#^&$#@*!";
    private static final String OK = "o@k";
    private static final String ERROR = "err@r";
    // The bindings ArbStatement appends after the SQL: "index,type,value," each ended by ';'
    private static final Pattern BINDS = Pattern.compile("(\\d+,\\d+,[^;]*,;)*");

    public interface OnGetImage {
        String onGetImage(String name);
    }

    public interface OnGetOperation {
        String onGetOperation(ArbSQLClass.ClientSQL client, String operation, String data);
    }

    /**
     * The connected clients; a free slot is null.
     */
    public ArbSQLClass.ClientSQL[] client = new ArbSQLClass.ClientSQL[100];
    private Context activity;
    private ArbSQLClass.TConnection connection;
    private int port;
    private ServerSocket serverSocket;
    private OnGetImage mOnGetImage;
    private OnGetOperation mOnGetOperation;

    // A client with its reader's transaction state: depth counts open transactions, and
    // isSuccessful is set by successful_trans for the end_trans that follows it.
    private static class Client extends ArbSQLClass.ClientSQL {
        int depth = 0;
        boolean isSuccessful = false;

        Client(Socket socket) {
            super(socket, socket.getInetAddress().getHostAddress());
            port = socket.getPort();
        }
    }

    public ArbSQLServer(Context activity, ArbSQLClass.TConnection connection, int port) {
        this.activity = activity;
        this.connection = connection;
        this.port = port;
    }

    public void setOnGetImage(OnGetImage onGetImage) {
        mOnGetImage = onGetImage;
    }

    public void setOnGetOperation(OnGetOperation onGetOperation) {
        mOnGetOperation = onGetOperation;
    }

    /**
     * Listens on the port and accepts clients on a thread of its own.
     */
    public boolean open() {
        try {
            final ServerSocket server = new ServerSocket(port);
            serverSocket = server;
            new Thread() {
                @Override
                public void run() {
                    acceptClients(server);
                }
            }.start();
            ArbGlobal.addMes("ArbSQLServer: open " + port);
            return true;
        } catch (Exception e) {
            ArbGlobal.addError("ArbSQLServer001", e);
            return false;
        }
    }

    /**
     * Stops listening and drops every client; each reader then rolls back and closes its own
     * connection.
     */
    public void close() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            for (int i = 0; i < client.length; i++) {
                ArbSQLClass.ClientSQL c = client[i];
                if (c != null) {
                    c.socket.close();
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("ArbSQLServer002", e);
        }
    }

    private void acceptClients(ServerSocket server) {
        try {
            while (true) {
                Socket socket = server.accept();
                final Client c = new Client(socket);
                c.con = new ArbDbSQL(activity, connection, false);
                // begin_trans must open a real transaction on this client's connection
                c.con.IsTransaction = true;
                if (!c.con.open() || !addClient(c)) {
                    c.con.close();
                    socket.close();
                    continue;
                }
                ArbGlobal.addMes("ArbSQLServer: client " + c.ip + ":" + c.port);
                new Thread() {
                    @Override
                    public void run() {
                        readClient(c);
                    }
                }.start();
            }
        } catch (Exception e) {
            // close() ends accept() with an exception
            if (!server.isClosed()) {
                ArbGlobal.addError("ArbSQLServer003", e);
            }
        }
    }

    private synchronized boolean addClient(Client c) {
        for (int i = 0; i < client.length; i++) {
            if (client[i] == null) {
                client[i] = c;
                return true;
            }
        }
        return false;
    }

    private synchronized void removeClient(Client c) {
        for (int i = 0; i < client.length; i++) {
            if (client[i] == c) {
                client[i] = null;
            }
        }
    }

    // Reads frames until the client goes; lines are joined with their line breaks, so SQL text
    // keeps them.
    private void readClient(Client c) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), "UTF-8"));
            OutputStream out = c.socket.getOutputStream();
            StringBuilder mes = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                mes.append(line).append('\n');
                int end;
                while ((end = mes.indexOf(END)) >= 0) {
                    String body = mes.substring(mes.indexOf(START) + START.length(), end);
                    mes.delete(0, end + END.length());
                    int split = body.indexOf(';');
                    String reply = execute(c, body.substring(split + 1));
                    byte[] buf = (START + body.substring(0, split) + ";" + reply + END + "\n").getBytes("UTF-8");
                    out.write(buf, 0, buf.length);
                    out.flush();
                }
            }
        } catch (Exception e) {
            if (!c.socket.isClosed()) {
                ArbGlobal.addError("ArbSQLServer004", e);
            }
        }
        closeClient(c);
    }

    private void closeClient(Client c) {
        removeClient(c);
        try {
            while (c.depth > 0) {
                c.con.transactionRollback();
                c.depth--;
            }
            c.isTransaction = false;
            c.con.close();
            c.socket.close();
            ArbGlobal.addMes("ArbSQLServer: close " + c.ip + ":" + c.port);
        } catch (Exception e) {
            ArbGlobal.addError("ArbSQLServer005", e);
        }
    }

    // text is "command;data"
    private String execute(Client c, String text) {
        try {
            int split = text.indexOf(';');
            String command = (split < 0 ? text : text.substring(0, split)).trim();
            String data = split < 0 ? "" : text.substring(split + 1);
            if (command.equals("select")) {
                return select(c.con, data);
            } else if (command.equals("sxec_sql")) {
                c.con.execSQL(data);
                return OK;
            } else if (command.equals("statement_execute")) {
                statement(c.con, data, false);
                return OK;
            } else if (command.equals("statement_execute_insert")) {
                statement(c.con, data, true);
                return OK;
            } else if (command.equals("begin_trans")) {
                if (!c.con.transactionBegin()) {
                    return ERROR;
                }
                c.depth++;
                c.isTransaction = true;
                return OK;
            } else if (command.equals("successful_trans")) {
                c.isSuccessful = true;
                return OK;
            } else if (command.equals("end_trans")) {
                if (c.depth == 0) {
                    return ERROR;
                }
                boolean isSuccessful = c.isSuccessful;
                c.isSuccessful = false;
                c.depth--;
                c.isTransaction = c.depth > 0;
                if (isSuccessful) {
                    c.con.transactionSuccess();
                } else {
                    c.con.transactionRollback();
                }
                return OK;
            } else if (command.equals("image")) {
                String image = mOnGetImage == null ? null : mOnGetImage.onGetImage(data);
                return image == null ? ERROR : image;
            } else {
                String result = mOnGetOperation == null ? null : mOnGetOperation.onGetOperation(c, command, data);
                return result == null ? ERROR : result;
            }
        } catch (Exception e) {
            ArbGlobal.addError("ArbSQLServer006", e);
            return ERROR;
        }
    }

    // The text ArbCursor parses: the column names, then each row's values escaped with
    // currectString, fields ended by ',' and rows by ';'.
    private String select(ArbDbSQL con, String sql) throws Exception {
        ArbDbCursor cursor = con.rawQuery(sql);
        try {
            StringBuilder text = new StringBuilder();
            int count = cursor.getColumnCount();
            for (int i = 0; i < count; i++) {
                text.append(cursor.getColumnName(i)).append(',');
            }
            text.append(';');
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                for (int i = 0; i < count; i++) {
                    text.append(ArbSQLGlobal.currectString(cursor.getStr(i))).append(',');
                }
                text.append(';');
                cursor.moveToNext();
            }
            return text.toString();
        } finally {
            cursor.close();
        }
    }

    // data is the SQL, ';', then the bindings; the SQL ends at the first ';' after which only
    // bindings follow. Types: 0 string (escaped), 1 long, 2 double.
    private void statement(ArbDbSQL con, String data, boolean isInsert) throws Exception {
        int split = data.indexOf(';');
        while (split >= 0 && !BINDS.matcher(data.substring(split + 1)).matches()) {
            split = data.indexOf(';', split + 1);
        }
        ArbDbStatement statement = con.compileStatement(data.substring(0, split));
        try {
            for (String bind : data.substring(split + 1).split(";")) {
                if (bind.equals("")) {
                    continue;
                }
                String[] field = bind.split(",", -1);
                int index = Integer.parseInt(field[0]);
                if (field[1].equals("1")) {
                    // the client binds only ints (bindInt, bindBool, bindColor) as longs
                    statement.bindInt(index, (int) Long.parseLong(field[2]));
                } else if (field[1].equals("2")) {
                    statement.bindDouble(index, Double.parseDouble(field[2]));
                } else {
                    statement.bindStr(index, ArbSQLGlobal.restoreCurrect(field[2]));
                }
            }
            if (isInsert) {
                statement.executeInsert();
            } else {
                statement.executeUpdate();
            }
        } finally {
            statement.close();
        }
    }
}
