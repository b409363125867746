/*
 * Runs a line-based socket client that sends SQL and other commands to a server and blocks until
 * the matching reply arrives. Each request claims a free slot in receiveData, tags it with a new
 * GUID and writes one framed command. It then polls that slot until one of four things happens:
 * the background reader thread started by open fills the slot, the connection drops, or a count
 * limit runs out. The reader routes reply frames to slots by GUID and hands frames carrying the
 * reserved id to the OnGetOperation listener. open must succeed before any send; closeClient
 * resets isContact, clears all slots and fires OnClientClose.
 */
package arb.mhm.arbsqlserver;

import android.content.Context;

import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

import lombok.SneakyThrows;

public class ArbSQLClient extends ArbSQLClientBase {

    private final String Error001 = "ErrorClient001"; // Try (open) { }
    private final String Error003 = "ErrorClient003"; // Try (closeClient) { }
    private final String Error004 = "ErrorClient004"; // Try (receiveData) { }
    private final String Error005 = "ErrorClient005"; // Try (sendClient) { } Wait
    private final String Error006 = "ErrorClient006"; // Try (sendClient) { }
    private final String Error009 = "ErrorClient009"; // Sync Error (sendClient Static)
    private final String Error013 = "ErrorClient013"; // sendExecSQL Error
    private final String Error014 = "ErrorClient014"; // StatementExecuteInsert - Error
    private final String Error015 = "ErrorClient015"; // StatementExecute - Error
    private final String Error016 = "ErrorClient016"; // Try (receiveOperation) { }
    private final String Error017 = "ErrorClient017"; // Try (sendClient) { } Receive
    private final String Error018 = "ErrorClient018"; // sendClient - Static - Close
    private final String Error020 = "ErrorClient020"; // Try (setGetOperation) { }
    private final String Error022 = "ErrorClient022"; // Receive - Max Slot
    private final String Error023 = "ErrorClient023"; // getImage - Error
    private final String Error024 = "ErrorClient024"; // rawQuery - Error
    private final String Error025 = "ErrorClient025"; // Sync Error (sendClient Receive)
    private final String Error026 = "ErrorClient026"; // Try (isOk) { }
    private final String Error027 = "ErrorClient027"; // SendClient - No Connection (Close)
    private final String Error028 = "ErrorClient028"; // rawQuery - No Connection (Close)
    private final String Error029 = "ErrorClient029"; // getImage - No Connection (Close)
    private final String Error030 = "ErrorClient030"; // sendOperation - No Connection (Close)
    private final String Error033 = "ErrorClient033"; // Try (receiveClient) { }
    private final String Error034 = "ErrorClient034"; // sendExecSQL - No Connection (Close)
    private final String Error035 = "ErrorClient035"; // StatementExecuteInsert - No Connection (Close)
    private final String Error036 = "ErrorClient036"; // StatementExecute - No Connection (Close)
    private final String Error038 = "ErrorClient038"; // Try (sendOperation) { } Static
    /**
     * True only between a successful open and closeClient; every send and each wait loop checks
     * it, so clearing it makes waiting callers return "err@r".
     */
    public boolean isContact = false;
    private int portClient = 3309;
    public interface OnGetOperation {
        String onGetOperation(String operation, String data);
    }
    public OnGetOperation mOnGetOperation;
    public interface OnClientClose {
        void onClientClose();
    }
    public OnClientClose mOnClientClose;
    /**
     * Static, so it is shared by every client instance; when true the reply wait limit in
     * sendClient is ten times larger.
     */
    public static boolean isBigSync = true;
    private Context activity;
    private String serverName = "";
    private String databaseName = "";
    private String userName = "";
    private String password = "";
    private Socket socket;
    /**
     * Also used as the socket read timeout in open, so a connection with no incoming data for this
     * many milliseconds makes the reader thread close the client.
     */
    public int timeout;
    /**
     * Fixed pool of reply slots in which isNull marks a free slot, so at most 1000 requests can
     * wait for replies at the same time.
     */
    private ArbSQLClass.ReceiveData[] receiveData;
    /**
     * Gates only addError and addMes; the reader thread's error report and the constructor's
     * timeout message are logged regardless.
     */
    public boolean isMesError = true;

