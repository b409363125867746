/*
 * Wraps one compiled, parameterised SQL statement behind one API for several back ends, chosen
 * once by the TypeSQL given to the constructor. SQLite2 uses an Android SQLiteStatement, ClientSQL
 * and Web use an ArbStatement compiled by the client or URL connection, and MySQL and MSSQL use a
 * JDBC PreparedStatement. Every bind, execute and close call branches on the stored type and
 * touches only the matching field. Callers construct it, bind parameters by position, run
 * executeInsert or executeUpdate, then close it. Methods that catch Throwable rethrow it unwrapped
 * through sneakyThrow, so they declare no checked exceptions.
 */
package arb.mhm.arbsqlserver;

import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;

import arb.mhm.arbsqlserver.ArbSQLClass.TypeSQL;

import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ArbDbStatement {
    /**
     * Set only for SQLite2; besides inserts it also runs executeUpdate.
     */
    private SQLiteStatement insert = null;
    /**
     * Shared by ClientSQL and Web, whose connections both return an ArbStatement.
     */
    private ArbStatement statement = null;
    /**
     * Shared by MySQL and MSSQL through their JDBC connections.
     */
    private PreparedStatement preparedStmt = null;

    /**
     * Fixed at construction; a value matching none of the branches leaves all three statements
     * null, and every bind, execute and close call then does nothing.
     */
    private TypeSQL typeSQL;

    /**
     * Only the connection argument that matches typeSqlType is dereferenced, so the others may be
     * null. A compile or prepare failure, checked or not, propagates unchanged through
     * sneakyThrow.
     */
    public ArbDbStatement(TypeSQL typeSqlType, ArbSQLite sqLite, ArbMySQL mySQL, ArbMSSQL msSQL, ArbSQLClient sqlClient, ArbSQLUrl sqlUrl, String strSQL) {
        try {
            this.typeSQL = typeSqlType;

            if (this.typeSQL == TypeSQL.SQLite2)
                this.insert = sqLite.con.compileStatement(strSQL);
            else if (this.typeSQL == TypeSQL.ClientSQL)
                this.statement = sqlClient.compileStatement(strSQL);
            else if (this.typeSQL == TypeSQL.Web)
                this.statement = sqlUrl.compileStatement(strSQL);
            else if (this.typeSQL == TypeSQL.MySQL)
                this.preparedStmt = mySQL.con.prepareStatement(strSQL);
            else if (this.typeSQL == TypeSQL.MSSQL)
                this.preparedStmt = msSQL.con.prepareStatement(strSQL);
        } catch (Throwable er) {
            throw sneakyThrow(er);
        }
    }

    /**
     * Encodes the bitmap as PNG, which is lossless, so the quality argument 0 does not reduce
     * fidelity. Only SQLite2 and MSSQL bind anything; other types leave the parameter untouched.
     * The SQLException from setBytes is declared rather than rethrown.
     */
    public void bindBitmap(int position, Bitmap data) throws SQLException {
        if (this.typeSQL == TypeSQL.SQLite2) {
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            data.compress(Bitmap.CompressFormat.PNG, 0, blob);
            byte[] bitmapIcon = blob.toByteArray();
            insert.bindBlob(position, bitmapIcon);
        } else if (this.typeSQL == TypeSQL.MSSQL) {
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            data.compress(Bitmap.CompressFormat.PNG, 0, blob);
            byte[] bitmapIcon = blob.toByteArray();
            preparedStmt.setBytes(position, bitmapIcon);
        }
    }

    /**
     * Binds only for SQLite2; for every other type the call does nothing.
     */
    public void bindBlob(int position, byte[] data) {
        if (this.typeSQL == TypeSQL.SQLite2)
            insert.bindBlob(position, data);
    }

    /**
     * Every back end stores the flag as an integer, 1 for true and 0 for false.
     */
    public void bindBool(int position, boolean data) {
        try {
            if (this.typeSQL == TypeSQL.SQLite2) {
                if (data)
                    insert.bindLong(position, 1);
                else
                    insert.bindLong(position, 0);
            } else if (this.typeSQL == TypeSQL.ClientSQL) {
                if (data)
                    statement.bindLong(position, 1);
                else
                    statement.bindLong(position, 0);
            } else if (this.typeSQL == TypeSQL.Web) {
                if (data)
                    statement.bindLong(position, 1);
                else
                    statement.bindLong(position, 0);
            } else if (this.typeSQL == TypeSQL.MySQL) {
                // JDBC binds through setInt, so the parameter receives an integer rather than a
                // boolean type.
                if (data)
                    preparedStmt.setInt(position, 1);
                else
                    preparedStmt.setInt(position, 0);
            } else if (this.typeSQL == TypeSQL.MSSQL) {
                if (data)
                    preparedStmt.setInt(position, 1);
                else
                    preparedStmt.setInt(position, 0);
            }
        } catch (Throwable er) {
            throw sneakyThrow(er);
        }
    }

    /**
     * Unlike most binders, this one lets SQLException from setInt escape as a declared checked
     * exception instead of going through sneakyThrow. On the SQLite and ArbStatement paths the int
     * widens to long, so a negative colour value binds as the same negative long.
     */
    public void bindColor(int position, int data) throws SQLException {
        if (this.typeSQL == TypeSQL.SQLite2)
            insert.bindLong(position, data);
        else if (this.typeSQL == TypeSQL.ClientSQL || this.typeSQL == TypeSQL.Web)
            statement.bindLong(position, data);
        else if (this.typeSQL == TypeSQL.MySQL || this.typeSQL == TypeSQL.MSSQL)
            preparedStmt.setInt(position, data);
    }

    /**
     * Dates are bound as plain strings with no parsing or formatting, so the caller's text reaches
     * the database exactly as given.
     */
    public void bindDate(int position, String data) {
        try {
            if (this.typeSQL == TypeSQL.SQLite2)
                insert.bindString(position, data);
            else if (this.typeSQL == TypeSQL.ClientSQL)
                statement.bindString(position, data);
            else if (this.typeSQL == TypeSQL.Web)
                statement.bindString(position, data);
            else if (this.typeSQL == TypeSQL.MySQL)
                preparedStmt.setString(position, data);
            else if (this.typeSQL == TypeSQL.MSSQL)
                preparedStmt.setString(position, data);
        } catch (Throwable er) {
            throw sneakyThrow(er);
        }
    }

    /**
     * Follows the same path as bindDate; the value goes to each driver as text.
     */
    public void bindDateTime(int position, String data) {
        try {
            if (this.typeSQL == TypeSQL.SQLite2)
                insert.bindString(position, data);
            else if (this.typeSQL == TypeSQL.ClientSQL)
                statement.bindString(position, data);
            else if (this.typeSQL == TypeSQL.Web)
                statement.bindString(position, data);
            else if (this.typeSQL == TypeSQL.MySQL)
                preparedStmt.setString(position, data);
            else if (this.typeSQL == TypeSQL.MSSQL)
                preparedStmt.setString(position, data);
        } catch (Throwable er) {
            throw sneakyThrow(er);
        }
    }

    public void bindDouble(int position, double data) {
        try {
            if (this.typeSQL == TypeSQL.SQLite2)
                insert.bindDouble(position, data);
            else if (this.typeSQL == TypeSQL.ClientSQL)
                statement.bindDouble(position, data);
            else if (this.typeSQL == TypeSQL.Web)
                statement.bindDouble(position, data);
            else if (this.typeSQL == TypeSQL.MySQL)
                preparedStmt.setDouble(position, data);
            else if (this.typeSQL == TypeSQL.MSSQL)
                preparedStmt.setDouble(position, data);
        } catch (Throwable er) {
            throw sneakyThrow(er);
        }
    }

    /**
     * The identifier is bound as text on every back end.
     */
    public void bindGuid(int position, String data) {
        try {
            if (this.typeSQL == TypeSQL.SQLite2)
                insert.bindString(position, data);
            else if (this.typeSQL == TypeSQL.ClientSQL)
                statement.bindString(position, data);
            else if (this.typeSQL == TypeSQL.Web)
                statement.bindString(position, data);
            else if (this.typeSQL == TypeSQL.MySQL)
                preparedStmt.setString(position, data);
            else if (this.typeSQL == TypeSQL.MSSQL)
                preparedStmt.setString(position, data);
        } catch (Throwable er) {
            throw sneakyThrow(er);
        }
    }

    /**
     * The SQLite and ArbStatement paths take a long, so the int widens; the JDBC paths use setInt.
     */
    public void bindInt(int position, int data) {
        try {
            if (this.typeSQL == TypeSQL.SQLite2)
                insert.bindLong(position, data);
            else if (this.typeSQL == TypeSQL.ClientSQL)
                statement.bindLong(position, data);
            else if (this.typeSQL == TypeSQL.Web)
                statement.bindLong(position, data);
            else if (this.typeSQL == TypeSQL.MySQL)
                preparedStmt.setInt(position, data);
            else if (this.typeSQL == TypeSQL.MSSQL)
                preparedStmt.setInt(position, data);
        } catch (Throwable er) {
            throw sneakyThrow(er);
        }
    }

    public void bindStr(int position, String data) {
        try {
            if (this.typeSQL == TypeSQL.SQLite2)
                insert.bindString(position, data);
            else if (this.typeSQL == TypeSQL.ClientSQL)
                statement.bindString(position, data);
            else if (this.typeSQL == TypeSQL.Web)
                statement.bindString(position, data);
            else if (this.typeSQL == TypeSQL.MySQL)
                preparedStmt.setString(position, data);
            else if (this.typeSQL == TypeSQL.MSSQL)
                preparedStmt.setString(position, data);
        } catch (Throwable er) {
            throw sneakyThrow(er);
        }
    }

    /**
     * Closes only the statement that matches typeSQL and skips it when null; SQLException from the
     * JDBC close is declared rather than rethrown.
     */
    public void close() throws SQLException {
        if (this.typeSQL == TypeSQL.SQLite2) {
            if (insert != null)
                insert.close();
        } else if (this.typeSQL == TypeSQL.ClientSQL) {
            if (statement != null)
                statement.close();
        } else if (this.typeSQL == TypeSQL.Web) {
            if (statement != null)
                statement.close();
        } else if (this.typeSQL == TypeSQL.MySQL) {
            if (preparedStmt != null)
                preparedStmt.close();
        } else if (this.typeSQL == TypeSQL.MSSQL) {
            if (preparedStmt != null)
                preparedStmt.close();
        }
    }

    /**
     * SQLite2 runs executeInsert and discards the returned row id; the JDBC paths call execute, so
     * no generated key reaches the caller on any path.
     */
    public void executeInsert() {
        try {
            if (this.typeSQL == TypeSQL.SQLite2)
                insert.executeInsert();
            else if (this.typeSQL == TypeSQL.ClientSQL)
                statement.executeInsert();
            else if (this.typeSQL == TypeSQL.Web)
                statement.executeInsert();
            else if (this.typeSQL == TypeSQL.MySQL)
                preparedStmt.execute();
            else if (this.typeSQL == TypeSQL.MSSQL)
                preparedStmt.execute();
        } catch (Throwable er) {
            throw sneakyThrow(er);
        }
    }

    /**
     * No path returns an affected-row count: SQLite2 and ArbStatement call execute, and JDBC calls
     * execute and ignores its result.
     */
    public void executeUpdate() {
        try {
            if (this.typeSQL == TypeSQL.SQLite2)
                insert.execute();
            else if (this.typeSQL == TypeSQL.ClientSQL)
                statement.execute();
            else if (this.typeSQL == TypeSQL.Web)
                statement.execute();
            else if (this.typeSQL == TypeSQL.MySQL)
                preparedStmt.execute();
            else if (this.typeSQL == TypeSQL.MSSQL)
                preparedStmt.execute();
        } catch (Throwable er) {
            throw sneakyThrow(er);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable is thrown
        // as is. Callers write "throw sneakyThrow(er)" only so the compiler treats the call as
        // ending the path; the declared return value is never produced.
        throw (T) thrown;
    }
}
