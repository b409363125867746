/*
 * The setup opens a server-side ArbDbSQL, starts ArbSQLServer on a free loopback port over its
 * connection and registers a handler for custom operations. It then opens a ClientSQL connection
 * to that port. Statements sent by the client run against serverDb, so reading serverDb directly
 * shows what the server committed. The handler records every operation it is given and answers
 * only pos_number. Teardown closes the client, then the server, then the server's database.
 */
package arb.mhm.arbsqlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import arb.mhm.arbstandard.ArbGlobal;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's own client (ArbDbSQL of type ClientSQL) against ArbSQLServer on a loopback port over
 * SQLite: DDL, bound inserts, cursors, a client-side rollback and custom operations.
 */
@RunWith(RobolectricTestRunner.class)
public class ArbSQLServerTest {
    private ArbDbSQL serverDb;
    private ArbSQLServer server;
    private ArbDbSQL db;
    /**
     * Holds "op|data|ip" from the last call into the handler.
     */
    private String operation;

    @Before
    public void start() throws Exception {
        ArbGlobal.messageError = "";
        Context context = RuntimeEnvironment.getApplication();
        serverDb = new ArbDbSQL(context, new ArbSQLClass.TConnection(0), false);
        assertTrue(serverDb.open());

        // Finds a free port by binding port 0 and closing the socket, then hands that number to
        // the server.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        server = new ArbSQLServer(context, serverDb.connection, port);
        assertTrue(server.open());
        server.setOnGetOperation(new ArbSQLServer.OnGetOperation() {
            public String onGetOperation(ArbSQLClass.ClientSQL client, String op, String data) {
                operation = op + "|" + data + "|" + client.ip;
                // Every other operation gets null, and the client is expected to throw on it.
                return op.equals("pos_number") ? "42" : null;
            }
        });

        ArbSQLClass.TConnection connection = new ArbSQLClass.TConnection(0);
        connection.type = ArbSQLClass.TypeSQL.ClientSQL;
        connection.server = "127.0.0.1";
        connection.port = port;
        // The client is given the encrypted form of the empty password.
        connection.password = ArbSQLGlobal.encrypt("");
        connection.timeout = 5000;
        db = new ArbDbSQL(context, connection, false);
        assertTrue(db.open());
    }

    @After
    public void stop() {
        db.close();
        server.close();
        serverDb.close();
    }

    private void insert(int number, String name, double price) {
        ArbDbStatement st = db.compileStatement("insert into Items (Number, Name, Price) values (?, ?, ?)");
        st.bindInt(1, number);
        st.bindStr(2, name);
        st.bindDouble(3, price);
        st.executeInsert();
    }

    // ArbSQLClient.open probes the port with a socket of its own first, so the slot may vary
    private ArbSQLClass.ClientSQL connected() {
        // Returns the first non-null slot, since the slot index can vary.
        for (ArbSQLClass.ClientSQL c : server.client) {
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void clientRunsSqlStatementsCursorsAndTransactions() throws Exception {
        db.execSQL("create table Items (Number int,\n Name text, Price float)");
        // Separators, CRLF and edge spaces must cross the wire and come back as they were.
        String name = "Tea, hot; large\r\n 50% off ";
        insert(1, name, 2.5);
        insert(2, "", 0);

        ArbDbCursor c = db.rawQuery("select Number, Name, Price from Items order by Number");
        c.moveToFirst();
        assertEquals(1, c.getInt("Number"));
        assertEquals(name, c.getStr("Name"));
        assertEquals(2.5, c.getDouble("Price"), 0);
        c.moveToNext();
        assertEquals("", c.getStr("Name"));
        c.moveToNext();
        assertTrue(c.isAfterLast());
        c.close();
        assertEquals("127.0.0.1", connected().ip);

        db.IsTransaction = true;
        assertTrue(db.transactionBegin());
        insert(3, "dropped", 1);
        // Inside the open transaction the client already counts the uncommitted row, and the
        // server marks this client as in a transaction.
        assertEquals(3, db.getCount("Items"));
        assertTrue(connected().isTransaction);
        db.transactionRollback();
        // The rollback drops row 3 and returns the count to 2.
        assertEquals(2, db.getCount("Items"));

        assertTrue(db.transactionBegin());
        insert(4, "kept", 1);
        db.transactionSuccess();
        // After the commit serverDb itself holds rows 1, 2 and 4.
        assertEquals(3, serverDb.getCount("Items"));
        assertEquals("kept", serverDb.getValue("Items", "Name", "Number = 4", ""));
        assertEquals("", ArbGlobal.messageError);
    }

    @Test
    public void unknownOperationGoesToOnGetOperation() throws Exception {
        assertEquals("42", db.sendOperation("pos_number", "a,b;c"));
        assertEquals("pos_number|a,b;c|127.0.0.1", operation);
        // The handler still records the call before the null answer makes sendOperation throw.
        try {
            db.sendOperation("print_pos", "x");
            throw new AssertionError("err@r expected");
        } catch (Exception e) {
            assertEquals("print_pos|x|127.0.0.1", operation);
        }
    }
}