    public ArbSQLClient(Context activity, String serverName, String databaseName, String userName,
                        String password, int portClient, int timeout) {
        try {
            this.timeout = timeout;
            // -1 selects 300000 ms, and any other value of zero or below becomes 30000 ms: 0 gives
            // 30000, -5 gives 30000, while -1 is already 300000 when the second check runs.
            if (this.timeout == -1) this.timeout = 300000;
            if (this.timeout <= 0) this.timeout = 30000;
            ArbGlobal.addMes("timeout: " + this.timeout);
            // Zero keeps the default port 3309.
            if (portClient != 0) this.portClient = portClient;

            this.activity = activity;
            this.serverName = serverName;
            this.databaseName = databaseName;
            this.userName = userName;
            this.password = password;
            receiveData = new ArbSQLClass.ReceiveData[1000];
            // Every slot must exist before clearReceive calls clear on it.
            for (int i = 0; i < receiveData.length; i++) receiveData[i] = new ArbSQLClass.ReceiveData();
            clearReceive();
        } catch (Exception ex) {
            addError(Error001, ex);
        }
    }

    private void addError(String message, Exception exception) {
        if (isMesError) ArbGlobal.addError(message, exception);
    }

    private void addMes(String message) {
        if (isMesError) ArbGlobal.addMes(message);
    }

    /**
     * Probe connection with its own connect timeout, closed at once; any failure returns false so
     * open can give up before making the real connection.
     */
    private boolean checkSocket(String serverName, int timeout) {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(serverName, portClient), timeout);
            socket.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private void receiveClient() {
        Thread threadClient = new Thread() {
            @Override
            public void run() {
                try {

                    BufferedReader readerr = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String mes = "";
                    // readLine returns null when the server closes the stream, which ends the
                    // loop; a read timeout throws instead and reaches the catch below.
                    while (true) {
                        String x = readerr.readLine();
                        if (x == null) break;
                        // Lines are appended without their newline, so a frame spread over several
                        // lines is joined back together, but the line breaks inside its data are
                        // lost.
                        mes = mes + x;

                        // A frame is: start marker + operation guid + ";" + data + end marker
                        if (mes.indexOf("#^&$#@*!") > 0) {
                            // Only the first complete frame in the buffer is handled per line
                            // read, and any text after its end marker stays in mes for later.
                            int start = mes.indexOf("#$%^&@*!");
                            int end = mes.indexOf("#^&$#@*!");
                            // Both markers are 8 characters long, so the body starts 8 past the
                            // start marker and stops at the end marker.
                            String body = mes.substring(start + 8, end);
                            int split = body.indexOf(";");
                            String operation = body.substring(0, split).trim();
                            String data = body.substring(split + 1, body.length());
                            // Frames with this reserved id are requests pushed by the server, not
                            // replies, so they bypass the slot lookup.
                            if (operation.equals("00000000-0000-0000-0000-000000000000")) {
                                receiveOperation(data);
                            } else {
                                receiveData(operation, data);
                            }
                            // Skip past the 8-character end marker so the buffer keeps only what
                            // follows the frame.
                            end = end + 8;
                            mes = mes.substring(end, mes.length());
                        }
                    }
                    addMes("receiveClient: Close");
                    closeClient();
                } catch (Exception ex) {
                    // Any read failure, including a read timeout, closes the client and shows the
                    // disconnect message.
                    closeClient();
                    ArbGlobal.addError(Error033, ex, false);
                    ArbGlobal.showMesC(activity, R.string.arb_disconnect_server);
                }
            }
        };
        threadClient.start();
    }

    /**
     * Fills the first slot that is in use, still waiting and tagged with this GUID; a reply with
     * no waiting slot is only logged and dropped.
     */
    private void receiveData(String operation, String data) {
        try {
            for (int i = 0; i < receiveData.length; i++) {
                if (!receiveData[i].isNull && !receiveData[i].isReceive && receiveData[i].operation.equals(operation)) {
                    receiveData[i].data = data;
                    receiveData[i].isReceive = true;
                    return;
                }
            }
            addMes("------------operation: Error");
        } catch (Exception ex) {
            addError(Error004, ex);
        }
    }

    /**
     * The payload has the form "operation;data"; the listener's return value is discarded here, so
     * nothing is sent back to the server.
     */
    private void receiveOperation(String mes) {
        try {
            int i = mes.indexOf(";");
            String operation = mes.substring(0, i).trim();
            mes = mes.substring(i + 1, mes.length());
            setGetOperation(operation, mes);
        } catch (Exception ex) {
            addError(Error016, ex);
        }
    }

