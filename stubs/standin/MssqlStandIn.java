/*
 * Imitates a SQL Server on a loopback port for jTDS. An accept thread starts one Session thread
 * per socket; each Session reads whole TDS messages, answers pre-login and login, and sends SQL
 * batches and RPCs through translate and markers into its own H2 connection on the database it
 * logged into. Results and errors go back as TDS tokens collected in a Buf, which send cuts into
 * reply packets of at most 4096 bytes. The databases are named in-memory H2 databases that all
 * clients share, each kept open by one keeper connection from createDatabase. The static methods
 * are the procedures that SERVER_SCRIPT registers as H2 aliases.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a Microsoft SQL Server, for runs and tests where none can run: it listens on a
 * loopback port and speaks as much of TDS 7.1 (SQL Server 2000, the protocol jTDS 1.3.1 uses by
 * default) as jTDS needs: the login (user and password checked, the database must exist), SQL
 * batches, and the RPCs jTDS sends for prepared statements (sp_prepare, sp_execute,
 * sp_executesql, sp_unprepare). The SQL runs on H2 in its MSSQLServer mode, one in-memory H2
 * database per SQL Server database and one H2 connection per client, so that each client's
 * transaction (SET IMPLICIT_TRANSACTIONS ON ... COMMIT TRAN / ROLLBACK TRAN) is its own.
 *
 * What SQL Server has and H2 has not is translated on the way: ROWGUIDCOL and COLLATE are dropped,
 * "create database X" makes a database, "exec proc args" becomes "CALL proc(args)" (a batch of
 * DECLAREs and SETs ending in an EXEC with named arguments too), "dbo." is dropped, and
 * information_schema.columns gives SQL Server's type names (int, uniqueidentifier, bit, float,
 * datetime, nvarchar). The server side of the product (its own tables and procedures, which the
 * app's scripts do not make) is what {@link #SERVER_SCRIPT} makes in every new database: the
 * report forms (Files), the images (Images, Logo) and proOperationAndroid, which queues the
 * operations the app hands to the server's service (table ServerOperations), the payment
 * captures that devices send (PaymentNotificationDevices, proReceivePaymentNotificationDirect),
 * funCheckPos, the check of a saved POS bill, and the procedures that give the app its print rows
 * (proPosPrint, proBillPrint, proBondPrint, proPosBondPrint, proEntryPrint, proMigrateTaxPrint,
 * proMigrateCancelPrint) and an account's balance (proGetBalanceAccount), each computed from the
 * database's tables and its arguments.
 *
 * Usage: new MssqlStandIn(user, password).start(0) listens on a free loopback port and returns
 * it; createDatabase makes a database; connect opens an H2 connection on one (checks); stop takes
 * the server down (start brings it back with its databases), close ends it. From a
 * shell: java standin.MssqlStandIn [port] [user] [password] [database...].
 */
public final class MssqlStandIn {

    /** The server's own tables and procedures, made in every new database. */
    public static final String[] SERVER_SCRIPT = {
            "CREATE TABLE IF NOT EXISTS Files (GUID uniqueidentifier NOT NULL DEFAULT NEWID() PRIMARY KEY, Name nvarchar(250) NULL DEFAULT '', Data varbinary NULL, ModifiedDate datetime NULL)",
            "CREATE TABLE IF NOT EXISTS Images (GUID uniqueidentifier NOT NULL PRIMARY KEY, Data varbinary NULL)",
            "CREATE TABLE IF NOT EXISTS Logo (GUID uniqueidentifier NOT NULL PRIMARY KEY, Data varbinary NULL)",
            "CREATE TABLE IF NOT EXISTS ServerOperations (Number int IDENTITY PRIMARY KEY, Operation nvarchar(250), GUID1 nvarchar(250), GUID2 nvarchar(250), GUID3 nvarchar(250), Flag bit, Date datetime DEFAULT CURRENT_TIMESTAMP)",
            "CREATE ALIAS IF NOT EXISTS proOperationAndroid FOR 'standin.MssqlStandIn.operationAndroid'",
            "CREATE TABLE IF NOT EXISTS PaymentNotificationDevices (DeviceID nvarchar(250) PRIMARY KEY, BranchGUID uniqueidentifier NULL, CashierGUID uniqueidentifier NULL, IsActive bit DEFAULT 1)",
            "CREATE TABLE IF NOT EXISTS PaymentNotifications (ID bigint IDENTITY PRIMARY KEY, DeviceID nvarchar(250), BranchGUID uniqueidentifier, "
                    + "CashierGUID uniqueidentifier NULL, WalletCode nvarchar(100), WalletName nvarchar(250), PackageName nvarchar(250), Amount decimal(18,3), "
                    + "Currency nvarchar(20), SenderName nvarchar(250), SenderPhone nvarchar(50), TransactionNumber nvarchar(100), TransactionDate datetime NULL, "
                    + "NotificationDate datetime, RawTitle nvarchar(8000), RawText nvarchar(8000), RawNotification nvarchar(8000), NotificationHash nvarchar(250), "
                    + "Confidence int, ParseStatus int, PaymentSource int, AppVersion nvarchar(50), AndroidVersion nvarchar(50))",
            "CREATE ALIAS IF NOT EXISTS proReceivePaymentNotificationDirect FOR 'standin.MssqlStandIn.receivePaymentNotification'",
            "CREATE ALIAS IF NOT EXISTS funCheckPos FOR 'standin.MssqlStandIn.checkPos'",
            "CREATE ALIAS IF NOT EXISTS proBondPrint FOR 'standin.MssqlStandIn.bondPrint'",
            "CREATE ALIAS IF NOT EXISTS proPosBondPrint FOR 'standin.MssqlStandIn.posBondPrint'",
            "CREATE ALIAS IF NOT EXISTS proEntryPrint FOR 'standin.MssqlStandIn.entryPrint'",
            "CREATE ALIAS IF NOT EXISTS proGetBalanceAccount FOR 'standin.MssqlStandIn.balanceAccount'",
            "CREATE ALIAS IF NOT EXISTS proMigrateTaxPrint FOR 'standin.MssqlStandIn.migrateTaxPrint'",
            "CREATE ALIAS IF NOT EXISTS proMigrateCancelPrint FOR 'standin.MssqlStandIn.migrateCancelPrint'",
            "CREATE ALIAS IF NOT EXISTS proPosPrint FOR 'standin.MssqlStandIn.posPrint'",
            "CREATE ALIAS IF NOT EXISTS proBillPrint FOR 'standin.MssqlStandIn.billPrint'",
    };

    // TDS packet types
    private static final int PKT_SQL_BATCH = 0x01;
    private static final int PKT_RPC = 0x03;
    private static final int PKT_REPLY = 0x04;
    private static final int PKT_ATTENTION = 0x06;
    private static final int PKT_LOGIN7 = 0x10;
    private static final int PKT_PRELOGIN = 0x12;

    // Tokens
    private static final int TOKEN_RETURNSTATUS = 0x79;
    private static final int TOKEN_COLMETADATA = 0x81;
    private static final int TOKEN_ERROR = 0xAA;
    private static final int TOKEN_LOGINACK = 0xAD;
    private static final int TOKEN_RETURNVALUE = 0xAC;
    private static final int TOKEN_ROW = 0xD1;
    private static final int TOKEN_ENVCHANGE = 0xE3;
    private static final int TOKEN_DONE = 0xFD;
    private static final int TOKEN_DONEPROC = 0xFE;
    private static final int TOKEN_DONEINPROC = 0xFF;

    private static final int DONE_MORE = 0x01;
    private static final int DONE_ERROR = 0x02;
    private static final int DONE_COUNT = 0x10;
    private static final int DONE_ATTN = 0x20;

    // Data types
    private static final int T_IMAGE = 0x22;
    private static final int T_TEXT = 0x23;
    private static final int T_GUID = 0x24;
    private static final int T_INTN = 0x26;
    private static final int T_NTEXT = 0x63;
    private static final int T_BITN = 0x68;
    private static final int T_DECIMAL = 0x6A;
    private static final int T_NUMERIC = 0x6C;
    private static final int T_FLTN = 0x6D;
    private static final int T_DATETIMN = 0x6F;
    private static final int T_BIGVARBINARY = 0xA5;
    private static final int T_BIGVARCHAR = 0xA7;
    private static final int T_BIGBINARY = 0xAD;
    private static final int T_BIGCHAR = 0xAF;
    private static final int T_NVARCHAR = 0xE7;
    private static final int T_NCHAR = 0xEF;

    /** SQL_Latin1_General_CP1_CI_AS, the collation this server reports and gives its text. */
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final Charset CP1252 = Charset.forName("windows-1252");
    private static final LocalDate BASE_DATE = LocalDate.of(1900, 1, 1);
    private static final int PACKET_SIZE = 4096;

    private final String user;
    private final String password;
    private final String prefix = "mssql" + UUID.randomUUID().toString().replace("-", "");
    private final Set<String> databases = ConcurrentHashMap.newKeySet();
    // One connection per database keeps each in-memory H2 database alive while the server runs.
    private final Map<String, Connection> keepers = new ConcurrentHashMap<>();
    private final List<Socket> clients = new ArrayList<>();
    private ServerSocket serverSocket;

    public MssqlStandIn(String user, String password) {
        this.user = user;
        this.password = password;
        databases.add("master");
    }

    /** Listens on 127.0.0.1:port (0: any free port) and returns the port. */
    public int start(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        Thread accept = new Thread("MssqlStandIn-accept") {
            @Override
            public void run() {
                acceptClients();
            }
        };
        accept.setDaemon(true);
        accept.start();
        return serverSocket.getLocalPort();
    }

    /**
     * The server goes down: it stops listening and drops its clients. Its databases stay, as on
     * a server's disk, for the next start.
     */
    public void stop() {
        try {
            if (serverSocket != null)
                serverSocket.close();
            synchronized (clients) {
                for (Socket s : clients)
                    s.close();
                clients.clear();
            }
        } catch (Exception e) {
            // stopping anyway
        }
    }

    /** Stops the server and drops its databases. */
    public void close() {
        stop();
        try {
            for (Connection c : keepers.values())
                c.close();
        } catch (Exception e) {
            // closing anyway
        }
        keepers.clear();
        databases.clear();
    }

    /** Makes the database name (as "create database" does) with the server's own tables. */
    public synchronized void createDatabase(String name) throws SQLException {
        String key = name.toLowerCase(Locale.ROOT);
        if (databases.contains(key) && keepers.containsKey(key))
            return;
        Connection keeper = openH2(key);
        try (Statement st = keeper.createStatement()) {
            for (String sql : SERVER_SCRIPT)
                st.execute(sql);
        }
        keepers.put(key, keeper);
        databases.add(key);
    }

