package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the web endpoint that ArbSQLUrl (connection type Web) posts SQL to:
 * http://host:port/[file].php with username_admin, password_admin (Base64), database_admin and
 * either check_connect=ok_info (answered "true;version;ip;date time;") or main_sql, the Base64 of
 * a frame "#$%^&@*!" + command + ";" + data + "#^&$#@*!". Commands: select (answered with the text
 * ArbCursor reads: "col,col,;value,value,;", values escaped as ArbSQLGlobal.currectString does),
 * sxec_sql, sxec_his_sql, statement_execute and statement_execute_insert (the SQL, ';', then
 * ArbStatement's bindings "index,type,value,;"; answered "o@k"), image (the Base64 of
 * Images.Data) and anything else "err@r". Each answer is framed the same way.
 *
 * It listens on loopback only and runs the SQL on a database of its own: H2 in its MySQL mode,
 * one in-memory database per database_admin name, "show columns from" answered with MySQL's
 * type names. It is no licence or activation server: it answers only this SQL protocol.
 *
 * Usage: new WebSqlStandIn(user, password).start(0) returns the port; the app's connection then
 * names server "127.0.0.1:port". From a shell: java standin.WebSqlStandIn [port] [user] [password].
 */
public final class WebSqlStandIn {
    private static final String START = "#$%^&@*!";
    private static final String END = "#^&$#@*!";
    private static final String OK = "o@k";
    private static final String ERROR = "err@r";
    private static final Pattern BINDS = Pattern.compile("(\\d+,\\d+,[^;]*,;)*");
    private static final Pattern SHOW_COLUMNS = Pattern.compile("(?is)^\\s*show\\s+columns\\s+from\\s+`?(\\w+)`?\\s*;?\\s*$");

    private final String user;
    private final String password;
    private final String prefix = "web" + UUID.randomUUID().toString().replace("-", "");
    private final Map<String, Connection> databases = new HashMap<>();
    private HttpServer server;

    public WebSqlStandIn(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** Listens on 127.0.0.1:port (0: any free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null)
            server.stop(0);
        synchronized (databases) {
            for (Connection c : databases.values()) {
                try {
                    c.close();
                } catch (SQLException e) {
                    // closing anyway
                }
            }
            databases.clear();
        }
    }