    /**
     * Returns the server's reply text, or "err@r" when not connected, when all slots are busy, on
     * a wait timeout or on any failure; the claimed slot is freed on every exit path.
     */
    private String sendClient(String comm) {
        int slaveNoNull = -1;
        try {
            String operation = ArbSQLGlobal.newGuid();

            if (!isContact) {
                addMes(Error027);
                return "err@r";
            }

            // Locking the array keeps two sending threads from claiming the same free slot.
            synchronized (receiveData) {
                for (int i = 0; i < receiveData.length; i++) {
                    if (receiveData[i].isNull == true) {
                        receiveData[i].isNull = false;
                        slaveNoNull = i;
                        break;
                    }
                }
            }

            if (slaveNoNull == -1) {
                addMes(Error022);
                return "err@r";
            }

            receiveData[slaveNoNull].isNull = false;
            receiveData[slaveNoNull].isReceive = false;
            receiveData[slaveNoNull].operation = operation;
            receiveData[slaveNoNull].data = "err@r";

            // For a GUID g and comm "select;SELECT 1", the line written is the start marker, then
            // "g;select;SELECT 1", then the end marker and a newline.
            String command = "#$%^&@*!" + operation + ";" + comm + "#^&$#@*!";
            command = command + "\n";
            DataOutputStream outToServer = new DataOutputStream(socket.getOutputStream());
            byte buf[] = command.getBytes("UTF-8");
            outToServer.write(buf, 0, buf.length);
            boolean isEnter = false;
            int count = 0;
            // Each loop pass sleeps about 1 ms, so the wait lasts at least about 10 s, or about
            // 100 s when isBigSync is set.
            int maxCount = 10000;
            if (isBigSync) maxCount = maxCount * 10;

            try {
                // The reader thread sets isReceive for this slot; until then this thread polls the
                // slot.
                while (!receiveData[slaveNoNull].isReceive) {
                    count++;
                    sleepThread(1, comm);
                    if (!isContact) {
                        addMes(Error018);
                        receiveData[slaveNoNull].isNull = true;
                        return "err@r";
                    }

                    if (count > maxCount) {
                        addMes(Error009);
                        receiveData[slaveNoNull].isNull = true;
                        return "err@r";
                    }
                }

            } catch (Exception ex) {
                // If the first wait throws, the second loop below keeps waiting with a fresh count
                // and plain Thread.sleep.
                isEnter = true;
                addError(Error005, ex);
            }

            if (isEnter) {
                count = 0;
                try {
                    while (!receiveData[slaveNoNull].isReceive) {
                        count++;
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ie) {
                            // keep waiting for the reply until the count limit
                        }
                        if (!isContact) {
                            addMes(Error016);
                            receiveData[slaveNoNull].isNull = true;
                            return "err@r";
                        }

                        if (count > maxCount) {
                            addMes(Error025);
                            receiveData[slaveNoNull].isNull = true;
                            return "err@r";
                        }
                    }
                } catch (Exception ex) {
                    addError(Error017, ex);
                }
            }

            // The data is copied before the slot is marked free, because after that another sender
            // may reuse the slot.
            String mes = receiveData[slaveNoNull].data;
            receiveData[slaveNoNull].isNull = true;
            return mes;
        } catch (Exception ex) {
            addError(Error006, ex);
            // Free the slot on failure only if one was claimed.
            if (slaveNoNull != -1) receiveData[slaveNoNull].isNull = true;
            return "err@r";
        }
    }

    private String sendClient(String operation0, String comm0) {
        return sendClient(operation0 + ";" + comm0);
    }

    private void sleepThread(long count, String data) {
        ArbGlobal.sleepThread(count);
    }

    /**
     * Needs an exact "o@k" reply; unlike isOk, no trimming or trailing semicolon is accepted here.
     */
    public boolean beginTransaction() {
        String value = sendClient("begin_trans;");
        return value.equals("o@k");
    }

    public void clearReceive() {
        try {
            for (int i = 0; i < receiveData.length; i++) {
                receiveData[i].clear();
            }
        } catch (Exception ex) {
            addError(Error001, ex);
        }
    }

    /**
     * Clearing isContact first makes every thread waiting in sendClient give up on its next poll.
     */
    public void closeClient() {
        try {
            isContact = false;
            clearReceive();
            addMes("CloseClient");
            // The close listener fires only when a socket was open, so repeated calls do not
            // notify it again.
            if (socket != null) {
                socket.close();
                socket = null;
                setClientClose();
            }
        } catch (Exception ex) {
            addError(Error003, ex);
        }
    }

    public ArbStatement compileStatement(String sql) {
        return new ArbStatement(this, sql);
    }


    public boolean endTransaction() {
        String value = sendClient("end_trans;");
        return value.equals("o@k");
    }

    public void execSQL(String sql) {
        sendExecSQL(sql);
    }

    /**
     * Throws when not connected or when sendClient reports failure; otherwise returns the server's
     * reply to the "image" command unchanged.
     */
    public String getImage(String image) throws Exception {
        if (!isContact) {
            addMes("Exception: " + Error029);
            throw new Exception(Error029);
        }

        String value = sendClient("image", image);
        if (value.equals("err@r"))
        {
            addMes("Exception: " + Error023);
            throw new Exception(Error023);
        }

        return value;
    }

    public boolean isClosed() {
        return !isContact;
    }

    /**
     * After trimming, accepts exactly "o@k" or "o@k;"; null or anything else gives false.
     */
    public boolean isOk(String data) {

        if (data == null) return false;

        try {
            data = data.trim();
            if (data.equals("o@k") || data.equals("o@k;"))
            {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            addError(Error026, ex);
            return false;
        }
    }

    /**
     * Returns false if the 5-second probe fails; the real socket then connects with no connect
     * timeout and uses timeout as its read timeout.
     */
    public boolean open() {
        addMes("Open Client");
        try {
            clearReceive();
            if (!checkSocket(serverName, 5000)) return false;
            socket = new Socket(serverName, portClient);
            socket.setSoTimeout(timeout);
            // isContact must be set before the reader starts and before any send is attempted.
            isContact = true;
            receiveClient();
            return true;
        } catch (Exception ex) {
            addError(Error001, ex);
            return false;
        }

    }

    /**
     * Lombok's SneakyThrows lets the checked Exception below escape without a throws clause.
     */
    @SneakyThrows
    public ArbCursor rawQuery(String sql) {
        if (!isContact) {
            addMes("Exception: " + Error028);
            throw new Exception(Error028);
        }

        String mes = sendClient("select", sql);
        // An empty reply counts as failure too, so an ArbCursor is built only from non-empty text.
        if (mes.equals("err@r") || mes.equals(""))
        {
            throw new Exception(Error024);
        } else {
            return new ArbCursor(mes);
        }
    }

    /**
     * Opens a new connection with the stored server and port settings.
     */
    public boolean reconnect() {
        return open();
    }

    @SneakyThrows
    public boolean sendExecSQL(String sql0) {
        if (!isContact) {
            addMes("Exception: " + Error034);
            throw new Exception(Error034);
        }

        String mes = sendClient("sxec_sql", sql0);
        if (isOk(mes)) {
            return true;
        }
        else {
            addMes(Error013 + ": " + mes);
            throw new Exception(Error013);
        }
    }

    /**
     * Passes any operation name through and returns the raw reply; only a disconnect or "err@r"
     * causes an exception.
     */
    public String sendOperation(String operation, String st0) throws Exception {
        if (!isContact) {
            addMes("Exception: " + Error030);
            throw new Exception(Error030);
        }

        String mes = sendClient(operation, st0);
        if (mes.equals("err@r"))
        {
            addMes(Error038 + ": " + mes);
            throw new Exception(Error038);
        }
        else {
            return mes;
        }
    }

    public void setClientClose() {
        if (mOnClientClose != null) mOnClientClose.onClientClose();
    }

    /**
     * With no listener set, or when the listener throws, the result is "err@r".
     */
    public String setGetOperation(String operation, String st0) {
        try {
            if (mOnGetOperation != null) {
                return mOnGetOperation.onGetOperation(operation, st0);
            } else {
                return "err@r";
            }
        } catch (Exception ex) {
            addError(Error020, ex);
            return "err@r";
        }
    }

    public void setOnClientClose(OnClientClose onClientClose) {
        this.mOnClientClose = onClientClose;
    }

    public void setOnGetOperation(OnGetOperation onGetOperation) {
        this.mOnGetOperation = onGetOperation;
    }

    public boolean setTransactionSuccessful() {
        String value = sendClient("successful_trans;");
        return value.equals("o@k");
    }

    @Override
    @SneakyThrows
    public boolean statementExecute(String sql) {
        // The base call always returns true and its result is ignored here.
        super.statementExecute(sql);

        if (!isContact) {
            addMes("Exception: " + Error036);
            throw new Exception(Error036);
        }

        String value = sendClient("statement_execute", sql);
        if (isOk(value)) {
            return true;
        } else {
            addMes(Error015 + ": " + value);
            throw new Exception(Error015);
        }
    }

    @Override
    @SneakyThrows
    public boolean statementExecuteInsert(String sql) {
        // As in statementExecute, the base call is made first and its result ignored; failure is
        // reported by throwing.
        super.statementExecuteInsert(sql);

        if (!isContact) {
            addMes("Exception: " + Error035);
            throw new Exception(Error035);
        }
        String value = sendClient("statement_execute_insert", sql);
        if (isOk(value)) {
            return true;
        }
        else {
            addMes(Error014 + ": '" + value + "'");
            throw new Exception(Error014);
        }
    }
}