    public boolean hasDatabase(String name) {
        return databases.contains(name.toLowerCase(Locale.ROOT));
    }

    /** A connection of its own on database name, to look at the server's rows. */
    public Connection connect(String name) throws SQLException {
        if (!hasDatabase(name))
            throw new SQLException("Cannot open database \"" + name + "\"");
        return openH2(name.toLowerCase(Locale.ROOT));
    }

    private Connection openH2(String key) throws SQLException {
        try {
            // The driver is made directly, not through DriverManager, so that it works from any
            // class loader (Robolectric's too).
            Driver driver = (Driver) Class.forName("org.h2.Driver").getDeclaredConstructor().newInstance();
            Connection c = driver.connect("jdbc:h2:mem:" + prefix + "_" + key
                    + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE,KEY;DB_CLOSE_DELAY=-1", new Properties());
            return c;
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException("H2 is not on the class path", e);
        }
    }

    /**
     * proOperationAndroid: the server's service runs what the app hands it (server printing,
     * backups, change tracking); this stand-in queues it in ServerOperations for whoever looks.
     */
    public static int operationAndroid(Connection c, String operation, String guid1, String guid2, String guid3, int flag) throws SQLException {
        try (PreparedStatement st = c.prepareStatement("insert into ServerOperations (Operation, GUID1, GUID2, GUID3, Flag) values (?, ?, ?, ?, ?)")) {
            st.setString(1, operation);
            st.setString(2, guid1);
            st.setString(3, guid2);
            st.setString(4, guid3);
            st.setBoolean(5, flag != 0);
            st.executeUpdate();
        }
        return 0;
    }

    /**
     * funCheckPos: whether a saved POS bill's totals and item count match its items, as the app
     * checks a bill itself on other servers (BillChecker.checkPos).
     */
    public static boolean checkPos(Connection c, String guid) throws SQLException {
        String unit = " / " + unitFact("i", "m");
        try (PreparedStatement st = c.prepareStatement("select sum(i.Price * i.Qty" + unit + " + i.Extra - i.Disc), sum(i.VAT), sum((i.Qty + i.BonusQty)"
                + unit + "), p.QtyItems, p.Extra + p.Tax - p.Disc - p.PayCash - p.PayBank - p.PayPoints, p.TotalNet from Pos p"
                + " left join PosItems i on i.ParentGUID = p.GUID left join Materials m on m.GUID = i.MaterialGUID where p.GUID = ?"
                + " group by p.TotalNet, p.Extra, p.Tax, p.Disc, p.PayCash, p.PayBank, p.PayPoints, p.QtyItems")) {
            st.setString(1, guid);
            ResultSet rs = st.executeQuery();
            if (!rs.next())
                return false;
            double res = rs.getDouble(1), vat = rs.getDouble(2);
            double products = rs.getDouble(5) + (vat * res > 0 ? res + vat : res);
            return Math.abs(rs.getDouble(6) - products) < 0.001 && (rs.getDouble(4) == 0 || Math.abs(rs.getDouble(3) - rs.getDouble(4)) < 0.001);
        }
    }

    /**
     * proReceivePaymentNotificationDirect: a payment that a device captured, kept once (a second
     * send with the same notification hash is a duplicate and adds nothing).
     */
    public static int receivePaymentNotification(Connection c, String deviceId, String branch, String cashier, String walletCode,
                                                 String walletName, String packageName, BigDecimal amount, String currency,
                                                 String senderName, String senderPhone, String transactionNumber,
                                                 Timestamp transactionDate, Timestamp notificationDate, String rawTitle,
                                                 String rawText, String rawNotification, String hash, int confidence,
                                                 int parseStatus, int paymentSource, String appVersion, String androidVersion) throws SQLException {
        Object[] values = {deviceId, branch, cashier, walletCode, walletName, packageName, amount, currency, senderName, senderPhone,
                transactionNumber, transactionDate, notificationDate, rawTitle, rawText, rawNotification, hash, confidence,
                parseStatus, paymentSource, appVersion, androidVersion, hash};
        try (PreparedStatement st = c.prepareStatement("insert into PaymentNotifications (DeviceID, BranchGUID, CashierGUID, "
                + "WalletCode, WalletName, PackageName, Amount, Currency, SenderName, SenderPhone, TransactionNumber, TransactionDate, "
                + "NotificationDate, RawTitle, RawText, RawNotification, NotificationHash, Confidence, ParseStatus, PaymentSource, "
                + "AppVersion, AndroidVersion) select ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
                + "where not exists (select 1 from PaymentNotifications where NotificationHash = ?)")) {
            for (int i = 0; i < values.length; i++)
                st.setObject(i + 1, values[i]);
            st.executeUpdate();
        }
        return 0;
    }

    /**
     * proBondPrint: a voucher's lines for its print (BondPrintReport), as the app reads them on
     * other servers: the lines other than the voucher's own account and its VAT lines, each with
     * its VAT, and the totals (the words of the arguments tell their side).
     */
    public static ResultSet bondPrint(Connection c, String guid, String debit, String credit, String receivedFrom, String paidTo, int latin,
                                      String receivedFromLocal, String paidToLocal, int mainActivity, int smart, int callLog) throws SQLException {
        String name = latin != 0 ? "LatinName" : "Name", local = latin != 0 ? "Name" : "LatinName";
        String net = "sum(DebitItems - CreditItems) over ()";
        return rows(c, "select b.*, case when " + net + " > 0 then ? else ? end as SmartAcc, case when " + net + " > 0 then ? else ? end as SmartAccLatin,"
                + " case when " + net + " > 0 then ? else ? end as TotalTypeBond, abs(" + net + ") as TotalValueBond,"
                + " abs(" + net + ") - sum(VATItems) over () as TotalBondWithoutVAT, abs(sum(DebitItems - CreditItems - VATItems) over ()) as SmartAmount,"
                + " sum(VATItems) over () as VATTotal from (select a.*, case when DebitItemsHold > 0 then DebitItemsHold + abs(coalesce(VATItemsHold, 0))"
                + " else DebitItemsHold end as DebitItems, case when CreditItemsHold > 0 then CreditItemsHold + abs(coalesce(VATItemsHold, 0))"
                + " else CreditItemsHold end as CreditItems, abs(coalesce(VATItemsHold, 0)) as VATItems from (select Bonds.GUID, Bonds.Number,"
                + " BondsPatterns.Code as BondCode, BondsPatterns." + name + " as BondName, BondsPatterns." + local + " as BonLatinName,"
                + " coalesce(Accounts.GUID, '00000000-0000-0000-0000-000000000000') as AccountGUID, coalesce(Accounts.Code, '') as AccountCode,"
                + " coalesce(Accounts." + name + ", '') as AccountName, coalesce(Accounts." + local + ", '') as AccountLatinName,"
                + " coalesce(Accounts.TaxNumber, '') as AccountTaxNumber, coalesce(AccItems.GUID, '00000000-0000-0000-0000-000000000000') as AccountGUIDItems,"
                + " coalesce(AccItems.Code, '') as AccountCodeItems, coalesce(AccItems." + name + ", '') as AccountNameItems,"
                + " coalesce(AccItems." + local + ", '') as AccountLatinNameItems,"
                + " coalesce(AccItems.TaxNumber, '') as AccountTaxNumberItems, Bonds.Date, Bonds.DateTime, Currency.Code as CurrencyCode,"
                + " Currency." + name + " as CurrencyName, Bonds.CurrencyVal, Bonds.EntryGUID, Bonds.Notes as NotesBond, Bonds.NumberRegester,"
                + " EntryBondsItems.Debit / Bonds.CurrencyVal as DebitItemsHold, EntryBondsItems.Credit / Bonds.CurrencyVal as CreditItemsHold,"
                + " (select sum(it.Debit - it.Credit) from EntryBondsItems as it where it.ParentVatGUID = EntryBondsItems.GUID) / Bonds.CurrencyVal as VATItemsHold,"
                + " EntryBondsItems.Notes as NotesItems, row_number() over (order by EntryBondsItems.Number) as NoItems from Bonds"
                + " inner join BondsPatterns on BondsPatterns.GUID = BondsPatternsGUID inner join Currency on Currency.GUID = Bonds.CurrencyGUID"
                + " inner join EntryBondsItems on EntryBondsItems.ParentGUID = Bonds.EntryGUID left join Accounts on Accounts.GUID = Bonds.AccountGUID"
                + " inner join Accounts as AccItems on AccItems.GUID = EntryBondsItems.AccountGUID where Bonds.GUID = ?"
                + " and EntryBondsItems.AccountGUID <> Bonds.AccountGUID and EntryBondsItems.ParentVatGUID = '00000000-0000-0000-0000-000000000000') a) b"
                + " order by NoItems", paidTo, receivedFrom, paidToLocal, receivedFromLocal, debit, credit, guid);
    }

    /**
     * proPosBondPrint: a POS voucher for its print (BondPrinter), as the app reads it on other
     * servers, with its totals and the currency of the code given.
     */
    public static ResultSet posBondPrint(Connection c, String guid, String debit, String credit, String receivedFrom, String paidTo, int latin,
                                         int arabic, String receivedFromLocal, String paidToLocal, String currency, int smart, int balance) throws SQLException {
        String name = latin != 0 ? "LatinName" : "Name", local = latin != 0 ? "Name" : "LatinName";
        String net = "sum(PosBonds.Debit - PosBonds.Credit + case when PosBonds.VAT > 0 then PosBonds.VAT else 0 end) over ()";
        return rows(c, "select PosBonds.Debit as DebitItems, PosBonds.Credit as CreditItems, PosBonds.VAT as VATItemsHold, PosBonds.GUID, PosBonds.Number,"
                + " PosBonds.Date, PosBonds.DateTime, PosBondsPatterns.Code as BondCode, PosBondsPatterns." + name + " as BondName,"
                + " PosBondsPatterns." + local + " as BondLatinName, PosBonds.NumberRegester, PosBondsPatterns.PrintInfo, Accounts.GUID as AccountGUID,"
                + " Accounts.Code as AccountCode, Accounts." + name + " as AccountName, Accounts." + local + " as AccountLatinName,"
                + " AccItems.GUID as AccountGUIDItems, AccItems.Code as AccountCodeItems, AccItems." + name + " as AccountNameItems,"
                + " AccItems." + local + " as AccountLatinNameItems, PosBonds.Notes as NotesBond, case when " + net + " < 0 then ? else ? end as SmartAcc,"
                + " case when " + net + " < 0 then ? else ? end as SmartAccLatin, case when " + net + " < 0 then ? else ? end as TotalTypeBond,"
                + " abs(" + net + ") as TotalValueBond, abs(sum(PosBonds.Debit - PosBonds.Credit + case when PosBonds.VAT < 0 then PosBonds.VAT else 0 end)"
                + " over ()) as SmartAmount, abs(coalesce(PosBonds.VAT, 0)) as VATItems, sum(abs(coalesce(PosBonds.VAT, 0))) over () as VATTotal,"
                + " Currency.Code as CurrencyCode, Currency." + name + " as CurrencyName, Currency." + local + " as CurrencyLatinName from PosBonds"
                + " inner join PosBondsPatterns on PosBondsPatterns.GUID = BondsPatternsGUID inner join Accounts on Accounts.GUID = PosBonds.AccountGUID"
                + " inner join Accounts as AccItems on AccItems.GUID = PosBonds.ContraAccGUID left join Currency on Currency.Code = ?"
                + " where PosBonds.GUID = ?", paidTo, receivedFrom, paidToLocal, receivedFromLocal, debit, credit, currency, guid);
    }

    /**
     * proEntryPrint: a journal entry's lines for its print (EntryBondPrintReport), as the app
     * reads them on other servers, numbered, with the entry's total under the word given.
     */
    public static ResultSet entryPrint(Connection c, String guid, int latin, String entryBonds, String netWord) throws SQLException {
        String name = latin != 0 ? "LatinName" : "Name", local = latin != 0 ? "Name" : "LatinName";
        return rows(c, "select EntryBonds.GUID, EntryBonds.Number, cast(? as nvarchar(250)) as BondName, cast(? as nvarchar(250)) as BonLatinName,"
                + " Accounts.Code as AccountCode, Accounts." + name + " as AccountName, Accounts." + local + " as AccountLatinName,"
                + " AccContra.Code as ContraAccountItems, AccContra." + name + " as ContraAccountName, AccContra." + local + " as ContraAccountLatinName,"
                + " EntryBonds.Date, EntryBonds.DateTime, Currency.Code as CurrencyCode, Currency." + name + " as CurrencyName, EntryBondsItems.CurrencyVal,"
                + " EntryBonds.Notes as NotesBond, EntryBondsItems.Debit as DebitItems, EntryBondsItems.Credit as CreditItems, EntryBondsItems.Notes as NotesItems,"
                + " row_number() over (order by EntryBondsItems.Number) as NoItems, abs(sum(EntryBondsItems.Debit) over ()) as TotalValueBond,"
                + " cast(? as nvarchar(250)) as TotalTypeBond from EntryBonds inner join EntryBondsItems on EntryBondsItems.ParentGUID = EntryBonds.GUID"
                + " inner join Currency on Currency.GUID = EntryBondsItems.CurrencyGUID inner join Accounts on Accounts.GUID = EntryBondsItems.AccountGUID"
                + " inner join Accounts as AccContra on AccContra.GUID = EntryBondsItems.ContraAccGUID where EntryBonds.GUID = ?"
                + " order by EntryBondsItems.Number", entryBonds, entryBonds, netWord, guid);
    }

    /**
     * proGetBalanceAccount: an account's balance (column Balance) as the app sums it on other
     * servers: its posted entry lines, the customer's open credit POS sales (when a customer is
     * given) and the open POS vouchers on it.
     */
    public static ResultSet balanceAccount(Connection c, String date, String account, String currency, String customer, String text, int flag) throws SQLException {
        return rows(c, "select coalesce((select sum(EntryBondsItems.Debit - EntryBondsItems.Credit) from EntryBonds inner join EntryBondsItems"
                + " on EntryBonds.GUID = EntryBondsItems.ParentGUID where EntryBondsItems.AccountGUID = ? and EntryBonds.IsRecycleBin = 0"
                + " and EntryBonds.IsPosted = 1), 0) + coalesce((select sum(TotalNet) from Pos where CustomerGUID = ?"
                + " and CustomerGUID <> '00000000-0000-0000-0000-000000000000' and IsRecycleBin = 0 and PayType = 1 and IsExport = 0), 0)"
                + " + coalesce((select sum(Credit - Debit) from PosBonds where ContraAccGUID = ? and IsExport = 0 and IsRecycleBin = 0), 0) as Balance",
                account, customer, account);
    }

    /**
     * proMigrateTaxPrint: the report of tax migration taxId, as the app builds it on other servers
     * (TaxMigrationReport.buildSummary): per group a row (TypeRow 0) with the group's totals, then,
     * with merge, its materials' rows (TypeRow 1) per VAT rate; a negative VAT is included in the
     * amount. Every row has the migration's dates, payment totals and grand totals. The payment
     * labels are not printed by that report.
     */
    public static ResultSet migrateTaxPrint(Connection c, int taxId, boolean merge, boolean latin, String cash, String futures,
                                            String bank, String vat, String card, String gift, String payPal) throws SQLException {
        String name = latin ? "LatinName" : "Name", other = latin ? "Name" : "LatinName";
        String unit = " / " + unitFact("PosItems", "Materials");
        String items = "select Groups.Ord as GroupOrd, Groups.Code as GroupCode, Groups." + name + " as GroupName, Groups." + other
                + " as GroupLatinName, Materials.Ord as MaterialOrd, Materials.GUID as MaterialGUID, Materials.Code as MaterialCode, Materials."
                + name + " as MaterialName, Materials." + other + " as MaterialLatinName, Materials.Weigh as MaterialWeigh, Materials.Size as"
                + " MaterialSize, Materials.Form as MaterialForm, Materials.Unity as BasisUnity, Materials.Notes as MaterialNotes,"
                + " sum((PosItems.Qty + PosItems.BonusQty)" + unit + ") as QtyItems, sum(PosItems.Qty" + unit
                + " * PosItems.Price + PosItems.Extra - PosItems.Disc) as Amount, sum(PosItems.VAT) as VAT, abs(PosItems.VATCelsius) as VATRateItems"
                + " from Pos inner join PosItems on PosItems.ParentGUID = Pos.GUID inner join Materials on Materials.GUID = PosItems.MaterialGUID"
                + " inner join Groups on Groups.GUID = Materials.GroupGUID where Pos.TaxID = ? group by Groups.Ord, Groups.Code, Groups.Name,"
                + " Groups.LatinName, Materials.GUID, Materials.Code, Materials.Ord, Materials.Name, Materials.LatinName, Materials.Weigh,"
                + " Materials.Size, Materials.Form, Materials.Unity, Materials.Notes, PosItems.VATCelsius";
        String net = "case when VAT < 0 then Amount + VAT else Amount end", gross = "case when VAT < 0 then Amount else Amount + VAT end";
        String amounts = "(" + net + ") as TotalItemsBeforeVAT, abs(VAT) as VATValueItems, (" + gross + ") as TotalItemsAfterVAT";
        String pay = "sum(case Pos.PayType when %s then Pos.TotalNet else 0 end%s) as %s";
        return rows(c, "with i as (" + items + "), r as (select 0 as TypeRow, min(GroupOrd) as GroupOrd, min(GroupCode) as GroupCode, GroupName,"
                        + " min(GroupLatinName) as GroupLatinName, null as MaterialOrd, null as MaterialGUID, null as MaterialCode, null as MaterialName,"
                        + " null as MaterialLatinName, null as MaterialWeigh, null as MaterialSize, null as MaterialForm, null as BasisUnity,"
                        + " null as MaterialNotes, 0 as QtyItems, sum(" + net + ") as TotalItemsBeforeVAT, sum(abs(VAT)) as VATValueItems,"
                        + " sum(" + gross + ") as TotalItemsAfterVAT, null as VATRateItems, GroupName as Name, GroupName as LatinName from i group by GroupName"
                        + " union all select 1, GroupOrd, GroupCode, GroupName, GroupLatinName, MaterialOrd, MaterialGUID, MaterialCode, MaterialName,"
                        + " MaterialLatinName, MaterialWeigh, MaterialSize, MaterialForm, BasisUnity, MaterialNotes, QtyItems, " + amounts
                        + ", VATRateItems, MaterialName, MaterialLatinName from i where ?)"
                        + " select r.GroupCode, r.GroupName, r.GroupLatinName, r.MaterialGUID, r.MaterialCode, r.MaterialName, r.MaterialLatinName,"
                        + " r.MaterialWeigh, r.MaterialSize, r.MaterialForm, r.BasisUnity, r.MaterialNotes, r.QtyItems, r.TotalItemsBeforeVAT,"
                        + " r.VATValueItems, r.VATRateItems, r.TypeRow, ? as TaxID, p.DateFrom, p.DateTo, r.Name, r.LatinName, r.TotalItemsAfterVAT,"
                        + " t.TotalItemsBeforeVATTotal, t.VATValueItemsTotal, t.TotalItemsAfterVATTotal, p.TotalCash, p.TotalBank, p.TotalFutures,"
                        + " p.TotalCreditCard, p.TotalGiftCard, p.TotalPayPal from r"
                        + " cross join (select sum(" + net + ") as TotalItemsBeforeVATTotal, sum(abs(VAT)) as VATValueItemsTotal, sum(" + gross
                        + ") as TotalItemsAfterVATTotal from i) t"
                        + " cross join (select min(DateTime) as DateFrom, max(DateTime) as DateTo, " + String.format(pay, 0, " + Pos.PayCash", "TotalCash")
                        + ", " + String.format(pay, 2, " + Pos.PayBank", "TotalBank") + ", " + String.format(pay, 1, "", "TotalFutures") + ", "
                        + String.format(pay, 3, "", "TotalCreditCard") + ", " + String.format(pay, 4, "", "TotalGiftCard") + ", "
                        + String.format(pay, 5, "", "TotalPayPal") + " from Pos where Pos.TaxID = ?) p"
                        + " order by (select min(GroupOrd) from r g where g.GroupName = r.GroupName), (select min(GroupCode) from r g where g.GroupName = r.GroupName),"
                        + " r.GroupName, r.TypeRow, r.MaterialOrd, r.MaterialName, r.MaterialLatinName",
                taxId, merge, taxId, taxId);
    }

    /**
     * proMigrateCancelPrint: the items taken back (negative quantity) on the POS bills merged into
     * the bills of the comma-separated GUIDs, with the bill's number and user, and "user:bill" as
     * the notes, as the app reads them on other servers (MigrateCancelReport).
     */
    public static ResultSet migrateCancelPrint(Connection c, String exportGuids, boolean latin) throws SQLException {
        String name = latin ? "LatinName" : "Name", other = latin ? "Name" : "LatinName";
        String[] guids = exportGuids.split(",");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < guids.length; i++) {
            marks.append(i == 0 ? "?" : ", ?");
            guids[i] = guids[i].trim();
        }
        return rows(c, "select Pos.Number as BillNum, Materials." + name + " as Name, Materials." + other + " as LatinName, PosItems.Qty,"
                + " Users." + name + " as UserName, Users." + other + " as UserLatinName, concat(coalesce(Users." + name + ", ''), ':', Pos.Number) as Notes,"
                + " concat(coalesce(Users." + other + ", ''), ':', Pos.Number) as NotesLatin from PosItems inner join Pos on Pos.GUID = PosItems.ParentGUID"
                + " inner join Materials on Materials.GUID = PosItems.MaterialGUID left join Users on Users.GUID = Pos.UserGUID"
                + " where PosItems.Qty < 0 and Pos.ExportGUID in (" + marks + ")", (Object[]) guids);
    }