    /** The connection this endpoint runs database name's SQL on (made when first named). */
    public Connection database(String name) throws SQLException {
        synchronized (databases) {
            String key = name.toLowerCase(Locale.ROOT);
            Connection c = databases.get(key);
            if (c == null) {
                try {
                    Driver driver = (Driver) Class.forName("org.h2.Driver").getDeclaredConstructor().newInstance();
                    c = driver.connect("jdbc:h2:mem:" + prefix + "_" + key
                            + ";MODE=MySQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE,KEY;DB_CLOSE_DELAY=-1", new Properties());
                } catch (SQLException e) {
                    throw e;
                } catch (Exception e) {
                    throw new SQLException("H2 is not on the class path", e);
                }
                databases.put(key, c);
            }
            return c;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        WebSqlStandIn server = new WebSqlStandIn(args.length > 1 ? args[1] : "admin", args.length > 2 ? args[2] : "");
        System.out.println("WebSqlStandIn listening on 127.0.0.1:" + server.start(port));
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<String, String> form = form(read(exchange.getRequestBody()));
            String pass = decode64(form.getOrDefault("password_admin", ""));
            if (!user.equals(form.get("username_admin")) || !password.equals(pass)) {
                answer = "access denied";
            } else if ("ok_info".equals(form.get("check_connect"))) {
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
                answer = START + "true;1;127.0.0.1;" + now + ";" + END;
            } else if (form.containsKey("check_connect")) {
                answer = START + OK + END;
            } else {
                String frame = decode64(form.getOrDefault("main_sql", ""));
                int s = frame.indexOf(START);
                int e = frame.indexOf(END);
                String body = s >= 0 && e > s ? frame.substring(s + START.length(), e) : "";
                answer = START + execute(form.getOrDefault("database_admin", "data"), body) + END;
            }
        } catch (Exception e) {
            answer = START + ERROR + END;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // body is "command;data"
    private String execute(String databaseName, String body) {
        int split = body.indexOf(';');
        String command = (split < 0 ? body : body.substring(0, split)).trim();
        String data = split < 0 ? "" : body.substring(split + 1);
        try {
            Connection db = database(databaseName);
            synchronized (db) {
                if (command.equals("select")) {
                    return select(db, data);
                } else if (command.equals("sxec_sql") || command.equals("sxec_his_sql")) {
                    try (Statement st = db.createStatement()) {
                        st.execute(translate(data));
                    }
                    return OK;
                } else if (command.equals("statement_execute") || command.equals("statement_execute_insert")) {
                    statement(db, data);
                    return OK;
                } else if (command.equals("image")) {
                    try (PreparedStatement st = db.prepareStatement("select Data from Images where GUID = ?")) {
                        st.setString(1, data.trim());
                        ResultSet rs = st.executeQuery();
                        byte[] image = rs.next() ? rs.getBytes(1) : null;
                        return image == null ? ERROR : Base64.getEncoder().encodeToString(image);
                    }
                }
                return ERROR;
            }
        } catch (Exception e) {
            return ERROR;
        }
    }

    private String select(Connection db, String sql) throws SQLException {
        Matcher show = SHOW_COLUMNS.matcher(sql);
        if (show.matches())
            return showColumns(db, show.group(1));
        try (Statement st = db.createStatement()) {
            ResultSet rs = st.executeQuery(translate(sql));
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            StringBuilder text = new StringBuilder();
            for (int i = 1; i <= n; i++)
                text.append(md.getColumnLabel(i)).append(',');
            text.append(';');
            while (rs.next()) {
                for (int i = 1; i <= n; i++)
                    text.append(escape(value(rs, md, i))).append(',');
                text.append(';');
            }
            return text.toString();
        }
    }

    // MySQL's answer: Field, Type, Null, Key, Default, Extra
    private String showColumns(Connection db, String table) throws SQLException {
        String sql = "select COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, IS_NULLABLE, COLUMN_DEFAULT from INFORMATION_SCHEMA.COLUMNS"
                + " where TABLE_SCHEMA = 'PUBLIC' and TABLE_NAME = ? order by ORDINAL_POSITION";
        try (PreparedStatement st = db.prepareStatement(sql)) {
            st.setString(1, table);
            ResultSet rs = st.executeQuery();
            StringBuilder text = new StringBuilder("Field,Type,Null,Key,Default,Extra,;");
            while (rs.next()) {
                String type = rs.getString(2).toUpperCase(Locale.ROOT);
                String my;
                if (type.equals("INTEGER"))
                    my = "int(11)";
                else if (type.equals("BIGINT"))
                    my = "bigint(20)";
                else if (type.equals("BOOLEAN"))
                    my = "bit(1)";
                else if (type.equals("DOUBLE PRECISION") || type.equals("REAL"))
                    my = "float";
                else if (type.equals("TIMESTAMP"))
                    my = "datetime";
                else if (type.startsWith("CHARACTER"))
                    my = "varchar(" + rs.getLong(3) + ")";
                else if (type.contains("BINARY") || type.equals("BLOB"))
                    my = "blob";
                else
                    my = type.toLowerCase(Locale.ROOT);
                text.append(escape(rs.getString(1))).append(',').append(escape(my)).append(',')
                        .append("YES".equals(rs.getString(4)) ? "YES" : "NO").append(",,")
                        .append(escape(rs.getString(5))).append(",,;");
            }
            return text.toString();
        }
    }

    private static String value(ResultSet rs, ResultSetMetaData md, int col) throws SQLException {
        Object v = rs.getObject(col);
        if (v == null)
            return "";
        if (v instanceof Boolean)
            return ((Boolean) v) ? "1" : "0";
        if (v instanceof java.sql.Timestamp || v instanceof java.time.LocalDateTime) {
            String s = rs.getTimestamp(col).toString();
            return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
        }
        if (v instanceof byte[])
            return Base64.getEncoder().encodeToString((byte[]) v);
        return v.toString();
    }

    // The SQL, ';', then the bindings (types: 0 string, escaped; 1 long; 2 double).
    private static void statement(Connection db, String data) throws SQLException {
        int split = data.indexOf(';');
        while (split >= 0 && !BINDS.matcher(data.substring(split + 1)).matches())
            split = data.indexOf(';', split + 1);
        String sql = split < 0 ? data : data.substring(0, split);
        String binds = split < 0 ? "" : data.substring(split + 1);
        try (PreparedStatement st = db.prepareStatement(translate(sql))) {
            for (String bind : binds.split(";")) {
                if (bind.equals(""))
                    continue;
                String[] field = bind.split(",", -1);
                int index = Integer.parseInt(field[0]);
                if (field[1].equals("1"))
                    st.setLong(index, Long.parseLong(field[2]));
                else if (field[1].equals("2"))
                    st.setDouble(index, Double.parseDouble(field[2]));
                else
                    st.setString(index, restore(field[2]));
            }
            st.execute();
        }
    }

    // What MySQL takes and H2 in MySQL mode does not.
    private static String translate(String sql) {
        return sql.replaceAll("(?i)\\bENGINE\\s*=\\s*\\w+", " ").replaceAll("(?i)\\bDEFAULT\\s+CHARSET\\s*=\\s*\\w+", " ")
                .replaceAll("(?i)\\bROWGUIDCOL\\b", " ").replaceAll("(?i)\\buniqueidentifier\\b", "varchar(36)")
                // the database's own tables, not H2's INFORMATION_SCHEMA ones (USERS is one of them); their
                // schema is the database, as MySQL names it
                .replaceAll("(?i)information_schema\\.tables", "(SELECT TABLE_NAME, TABLE_TYPE, TABLE_CATALOG AS TABLE_SCHEMA FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC')");
    }

    // ArbSQLGlobal.currectString: '%', ',', ';', control characters and spaces at either end as %XX
    private static String escape(String text) {
        if (text == null)
            return "";
        int start = 0;
        while (start < text.length() && text.charAt(start) == ' ')
            start++;
        int end = text.length();
        while (end > start && text.charAt(end - 1) == ' ')
            end--;
        StringBuilder s = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' || c == ',' || c == ';' || c < ' ' || (c == ' ' && (i < start || i >= end)))
                s.append('%').append(String.format("%02X", (int) c));
            else
                s.append(c);
        }
        return s.toString();
    }

    // ArbSQLGlobal.restoreCurrect
    private static String restore(String text) {
        StringBuilder s = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length() && hex(text.charAt(i + 1)) >= 0 && hex(text.charAt(i + 2)) >= 0) {
                s.append((char) (hex(text.charAt(i + 1)) * 16 + hex(text.charAt(i + 2))));
                i += 2;
            } else {
                s.append(c);
            }
        }
        return s.toString();
    }

    private static int hex(char c) {
        if (c >= '0' && c <= '9')
            return c - '0';
        if (c >= 'A' && c <= 'F')
            return c - 'A' + 10;
        if (c >= 'a' && c <= 'f')
            return c - 'a' + 10;
        return -1;
    }

    private static String decode64(String text) {
        if (text.equals(""))
            return "";
        return new String(Base64.getUrlDecoder().decode(text.trim()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            b.write(buf, 0, n);
        return b.toString(StandardCharsets.UTF_8);
    }
}