    /**
     * proPosPrint: a POS bill's print rows, with the columns of the app's own query on other
     * servers (BillPrinter, ready false) and printLine's: a row a line, or with accumulate a row a
     * material, unit, price, rates and tax (those that come to no quantity left out), by group
     * first with byGroups; names or Latin names; the labels of the order types, pay types and bill.
     */
    public static ResultSet posPrint(Connection c, String guid, int accumulate, String cash, String futures, String bank,
                                     String internal, String external, String hospitality, String delivery, String bill,
                                     String arg11, int latin, int arg13, String firstPayment, String discRate, String extraRate,
                                     int arg17, String creditCard, int restartNumberDay, int arg20, int maxDaily, int arg22,
                                     int arg23, String arg24, String arg25, String open, String hold, String close, String delete,
                                     String online, int arg31, String temporary, int arg33, String giftCard, String payPal,
                                     int byGroups) throws SQLException {
        String n = latin != 0 ? "LatinName" : "Name", l = latin != 0 ? "Name" : "LatinName";
        String order = accumulate != 0 ? (byGroups != 0 ? "Groups.Name, Materials.Type, Materials.Name" : "Materials.Type, Groups.Name, Materials.Name")
                : (byGroups != 0 ? "Groups.Name, PosItems.Number" : "PosItems.Number");
        String items = accumulate == 0 ? "PosItems" : "(select min(Number) as Number, ParentGUID, MaterialGUID, Unity, Price, VATCelsius, DiscCelsius, "
                + "ExtraCelsius, VatGUID, sum(Qty) as Qty, sum(BonusQty) as BonusQty, sum(VAT) as VAT, sum(Disc) as Disc, sum(Extra) as Extra, "
                + "sum(TotalFinal) as TotalFinal, '' as Notes from PosItems group by ParentGUID, MaterialGUID, Unity, Price, VATCelsius, "
                + "DiscCelsius, ExtraCelsius, VatGUID having sum(Qty) <> 0 or sum(BonusQty) <> 0) as PosItems";
        return rows(c, "select Pos.NumberDay, Pos.DeliveryDate, Pos.Date as DueDate, Pos.Persons, Pos.TypeBill, Pos.StateBill, Pos.AddressID, "
                        + "PosPatterns.TypeMerge, PosPatterns.Type as TypePatterns, '00000000-0000-0000-0000-000000000000' as EntryGUID, "
                        + "case Pos.AddressID when 1 then Customers.Address2 else Customers.Address end as CustomerAddress, "
                        + "case Pos.AddressID when 1 then Customers.Address else Customers.Address2 end as CustomerAddress2, "
                        + "case Pos.TypeBill when 1 then ? when 2 then ? when 3 then ? else ? end as TypeBillName, "
                        + "coalesce(Hosts." + n + ", '') as HostName, coalesce(Hosts." + l + ", '') as HostLatinName, coalesce(Hosts.Phone, '') as HostPhone, "
                        + "coalesce(Tables." + n + ", '') as TableName, coalesce(Tables." + l + ", '') as TableLatinName, "
                        + printLine("Pos", "PosItems", "PosPatterns", n, l, "?", order)
                        + " from Pos inner join " + items + " on PosItems.ParentGUID = Pos.GUID inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID "
                        + "inner join Materials on Materials.GUID = PosItems.MaterialGUID inner join Groups on Groups.GUID = Materials.GroupGUID "
                        + "inner join Customers on Customers.GUID = Pos.CustomerGUID left join Parts on Parts.GUID = Materials.PartGUID "
                        + "left join Tables on Tables.GUID = Pos.TableGUID left join Hosts on Hosts.GUID = Pos.HostGUID "
                        + "left join Users on Users.GUID = Pos.UserGUID left join Users as Editor on Editor.GUID = Pos.EditorGUID "
                        + "left join Currency on Currency.GUID = Pos.CurrencyGUID left join Taxes on Taxes.GUID = PosItems.VatGUID "
                        + "left join Addy as Addy1 on Addy1.GUID = Customers.AddyGUID left join Addy as Addy2 on Addy2.GUID = Customers.Addy2GUID "
                        + "where Pos.GUID = ? order by " + order,
                external, hospitality, delivery, internal, futures, bank, creditCard, giftCard, payPal, cash, bill, firstPayment, guid);
    }

    /**
     * proBillPrint: an invoice's print rows, with the columns of the app's own query on other
     * servers (BillPrinter2, ready false) and printLine's: a row a line in the bill's order; names
     * or Latin names; the labels of the pay types.
     */
    public static ResultSet billPrint(Connection c, String guid, String cash, String futures, String bank, String arg5, int latin,
                                      String firstPayment, String discRate, String extraRate, String creditCard, int arg11,
                                      String arg12, int arg13, int arg14, String giftCard, String payPal) throws SQLException {
        String n = latin != 0 ? "LatinName" : "Name", l = latin != 0 ? "Name" : "LatinName";
        return rows(c, "select BillsPatterns.IsInput, BillsPatterns.BillType, BillsPatterns.IsPrice, BillsPatterns.BillType as PatternBillType, "
                        + "Coalesce(PaymentTerms.Date, Bills.Date) as DueDate, Bills.EntryGUID as EntryGUID, DefTaxAccGUID, "
                        + "coalesce(Accounts.GUID, '00000000-0000-0000-0000-000000000000') as AccountGUID, coalesce(Accounts.Code, '') as AccountCode, "
                        + "coalesce(Accounts." + n + ", '') as AccountName, coalesce(Accounts." + l + ", '') as AccountLatinName, "
                        + "coalesce(Accounts.TaxNumber, '') as AccountTaxNumber, Stores." + n + " as StoreName, Stores." + l + " as StoreLatinName, "
                        + "Customers.Address as CustomerAddress, Customers.Address2 as CustomerAddress2, "
                        + printLine("Bills", "BillItems", "BillsPatterns", n, l, "BillsPatterns." + n, "BillItems.Number")
                        + " from Bills inner join BillItems on BillItems.ParentGUID = Bills.GUID inner join BillsPatterns on BillsPatterns.GUID = BillsPatternsGUID "
                        + "inner join Currency on Currency.GUID = Bills.CurrencyGUID inner join Materials on Materials.GUID = BillItems.MaterialGUID "
                        + "inner join Groups on Groups.GUID = Materials.GroupGUID inner join Stores on Stores.GUID = Bills.StoreGUID "
                        + "left join Customers on Customers.GUID = Bills.CustGUID left join Accounts on Accounts.GUID = Bills.CustAccGUID "
                        + "left join Users on Users.GUID = Bills.UserGUID left join Users as Editor on Editor.GUID = Bills.EditorGUID "
                        + "left join Taxes on Taxes.GUID = BillItems.VatGUID left join Parts on Parts.GUID = Materials.PartGUID "
                        + "left join Addy as Addy1 on Addy1.GUID = Customers.AddyGUID left join Addy as Addy2 on Addy2.GUID = Customers.Addy2GUID "
                        + "left join PaymentTerms on PaymentTerms.RefGUID = Bills.GUID where Bills.GUID = ? order by BillItems.Number",
                futures, bank, creditCard, giftCard, payPal, cash, firstPayment, guid);
    }

    /**
     * The columns that a POS bill's and an invoice's print rows share (bill, its items' and its
     * pattern's tables; n and l the name columns): those of the app's own queries, then those
     * that the app adds to them on other servers (InvoiceReport.fillBillColumns) and its forms
     * print. Its ?s: the pay types' labels (futures, bank, credit card, gift card, PayPal, cash),
     * the bill's name for a pattern named as the app's own sale screens when billName is ?, and
     * the first payment's label.
     */
    private static String printLine(String bill, String items, String pattern, String n, String l, String billName, String order) {
        String fact = unitFact(items, "Materials"), cur = " / " + bill + ".CurrencyVal", vat = "sum(abs(" + items + ".VAT)) over ()";
        return bill + ".GUID as GUID, " + bill + ".Number, " + bill + ".PayType as PayTypeID, " + bill + ".Date, " + bill + ".DateTime, "
                + bill + ".Notes as Notes, " + bill + ".NumberRegester, " + bill + ".ReferenceGUID, " + bill + ".CurrencyVal, "
                + pattern + ".Code as BillCode, " + pattern + "." + n + " as BillNameHold, " + pattern + "." + l + " as BillLatinNameHold, "
                + pattern + ".PrintInfo, case " + bill + ".PayType when 1 then ? when 2 then ? when 3 then ? when 4 then ? when 5 then ? else ? end as PayType, "
                + "coalesce(Customers.GUID, '00000000-0000-0000-0000-000000000000') as CustomerGUID, Customers." + n + " as CustomerName, "
                + "Customers." + l + " as CustomerLatinName, Customers.TaxNumber as CustomerTaxNumber, Customers.CommercialRegistry as CustomerCommercialRegistry, "
                + "Customers.Phone as CustomerPhone, Customers.Mobile as CustomerMobile, Customers.Barcode as CustomerBarcode, Customers.Email as CustomerEmail, "
                + "Customers.Notes as CustomerNotes, Customers.CustomizeField1 as CustomerCustomizeField1, Customers.CustomizeField2 as CustomerCustomizeField2, "
                + "Customers.CustomizeField3 as CustomerCustomizeField3, coalesce(Addy1.Name, '') as CustomerRegion, coalesce(Addy2.Name, '') as CustomerRegion2, "
                + "Groups.Code as GroupCode, Groups." + n + " as GroupName, Groups." + l + " as GroupLatinName, Materials.GUID as MaterialGUID, "
                + "Materials.Code as MaterialCode, Materials." + n + " as MaterialName, Materials." + l + " as MaterialLatinName, Materials.Weigh as MaterialWeigh, "
                + "Materials.Size as MaterialSize, Materials.Form as MaterialForm, Materials.Unity as BasisUnity, Materials.Notes as MaterialNotes, "
                + "Users." + n + " as UserName, Users." + l + " as UserLatinName, Editor." + n + " as EditorName, Editor." + l + " as EditorLatinName, "
                + "coalesce(Taxes." + n + ", '') as TaxName, coalesce(Taxes.Price, 0) as TaxRate, "
                + "coalesce(Taxes.GUID, '00000000-0000-0000-0000-000000000000') as TaxGUID, coalesce(Currency.Code, '') as CurrencyCode, "
                + "coalesce(Currency." + n + ", '') as CurrencyName, coalesce(Currency." + l + ", '') as CurrencyLatinName, Parts.GUID as PartGUID, "
                + "Parts." + n + " as PartName, Parts." + l + " as PartLatinName, " + items + ".Qty / " + fact + " as QtyItems, "
                + items + ".BonusQty / " + fact + " as BonusQtyItems, " + items + ".VAT" + cur + " as VATValueItemsHold, "
                + items + ".VATCelsius as VATRateItemsHold, " + items + ".Disc" + cur + " as DiscValueItems, " + items + ".DiscCelsius as DiscRateItems, "
                + items + ".Extra" + cur + " as ExtraValueItems, " + items + ".ExtraCelsius as ExtraRateItems, " + items + ".Price" + cur + " as PriceItems, "
                + items + ".Qty * " + items + ".Price / " + fact + cur + " as TotalItems, " + items + ".Notes as NotesItems, " + items + ".Unity as UnityID, "
                + "case " + items + ".Unity when 1 then Materials.Unit2 when 2 then Materials.Unit3 when 3 then Materials.Unit4 when 4 then Materials.Unit5 "
                + "else Materials.Unity end as UnityName, " + fact + " as FactItems, case " + items + ".Unity when 1 then Materials.Barcode2 "
                + "when 2 then Materials.Barcode3 when 3 then Materials.Barcode4 when 4 then Materials.Barcode5 else Materials.Barcode end as MaterialBarcode, "
                + items + ".TotalFinal" + cur + " as TotalFinalItems, " + bill + ".PayCash" + cur + " as PayCash, " + bill + ".PayBank" + cur + " as PayBank, "
                + bill + ".Total" + cur + " as TotalBill, " + bill + ".TotalFinal" + cur + " as TotalFinal, " + bill + ".TotalNet" + cur + " as TotalNet, "
                + bill + ".Paid" + cur + " as Paid, " + bill + ".Disc" + cur + " as DiscValue, " + bill + ".DiscCelsius as DiscRate, "
                + bill + ".Extra" + cur + " as ExtraValue, " + bill + ".ExtraCelsius as ExtraRate, " + bill + ".Tax" + cur + " as TaxValueBill, "
                + bill + ".TaxCelsius as TaxRateBill, " + bill + ".QtyItems as QtyItemsBill, "
                + "(case " + bill + ".PayType when 0 then " + bill + ".TotalNet else 0 end + " + bill + ".PayCash)" + cur + " as Cash, "
                + "(case " + bill + ".PayType when 2 then " + bill + ".TotalNet else 0 end + " + bill + ".PayBank)" + cur + " as Bank, "
                + "case " + bill + ".PayType when 3 then " + bill + ".TotalNet else 0 end" + cur + " as CreditCard, "
                + "case " + bill + ".PayType when 4 then " + bill + ".TotalNet else 0 end" + cur + " as GiftCard, "
                + "case " + bill + ".PayType when 5 then " + bill + ".TotalNet else 0 end" + cur + " as PayPal, "
                + "(" + bill + ".PayCash + " + bill + ".PayBank)" + cur + " as Payment, "
                + "row_number() over (order by " + order + ") as NoItems, concat('F', " + pattern + ".Code, '-', " + bill + ".Number) as NumberFull, "
                + "case when trim(" + pattern + ".PrintInfo) <> '' then " + pattern + ".PrintInfo when " + pattern + "." + n + " in ('', 'Touch sales', "
                + "'Barcode sales', 'Quick sales', 'مبيعات لمس', 'مبيعات الباركود', 'مبيعات سريعة') then " + billName + " else " + pattern + "." + n
                + " end as BillName, case when trim(" + pattern + ".PrintInfo) <> '' then " + pattern + ".PrintInfo else " + pattern + "." + l
                + " end as BillLatinName, ? as FirstPaymentText, (" + bill + ".Total - case when " + bill + ".Tax = 0 then " + vat + " else 0 end)"
                + cur + " as TotalSmart, case when " + bill + ".Tax = 0 then " + vat + " else " + bill + ".Tax end" + cur + " as TaxSmart, "
                + "(" + bill + ".Disc + sum(" + items + ".Disc) over ())" + cur + " as DiscSmart, (" + bill + ".Extra + sum(" + items + ".Extra) over ())"
                + cur + " as ExtraSmart";
    }

    /** The factor of a line's unit (Unity 1 to 4: the material's second to fifth unit, else its first). */
    private static String unitFact(String items, String materials) {
        return "case " + items + ".Unity when 1 then " + materials + ".Unit2Fact when 2 then " + materials + ".Unit3Fact when 3 then "
                + materials + ".Unit4Fact when 4 then " + materials + ".Unit5Fact else 1 end";
    }

    /** The rows of sql with args for its ?s. */
    private static ResultSet rows(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement st = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++)
            st.setObject(i + 1, args[i]);
        st.closeOnCompletion();
        return st.executeQuery();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1433;
        MssqlStandIn server = new MssqlStandIn(args.length > 1 ? args[1] : "sa", args.length > 2 ? args[2] : "");
        for (int i = 3; i < args.length; i++)
            server.createDatabase(args[i]);
        System.out.println("MssqlStandIn listening on 127.0.0.1:" + server.start(port));
        Thread.currentThread().join();
    }

    private void acceptClients() {
        ServerSocket listening = serverSocket;
        while (!listening.isClosed()) {
            try {
                final Socket socket = listening.accept();
                // A connection that an accept still in progress took after stop is dropped.
                if (listening.isClosed()) {
                    socket.close();
                    return;
                }
                synchronized (clients) {
                    clients.add(socket);
                }
                Thread t = new Thread("MssqlStandIn-client") {
                    @Override
                    public void run() {
                        new Session(socket).run();
                        synchronized (clients) {
                            clients.remove(socket);
                        }
                    }
                };
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ------------------------------------------------------------------------------ a client

    /** A prepared statement of sp_prepare: the SQL with ? markers. */
    private static final class Prepared {
        final String sql;
        /** For each ? of sql, the number n of the @Pn it stands for. */
        final List<Integer> order = new ArrayList<Integer>();

        Prepared(String tsql) {
            this.sql = markers(translate(tsql), order);
        }

        /** The values in the order of the ?s. */
        List<Param> bind(List<Param> values) {
            List<Param> bound = new ArrayList<Param>();
            for (int n : order)
                bound.add(values.get(n));
            return bound;
        }
    }

    /** An RPC parameter as it came: its name, whether output, its TDS type and its value. */
    private static final class Param {
        String name;
        boolean output;
        int type;
        Object value;
    }

    private final class Session {
        private final Socket socket;
        private DataInputStream in;
        private OutputStream out;
        private Connection db;
        private String database = "master";
        private final Map<Integer, Prepared> prepared = new HashMap<>();
        private int nextHandle = 1;
        private int packetId = 1;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                while (true) {
                    int[] type = new int[1];
                    byte[] payload = readMessage(type);
                    if (payload == null)
                        break;
                    Buf reply = new Buf();
                    switch (type[0]) {
                        case PKT_PRELOGIN:
                            preLogin(reply);
                            break;
                        case PKT_LOGIN7:
                            if (!login(payload, reply)) {
                                send(reply);
                                return;
                            }
                            break;
                        case PKT_SQL_BATCH:
                            batch(new String(payload, StandardCharsets.UTF_16LE), reply);
                            break;
                        case PKT_RPC:
                            rpc(payload, reply);
                            break;
                        case PKT_ATTENTION:
                            done(reply, TOKEN_DONE, DONE_ATTN, 0);
                            break;
                        default:
                            error(reply, 0, 16, "Unsupported request " + type[0]);
                            done(reply, TOKEN_DONE, DONE_ERROR, 0);
                    }
                    send(reply);
                }
            } catch (IOException e) {
                // the client went
            } finally {
                try {
                    if (db != null) {
                        if (!db.getAutoCommit())
                            db.rollback();
                        db.close();
                    }
                    socket.close();
                } catch (Exception e) {
                    // closing anyway
                }
            }
        }

        // One request: its packets up to the one marked end of message.
        private byte[] readMessage(int[] type) throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            while (true) {
                byte[] header = new byte[8];
                try {
                    in.readFully(header);
                } catch (IOException e) {
                    return null;
                }
                type[0] = header[0] & 0xFF;
                int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
                byte[] body = new byte[length - 8];
                in.readFully(body);
                data.write(body);
                if ((header[1] & 0x01) != 0)
                    return data.toByteArray();
            }
        }

        private void send(Buf reply) throws IOException {
            byte[] data = reply.toByteArray();
            int pos = 0;
            do {
                int n = Math.min(PACKET_SIZE - 8, data.length - pos);
                boolean last = pos + n >= data.length;
                byte[] packet = new byte[n + 8];
                packet[0] = (byte) PKT_REPLY;
                packet[1] = (byte) (last ? 0x01 : 0x00);
                packet[2] = (byte) ((n + 8) >> 8);
                packet[3] = (byte) (n + 8);
                packet[4] = 0;
                // Bytes 4 and 5 give the same process id (0x0033) in every packet of every client,
                // whereas SQL Server puts each session's own process id there.
                packet[5] = 0x33;
                packet[6] = (byte) packetId++;
                packet[7] = 0;
                System.arraycopy(data, pos, packet, 8, n);
                out.write(packet);
                pos += n;
            } while (pos < data.length);
            out.flush();
        }

        private void preLogin(Buf reply) {
            // version at 11 (6 bytes), encryption at 17 (1 byte: not supported)
            reply.b(0x00).beShort(11).beShort(6);
            // The encryption option always answers that encryption is not supported, so the login
            // and all later traffic go in the clear. SQL Server can offer or require encryption
            // here.
            reply.b(0x01).beShort(17).beShort(1);
            reply.b(0xFF);
            reply.b(8).b(0).beShort(0x0155).beShort(0);
            reply.b(2);
        }

        private boolean login(byte[] p, Buf reply) {
            String userName = loginString(p, 40);
            String pass = loginPassword(p, 44);
            String dbName = loginString(p, 68);
            if (!userName.equals(user) || !pass.equals(password)) {
                error(reply, 18456, 14, "Login failed for user '" + userName + "'.");
                done(reply, TOKEN_DONE, DONE_ERROR, 0);
                return false;
            }
            if (dbName.equals(""))
                dbName = "master";
            if (!hasDatabase(dbName)) {
                error(reply, 4060, 11, "Cannot open database \"" + dbName + "\" requested by the login. The login failed.");
                done(reply, TOKEN_DONE, DONE_ERROR, 0);
                return false;
            }
            try {
                useDatabase(dbName);
            } catch (SQLException e) {
                error(reply, 4060, 11, "Cannot open database \"" + dbName + "\" requested by the login. " + e.getMessage());
                done(reply, TOKEN_DONE, DONE_ERROR, 0);
                return false;
            }
            envChange(reply, 1, dbName, "master");
            Buf c = new Buf().b(7).b(5).bytes(COLLATION).b(0);
            reply.b(TOKEN_ENVCHANGE).leShort(c.size()).bytes(c.toByteArray());
            envChange(reply, 4, Integer.toString(PACKET_SIZE), Integer.toString(PACKET_SIZE));
            String prog = "Microsoft SQL Server";
            reply.b(TOKEN_LOGINACK).leShort(1 + 4 + 1 + prog.length() * 2 + 4);
            // The acknowledgement always names TDS 7.1 and a fixed server version, whatever TDS
            // version the client's login asked for. SQL Server answers with the version it agrees
            // on and its own build.
            reply.b(1).b(0x71).b(0x00).b(0x00).b(0x01);
            reply.b(prog.length()).ucs2(prog);
            reply.b(8).b(0).b(0x07).b(0xD0);
            done(reply, TOKEN_DONE, 0, 0);
            return true;
        }

        private void useDatabase(String dbName) throws SQLException {
            Connection c = dbName.equalsIgnoreCase("master") ? null : connect(dbName);
            if (db != null)
                db.close();
            db = c;
            database = dbName;
        }

        private String loginString(byte[] p, int at) {
            int offset = u16(p, at);
            int length = u16(p, at + 2);
            return new String(p, offset, length * 2, StandardCharsets.UTF_16LE);
        }

        private String loginPassword(byte[] p, int at) {
            int offset = u16(p, at);
            int length = u16(p, at + 2) * 2;
            byte[] b = new byte[length];
            for (int i = 0; i < length; i++) {
                int x = (p[offset + i] & 0xFF) ^ 0xA5;
                b[i] = (byte) (((x & 0x0F) << 4) | (x >> 4));
            }
            return new String(b, StandardCharsets.UTF_16LE);
        }

        // ------------------------------------------------------------------ SQL batches

        private void batch(String sql, Buf reply) {
            String text = sql.trim();
            if (isControl(text)) {
                String[] lines = text.split("[\r\n]+");
                for (int i = 0; i < lines.length; i++)
                    control(lines[i].trim(), reply, i < lines.length - 1);
                return;
            }
            Matcher create = Pattern.compile("(?is)^create\\s+database\\s+\\[?(\\w+)\\]?.*").matcher(text);
            if (create.matches()) {
                try {
                    // A database that exists already is left as it is, and the batch ends without
                    // an error. SQL Server's CREATE DATABASE fails with error 1801 for a name that
                    // exists.
                    createDatabase(create.group(1));
                    done(reply, TOKEN_DONE, 0, 0);
                } catch (SQLException e) {
                    error(reply, 1801, 16, e.getMessage());
                    done(reply, TOKEN_DONE, DONE_ERROR, 0);
                }
                return;
            }
            Matcher use = Pattern.compile("(?is)^use\\s+\\[?(\\w+)\\]?;?").matcher(text);
            if (use.matches()) {
                try {
                    String old = database;
                    useDatabase(use.group(1));
                    envChange(reply, 1, use.group(1), old);
                    done(reply, TOKEN_DONE, 0, 0);
                } catch (SQLException e) {
                    error(reply, 911, 16, e.getMessage());
                    done(reply, TOKEN_DONE, DONE_ERROR, 0);
                }
                return;
            }
            execute(translate(text), null, reply, TOKEN_DONE);
        }

        private boolean isControl(String text) {
            for (String line : text.split("[\r\n]+")) {
                String l = line.trim().toUpperCase(Locale.ROOT);
                if (!(l.equals("") || l.startsWith("SELECT @@") || l.startsWith("SET ") || l.startsWith("IF @@TRANCOUNT")
                        || l.startsWith("BEGIN TRAN") || l.startsWith("COMMIT") || l.startsWith("ROLLBACK")))
                    return false;
            }
            return true;
        }

        // jTDS's own statements: the first select, the SET options and the transactions.
        private void control(String line, Buf reply, boolean more) {
            String l = line.toUpperCase(Locale.ROOT);
            int status = more ? DONE_MORE : 0;
            try {
                if (l.startsWith("SELECT @@MAX_PRECISION")) {
                    reply.b(TOKEN_COLMETADATA).leShort(1);
                    reply.leShort(0).leShort(0x0001).b(T_INTN).b(1).b(0);
                    reply.b(TOKEN_ROW).b(1).b(38);
                    done(reply, TOKEN_DONE, status | DONE_COUNT, 1);
                    return;
                }
                if (l.startsWith("SELECT @@TRANCOUNT")) {
                    reply.b(TOKEN_COLMETADATA).leShort(1);
                    reply.leShort(0).leShort(0x0001).b(T_INTN).b(4).b(0);
                    // The count is only 0 or 1, from H2's auto-commit state, so nested BEGIN TRANs
                    // are not counted as @@TRANCOUNT counts them in SQL Server.
                    reply.b(TOKEN_ROW).b(4).leInt(db != null && !db.getAutoCommit() ? 1 : 0);
                    done(reply, TOKEN_DONE, status | DONE_COUNT, 1);
                    return;
                }
                // Any other SELECT @@ line, such as @@IDENTITY or @@VERSION, gets only a DONE with
                // no row, where SQL Server returns the value. Other SET options (NOCOUNT,
                // DATEFORMAT, LOCK_TIMEOUT and the like) are acknowledged with no effect. After
                // BEGIN TRAN, a COMMIT or ROLLBACK leaves auto-commit off, so later statements
                // stay in a transaction until the next COMMIT. SQL Server instead goes back to
                // autocommit unless IMPLICIT_TRANSACTIONS is ON.
                if (db != null) {
                    if (l.equals("SET IMPLICIT_TRANSACTIONS ON") || l.startsWith("BEGIN TRAN"))
                        db.setAutoCommit(false);
                    else if (l.equals("SET IMPLICIT_TRANSACTIONS OFF"))
                        db.setAutoCommit(true);
                    else if (l.contains("COMMIT")) {
                        if (!db.getAutoCommit())
                            db.commit();
                    } else if (l.contains("ROLLBACK")) {
                        if (!db.getAutoCommit())
                            db.rollback();
                    }
                }
                done(reply, TOKEN_DONE, status, 0);
            } catch (SQLException e) {
                error(reply, 0, 16, e.getMessage());
                done(reply, TOKEN_DONE, status | DONE_ERROR, 0);
            }
        }

        // ------------------------------------------------------------------ RPC

        private void rpc(byte[] p, Buf reply) {
            Reader r = new Reader(p);
            try {
                while (r.pos < p.length) {
                    String proc;
                    int nameLength = r.u16();
                    if (nameLength == 0xFFFF) {
                        int id = r.u16();
                        proc = id == 10 ? "sp_executesql" : id == 11 ? "sp_prepare" : id == 12 ? "sp_execute"
                                : id == 13 ? "sp_prepexec" : id == 15 ? "sp_unprepare" : "sp_" + id;
                    } else {
                        proc = r.ucs2(nameLength);
                    }
                    r.u16(); // option flags
                    List<Param> params = new ArrayList<>();
                    while (r.pos < p.length && (p[r.pos] & 0xFF) != 0x80 && (p[r.pos] & 0xFF) != 0xFF)
                        params.add(readParam(r));
                    boolean more = r.pos < p.length;
                    if (more)
                        r.pos++;
                    call(proc, params, reply, more);
                }
            } catch (Exception e) {
                error(reply, 0, 16, "Bad RPC request: " + e);
                done(reply, TOKEN_DONEPROC, DONE_ERROR, 0);
            }
        }

        private void call(String proc, List<Param> params, Buf reply, boolean more) {
            int last = more ? DONE_MORE : 0;
            String name = proc.toLowerCase(Locale.ROOT);
            if (name.equals("sp_prepare") || name.equals("sp_prepexec")) {
                // @handle output, @params, @stmt, @options; sp_prepexec then the values
                int handle = nextHandle++;
                prepared.put(handle, new Prepared(str(params.get(2).value)));
                if (name.equals("sp_prepexec")) {
                    if (!execute(prepared.get(handle).sql, prepared.get(handle).bind(params.subList(3, params.size())), reply, TOKEN_DONEINPROC))
                        return;
                }
                reply.b(TOKEN_RETURNSTATUS).leInt(0);
                returnValue(reply, params.get(0).name, handle);
                done(reply, TOKEN_DONEPROC, last, 0);
            } else if (name.equals("sp_execute")) {
                Prepared prep = prepared.get(((Number) params.get(0).value).intValue());
                if (prep == null) {
                    error(reply, 8179, 16, "Could not find prepared statement with handle " + params.get(0).value + ".");
                    done(reply, TOKEN_DONEPROC, last | DONE_ERROR, 0);
                    return;
                }
                if (execute(prep.sql, prep.bind(params.subList(1, params.size())), reply, TOKEN_DONEINPROC)) {
                    reply.b(TOKEN_RETURNSTATUS).leInt(0);
                    done(reply, TOKEN_DONEPROC, last, 0);
                }
            } else if (name.equals("sp_executesql")) {
                Prepared prep = new Prepared(str(params.get(0).value));
                if (execute(prep.sql, prep.bind(params.size() > 2 ? params.subList(2, params.size()) : new ArrayList<Param>()), reply, TOKEN_DONEINPROC)) {
                    reply.b(TOKEN_RETURNSTATUS).leInt(0);
                    done(reply, TOKEN_DONEPROC, last, 0);
                }
            } else if (name.equals("sp_unprepare")) {
                prepared.remove(((Number) params.get(0).value).intValue());
                reply.b(TOKEN_RETURNSTATUS).leInt(0);
                done(reply, TOKEN_DONEPROC, last, 0);
            } else {
                // a procedure called by name: CALL proc(?, ...)
                StringBuilder sql = new StringBuilder("CALL ").append(proc).append('(');
                for (int i = 0; i < params.size(); i++)
                    sql.append(i == 0 ? "?" : ", ?");
                sql.append(')');
                if (execute(sql.toString(), params, reply, TOKEN_DONEINPROC)) {
                    // The return status is always 0, and no RETURNVALUE token is sent for OUTPUT
                    // parameters. SQL Server sends the procedure's RETURN value and each output
                    // parameter's value, so a caller reading an output parameter gets nothing from
                    // this server.
                    reply.b(TOKEN_RETURNSTATUS).leInt(0);
                    done(reply, TOKEN_DONEPROC, last, 0);
                }
            }
        }

        // Runs sql (with ? for the params) on this client's database; the answer ends with a
        // done token of the given kind. False when it failed (the error is in the answer).
        private boolean execute(String sql, List<Param> params, Buf reply, int doneToken) {
            // Master has no H2 database, so every statement run on it fails, including a SELECT
            // without tables. SQL Server would run such statements on master.
            if (db == null) {
                error(reply, 208, 16, "No user tables in master; use a database of your own.");
                done(reply, doneToken == TOKEN_DONE ? TOKEN_DONE : TOKEN_DONEPROC, DONE_ERROR, 0);
                return false;
            }
            try {
                boolean isResult;
                Statement st;
                if (params == null || params.isEmpty() && sql.indexOf('?') < 0) {
                    st = db.createStatement();
                    isResult = st.execute(sql);
                } else {
                    PreparedStatement ps = db.prepareStatement(sql);
                    ParameterMetaData types = ps.getParameterMetaData();
                    // SQL Server reads '' as 0 for an int column; H2 refuses it
                    for (int i = 0; i < params.size(); i++)
                        ps.setObject(i + 1, "".equals(params.get(i).value) && types.getParameterType(i + 1) == Types.INTEGER ? 0 : params.get(i).value);
                    st = ps;
                    isResult = ps.execute();
                }
                try {
                    ResultSet rs = isResult ? st.getResultSet() : null;
                    // A procedure (CALL) that returns a plain value gives its return status, no
                    // result set, as in SQL Server; one that returns rows gives them.
                    if (rs != null && sql.trim().regionMatches(true, 0, "CALL ", 0, 5) && rs.getMetaData().getColumnCount() == 1
                            && (rs.getMetaData().getColumnLabel(1).isEmpty() || rs.getMetaData().getColumnLabel(1).contains("("))) {
                        rs.close();
                        isResult = false;
                    }
                    if (isResult) {
                        int rows = writeResult(rs, reply);
                        done(reply, doneToken, DONE_COUNT | (doneToken == TOKEN_DONE ? 0 : DONE_MORE), rows);
                    } else {
                        int count = rs != null ? -1 : st.getUpdateCount();
                        done(reply, doneToken, (count >= 0 ? DONE_COUNT : 0) | (doneToken == TOKEN_DONE ? 0 : DONE_MORE), Math.max(count, 0));
                    }
                } finally {
                    st.close();
                }
                return true;
            } catch (SQLException e) {
                // The error number is 50000 plus H2's code modulo 10000 (50000 when H2 gives 0),
                // always with severity 16. A client that tests SQL Server's own numbers, such as
                // 2627 for a duplicate key or 1205 for a deadlock, sees other values.
                error(reply, e.getErrorCode() == 0 ? 50000 : 50000 + e.getErrorCode() % 10000, 16, e.getMessage());
                done(reply, doneToken == TOKEN_DONE ? TOKEN_DONE : TOKEN_DONEPROC, DONE_ERROR, 0);
                return false;
            }
        }

        // COLMETADATA and the rows; returns the row count.
        private int writeResult(ResultSet rs, Buf reply) throws SQLException {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            int[] kinds = new int[n];
            reply.b(TOKEN_COLMETADATA).leShort(n);
            for (int i = 0; i < n; i++) {
                kinds[i] = tdsType(md, i + 1);
                reply.leShort(0).leShort(0x0001).b(kinds[i]);
                switch (kinds[i]) {
                    case T_INTN:
                        reply.b(md.getColumnType(i + 1) == Types.BIGINT ? 8 : 4);
                        break;
                    case T_BITN:
                        reply.b(1);
                        break;
                    case T_FLTN:
                    case T_DATETIMN:
                        reply.b(8);
                        break;
                    case T_GUID:
                        reply.b(16);
                        break;
                    case T_NVARCHAR:
                        reply.leShort(8000).bytes(COLLATION);
                        break;
                    case T_NTEXT:
                        reply.leInt(0x7FFFFFFE).bytes(COLLATION).leShort(0);
                        break;
                    case T_IMAGE:
                        reply.leInt(0x7FFFFFFF).leShort(0);
                        break;
                }
                String label = md.getColumnLabel(i + 1);
                reply.b(label.length()).ucs2(label);
            }
            int rows = 0;
            while (rs.next()) {
                rows++;
                reply.b(TOKEN_ROW);
                for (int i = 0; i < n; i++)
                    writeValue(reply, kinds[i], md.getColumnType(i + 1), rs, i + 1);
            }
            return rows;
        }

        private int tdsType(ResultSetMetaData md, int col) throws SQLException {
            String name = md.getColumnTypeName(col).toUpperCase(Locale.ROOT);
            switch (md.getColumnType(col)) {
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                case Types.BIGINT:
                    return T_INTN;
                case Types.BOOLEAN:
                case Types.BIT:
                    return T_BITN;
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                // Decimal and numeric columns go out as 8-byte floats. The client reads them as
                // doubles, which can lose digits beyond about 15 significant ones, where SQL
                // Server sends them as decimal with their precision and scale.
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return T_FLTN;
                case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                case Types.DATE:
                    return T_DATETIMN;
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                    return name.equals("UUID") ? T_GUID : T_IMAGE;
                default:
                    if (name.equals("UUID"))
                        return T_GUID;
                    int precision = md.getPrecision(col);
                    return precision > 0 && precision <= 4000 ? T_NVARCHAR : T_NTEXT;
            }
        }

        private void writeValue(Buf reply, int kind, int sqlType, ResultSet rs, int col) throws SQLException {
            switch (kind) {
                case T_INTN: {
                    long v = rs.getLong(col);
                    if (rs.wasNull())
                        reply.b(0);
                    else if (sqlType == Types.BIGINT)
                        reply.b(8).leLong(v);
                    else
                        reply.b(4).leInt((int) v);
                    break;
                }
                case T_BITN: {
                    boolean v = rs.getBoolean(col);
                    if (rs.wasNull())
                        reply.b(0);
                    else
                        reply.b(1).b(v ? 1 : 0);
                    break;
                }
                case T_FLTN: {
                    double v = rs.getDouble(col);
                    if (rs.wasNull())
                        reply.b(0);
                    else
                        reply.b(8).leLong(Double.doubleToLongBits(v));
                    break;
                }
                case T_DATETIMN: {
                    Timestamp t = rs.getTimestamp(col);
                    if (t == null) {
                        reply.b(0);
                    } else {
                        LocalDateTime d = t.toLocalDateTime();
                        int days = (int) ChronoUnit.DAYS.between(BASE_DATE, d.toLocalDate());
                        long nanos = d.toLocalTime().toNanoOfDay();
                        int ticks = (int) Math.round(nanos / (1_000_000_000.0 / 300));
                        reply.b(8).leInt(days).leInt(ticks);
                    }
                    break;
                }
                case T_GUID: {
                    Object v = rs.getObject(col);
                    if (v == null) {
                        reply.b(0);
                    } else {
                        UUID u = v instanceof UUID ? (UUID) v : UUID.fromString(v.toString());
                        reply.b(16).bytes(guidBytes(u));
                    }
                    break;
                }
                case T_NVARCHAR: {
                    String v = rs.getString(col);
                    if (v == null)
                        reply.leShort(0xFFFF);
                    else {
                        if (v.length() > 4000)
                            v = v.substring(0, 4000);
                        reply.leShort(v.length() * 2).ucs2(v);
                    }
                    break;
                }
                case T_NTEXT: {
                    String v = rs.getString(col);
                    if (v == null)
                        reply.b(0);
                    else
                        reply.b(16).bytes(new byte[16]).bytes(new byte[8]).leInt(v.length() * 2).ucs2(v);
                    break;
                }
                case T_IMAGE: {
                    byte[] v = rs.getBytes(col);
                    if (v == null)
                        reply.b(0);
                    else
                        reply.b(16).bytes(new byte[16]).bytes(new byte[8]).leInt(v.length).bytes(v);
                    break;
                }
            }
        }

        private void returnValue(Buf reply, String name, int value) {
            if (name == null)
                name = "";
            reply.b(TOKEN_RETURNVALUE).leShort(0).b(name.length()).ucs2(name).b(1).leShort(0).leShort(0);
            reply.b(T_INTN).b(4).b(4).leInt(value);
        }

        private Param readParam(Reader r) throws IOException {
            Param p = new Param();
            int nameLength = r.u8();
            p.name = r.ucs2(nameLength);
            p.output = (r.u8() & 0x01) != 0;
            p.type = r.u8();
            switch (p.type) {
                case T_INTN: {
                    r.u8();
                    int len = r.u8();
                    p.value = len == 0 ? null : len == 1 ? (Object) r.u8() : len == 2 ? (Object) (int) (short) r.u16()
                            : len == 4 ? (Object) r.i32() : (Object) r.i64();
                    break;
                }
                case T_BITN: {
                    r.u8();
                    int len = r.u8();
                    p.value = len == 0 ? null : r.u8() != 0;
                    break;
                }
                case T_FLTN: {
                    r.u8();
                    int len = r.u8();
                    p.value = len == 0 ? null : len == 4 ? (Object) (double) Float.intBitsToFloat(r.i32()) : (Object) Double.longBitsToDouble(r.i64());
                    break;
                }
                case T_DATETIMN: {
                    r.u8();
                    int len = r.u8();
                    if (len == 0) {
                        p.value = null;
                    } else if (len == 4) {
                        int days = r.u16();
                        int minutes = r.u16();
                        p.value = Timestamp.valueOf(BASE_DATE.atStartOfDay().plusDays(days).plusMinutes(minutes));
                    } else {
                        int days = r.i32();
                        int ticks = r.i32();
                        p.value = Timestamp.valueOf(BASE_DATE.atStartOfDay().plusDays(days).plusNanos(Math.round(ticks * (1_000_000_000.0 / 300))));
                    }
                    break;
                }
                case T_GUID: {
                    r.u8();
                    int len = r.u8();
                    p.value = len == 0 ? null : guidFromBytes(r.bytes(16)).toString().toUpperCase(Locale.ROOT);
                    break;
                }
                case T_DECIMAL:
                case T_NUMERIC: {
                    r.u8();
                    r.u8();
                    int scale = r.u8();
                    int len = r.u8();
                    if (len == 0) {
                        p.value = null;
                    } else {
                        boolean positive = r.u8() == 1;
                        byte[] le = r.bytes(len - 1);
                        byte[] be = new byte[le.length + 1];
                        for (int i = 0; i < le.length; i++)
                            be[be.length - 1 - i] = le[i];
                        BigDecimal v = new BigDecimal(new BigInteger(be), scale);
                        p.value = positive ? v : v.negate();
                    }
                    break;
                }
                case T_NVARCHAR:
                case T_NCHAR: {
                    r.u16();
                    r.bytes(5);
                    int len = r.u16();
                    p.value = len == 0xFFFF ? null : new String(r.bytes(len), StandardCharsets.UTF_16LE);
                    break;
                }
                case T_BIGVARCHAR:
                case T_BIGCHAR: {
                    r.u16();
                    r.bytes(5);
                    int len = r.u16();
                    p.value = len == 0xFFFF ? null : new String(r.bytes(len), CP1252);
                    break;
                }
                case T_BIGVARBINARY:
                case T_BIGBINARY: {
                    r.u16();
                    int len = r.u16();
                    p.value = len == 0xFFFF ? null : r.bytes(len);
                    break;
                }
                case T_NTEXT:
                case T_TEXT: {
                    r.i32();
                    r.bytes(5);
                    int len = r.i32();
                    p.value = new String(r.bytes(len), p.type == T_NTEXT ? StandardCharsets.UTF_16LE : CP1252);
                    break;
                }
                case T_IMAGE: {
                    r.i32();
                    int len = r.i32();
                    p.value = r.bytes(len);
                    break;
                }
                default:
                    throw new IOException("parameter type 0x" + Integer.toHexString(p.type) + " is not supported");
            }
            return p;
        }

        private void envChange(Buf reply, int type, String newValue, String oldValue) {
            Buf c = new Buf().b(type).b(newValue.length()).ucs2(newValue).b(oldValue.length()).ucs2(oldValue);
            reply.b(TOKEN_ENVCHANGE).leShort(c.size()).bytes(c.toByteArray());
        }

        private void error(Buf reply, int number, int severity, String message) {
            if (message == null)
                message = "error";
            if (message.length() > 2000)
                message = message.substring(0, 2000);
            String server = "MssqlStandIn";
            Buf e = new Buf().leInt(number).b(1).b(severity).leShort(message.length()).ucs2(message)
                    .b(server.length()).ucs2(server).b(0).leShort(1);
            reply.b(TOKEN_ERROR).leShort(e.size()).bytes(e.toByteArray());
        }

        private void done(Buf reply, int token, int status, long count) {
            reply.b(token).leShort(status).leShort(0).leInt((int) count);
        }
    }

    // ------------------------------------------------------------------------------ SQL

    private static final Pattern EXEC = Pattern.compile("(?is)^\\s*exec(?:ute)?\\s+(?:dbo\\.)?(\\w+)\\s*(.*?);?\\s*$");
    private static final Pattern COLUMNS = Pattern.compile("(?i)information_schema\\.columns");
    private static final Pattern TABLES = Pattern.compile("(?i)information_schema\\.tables");

    private static final Pattern SET = Pattern.compile("(?is)^\\s*SET\\s+@(\\w+)\\s*=\\s*(.*?)\\s*$");
    private static final Pattern ARG = Pattern.compile("(?is)^\\s*@\\w+\\s*=\\s*(.*?)\\s*$");

    /**
     * A batch of DECLAREs, SETs of those variables and one "EXEC proc @Name = value, ...", as the
     * CALL with each variable's value in its place; OUTPUT arguments are left out.
     */
    static String batch(String sql) {
        Map<String, String> values = new HashMap<String, String>();
        Matcher exec = null;
        for (String part : sql.split(";")) {
            Matcher set = SET.matcher(part);
            Matcher execPart = EXEC.matcher(part);
            if (set.matches())
                values.put(set.group(1).toLowerCase(Locale.ROOT), set.group(2));
            else if (execPart.matches())
                exec = execPart;
            else if (!part.trim().isEmpty() && !part.trim().regionMatches(true, 0, "DECLARE", 0, 7))
                return sql;
        }
        if (exec == null)
            return sql;
        StringBuilder call = new StringBuilder("CALL ").append(exec.group(1)).append('(');
        String separator = "";
        for (String arg : exec.group(2).split(",")) {
            Matcher named = ARG.matcher(arg);
            String value = named.matches() ? named.group(1) : arg.trim();
            if (value.toUpperCase(Locale.ROOT).endsWith(" OUTPUT"))
                continue;
            String variable = values.get(value.startsWith("@") ? value.substring(1).toLowerCase(Locale.ROOT) : "");
            call.append(separator).append(variable != null ? variable : value);
            separator = ", ";
        }
        return call.append(')').toString();
    }

    /** T-SQL that H2 does not take, in the forms it does. */
    static String translate(String sql) {
        if (sql.trim().regionMatches(true, 0, "DECLARE", 0, 7))
            sql = batch(sql);
        String s = sql.replaceAll("(?i)\\bROWGUIDCOL\\b", " ")
                .replaceAll("(?i)\\bdbo\\.", "")
                .replaceAll("(?i)\\bCOLLATE\\s+\\w+", " ")
                .replaceAll("(?i)varbinary\\s*\\(\\s*max\\s*\\)", "varbinary")
                .replaceAll("(?i)nvarchar\\s*\\(\\s*max\\s*\\)", "nvarchar")
                .replaceAll("(?i)\\bimage\\s+(NULL|NOT)", "varbinary $1");
        Matcher exec = EXEC.matcher(s);
        if (exec.matches())
            s = "CALL " + exec.group(1) + "(" + exec.group(2) + ")";
        // the database's own tables, not H2's INFORMATION_SCHEMA ones (USERS is one of them)
        if (TABLES.matcher(s).find())
            s = TABLES.matcher(s).replaceAll("(SELECT TABLE_NAME, TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC')");
        if (COLUMNS.matcher(s).find())
            s = COLUMNS.matcher(s).replaceAll("(SELECT TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION, IS_NULLABLE, "
                    + "CASE DATA_TYPE WHEN 'INTEGER' THEN 'int' WHEN 'BIGINT' THEN 'bigint' WHEN 'SMALLINT' THEN 'smallint' "
                    + "WHEN 'TINYINT' THEN 'tinyint' WHEN 'BOOLEAN' THEN 'bit' WHEN 'DOUBLE PRECISION' THEN 'float' "
                    + "WHEN 'REAL' THEN 'real' WHEN 'TIMESTAMP' THEN 'datetime' WHEN 'DATE' THEN 'date' "
                    + "WHEN 'UUID' THEN 'uniqueidentifier' WHEN 'BINARY VARYING' THEN 'varbinary' WHEN 'NUMERIC' THEN 'decimal' "
                    + "WHEN 'DECIMAL' THEN 'decimal' ELSE 'nvarchar' END AS DATA_TYPE "
                    + "FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC')");
        return s;
    }

    /** jTDS's @P0, @P1 ... markers as JDBC's ?, outside string literals; order gets each one's n. */
    static String markers(String sql, List<Integer> order) {
        StringBuilder s = new StringBuilder(sql.length());
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'')
                quoted = !quoted;
            if (!quoted && c == '@' && i + 2 < sql.length() && sql.charAt(i + 1) == 'P' && Character.isDigit(sql.charAt(i + 2))) {
                int j = i + 2;
                while (j < sql.length() && Character.isDigit(sql.charAt(j)))
                    j++;
                order.add(Integer.parseInt(sql.substring(i + 2, j)));
                s.append('?');
                i = j - 1;
                continue;
            }
            s.append(c);
        }
        return s.toString();
    }

    // ------------------------------------------------------------------------------ bytes

    private static String str(Object v) {
        return v == null ? "" : v.toString();
    }

    private static int u16(byte[] p, int at) {
        return (p[at] & 0xFF) | ((p[at + 1] & 0xFF) << 8);
    }

    // The first three groups of a GUID's 16 bytes reversed each: one way, then back.
    private static byte[] swapGroups(byte[] b) {
        byte[] s = b.clone();
        s[0] = b[3];
        s[1] = b[2];
        s[2] = b[1];
        s[3] = b[0];
        s[4] = b[5];
        s[5] = b[4];
        s[6] = b[7];
        s[7] = b[6];
        return s;
    }

    // SQL Server's byte order of a GUID: the first three groups little-endian.
    private static byte[] guidBytes(UUID u) {
        byte[] be = new byte[16];
        long hi = u.getMostSignificantBits();
        long lo = u.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            be[i] = (byte) (hi >>> (56 - 8 * i));
            be[8 + i] = (byte) (lo >>> (56 - 8 * i));
        }
        return swapGroups(be);
    }

    private static UUID guidFromBytes(byte[] b) {
        byte[] be = swapGroups(b);
        long hi = 0;
        long lo = 0;
        for (int i = 0; i < 8; i++) {
            hi = (hi << 8) | (be[i] & 0xFF);
            lo = (lo << 8) | (be[8 + i] & 0xFF);
        }
        return new UUID(hi, lo);
    }

    /** Little-endian writer of a reply. */
    private static final class Buf extends ByteArrayOutputStream {
        Buf b(int v) {
            write(v & 0xFF);
            return this;
        }

        Buf beShort(int v) {
            return b(v >> 8).b(v);
        }

        Buf leShort(int v) {
            return b(v).b(v >> 8);
        }

        Buf leInt(int v) {
            return b(v).b(v >> 8).b(v >> 16).b(v >> 24);
        }

        Buf leLong(long v) {
            return leInt((int) v).leInt((int) (v >>> 32));
        }

        Buf bytes(byte[] v) {
            write(v, 0, v.length);
            return this;
        }

        Buf ucs2(String v) {
            return bytes(v.getBytes(StandardCharsets.UTF_16LE));
        }
    }

    /** Little-endian reader of a request. */
    private static final class Reader {
        final byte[] p;
        int pos;

        Reader(byte[] p) {
            this.p = p;
        }

        int u8() {
            return p[pos++] & 0xFF;
        }

        int u16() {
            int v = u16(p, pos);
            pos += 2;
            return v;
        }

        int i32() {
            return u16() | (u16() << 16);
        }

        long i64() {
            return (i32() & 0xFFFFFFFFL) | ((long) i32() << 32);
        }

        byte[] bytes(int n) {
            byte[] b = new byte[n];
            System.arraycopy(p, pos, b, 0, n);
            pos += n;
            return b;
        }

        String ucs2(int chars) {
            return new String(bytes(chars * 2), StandardCharsets.UTF_16LE);
        }

        private static int u16(byte[] p, int at) {
            return MssqlStandIn.u16(p, at);
        }
    }

}
