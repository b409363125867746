package arb.mhm.arbsqlserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbDeveloper;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbImage;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ArbSQLUrl extends ArbSQLClientBase {

    public interface OnGetOperation {
        String onGetOperation(String opera, String paras);
    }

    public static boolean isBigSync = true;

    final private String typeImageWeb = ".jpg";
    /**
     Exception: Error in prepare client.
     */
    final private String Error001 = "ErrorWeb001";
    /**
     Exception: Can't close Client.
     */
    final private String Error003 = "ErrorWeb003";
    /**
     Exception: Can't execute Client.
     */
    final private String Error004 = "ErrorWeb004";
    /**
     Exception: Error in send to Client.
     */
    final private String Error006 = "ErrorWeb006";

    /**
     Exception: Can't read messages 007
     */
    final private String Error007 = "ErrorWeb007";
    /**
     Exception: This place is updating.(The application is not support this operation.)
     */
    final private String Error008 = "ErrorWeb008";
    /**
     Exception: Error in add new class.
     */
    final private String Error011 = "ErrorWeb011";
    /**
     Exception: Error in execute SQL Statement.
     */
    final private String Error015 = "ErrorWeb015";
    /**
     Exception: Error in get SQL Statement.
     */
    final private String Error016 = "ErrorWeb016";

    /**
     error in load data
     */
    final private String Error020 = "ErrorWeb020";

    /**
     Exception: Error in execute SQL Statement.
     */
    final private String Error022 = "ErrorWeb022";
    /**
     Exception: Error in get SQL Query.
     */
    final private String Error023 = "ErrorWeb023";
    /**
     Exception: Error in Query.
     */
    final private String Error024 = "ErrorWeb024";
    /**
     Exception: Error in ok function.
     */
    final private String Error026 = "ErrorWeb026";
    /**
     Exception: The Client is not ready.
     */
    final private String Error027 = "ErrorWeb027";
    /**
     Exception: SQL Client is closed.
     */
    final private String Error028 = "ErrorWeb028";
    /**
     Exception: Error in Get Image SQL Query.
     */
    final private String Error029 = "ErrorWeb029";

    /**
     Exception: System can't execute sql.
     */
    final private String Error034 = "ErrorWeb034";

    /**
     Exception: System can't execute insert sql.
     */
    final private String Error035 = "ErrorWeb035";

    /**
     Exception: System execute.
     */
    final private String Error036 = "ErrorWeb036";

    /**
     Exception: System execute operation.
     */
    final private String Error037 = "ErrorWeb037";

    /**
     Exception: System execute operation.
     */
    final private String Error038 = "ErrorWeb038";

    /**
     Exception: System execute operation from File.
     */
    final private String Error039 = "ErrorWeb039";

    /**
     Exception: System uploadFile.
     */
    final private String Error040 = "ErrorWeb040";

    /**
     Exception: System uploadBmp.
     */
    final private String Error041 = "ErrorWeb041";

    /**
     Exception: System downloadImage.
     */
    final private String Error042 = "ErrorWeb042";

    private boolean isStartSSL = false;
    public boolean isMesError = true;
    /**
     Whether the Client is connected.

     Values:
     - bool false, default
     - bool true
     */
    public boolean isContact = false;
    /**
     The port connect to SQL Server.

     Values:
     - int 3309, default
     */
    private int portClient = 3309;
    /**
     Time out.
     */
    public int timeout;
    /**
     The version of server.
     */
    private int versionHold = 0;
    /**
     The Ip address of server.
     */
    private String ipHold = "";
    private String datetimeHold = "";
    /**
     Server address.
     */
    private String serverName = "";
    private String serverImage = "";
    private String databaseName = "";
    /**
     User name and Password.
     */
    private String postUser = "";

    private Context activity;

    public OnGetOperation mOnGetOperation;

    /**
     Set OnGetOperation
     */
    public void setOnGetOperation(OnGetOperation onOperation) {
        mOnGetOperation = onOperation;
    }

    public ArbSQLUrl(Context contextGlobal, String urlClient, String database, String userName,
                     String password, int port, int timeoutSql, boolean isSSl, String nameFileServer,
                     String extra) {
        try {
            timeout = timeoutSql;
            if (timeout == -1) {
                timeout = 300000;
            }
            if (timeout <= 0) {
                timeout = 30000;
            }
            if (port != 0) {
                portClient = port;
            }
            isStartSSL = isSSl;
            activity = contextGlobal;

            String main = "http";
            if (isStartSSL) {
                main = "https";
            }
            //------------create url name
            if (nameFileServer.equals("")) {
                nameFileServer = "server_sql";
            }
            serverName = main + "://" + urlClient + "/" + nameFileServer + ".php?";
            serverImage = main + "://" + urlClient + "/images/";
            databaseName = database;
            postUser = "username_admin=" + userName + "" +
                    "&password_admin=" + ArbGlobal.currectString64(password) + "" +
                    "&database_admin=" + databaseName;
            if (!extra.equals("")) {
                postUser += extra;
            }
        } catch (Exception ex) {
            addError(Error001, ex);
        }
    }

    private void addError(String mesError, Exception error) {
        if (isMesError) {
            ArbGlobal.addError(mesError, error);
        }
    }

    private void addMes(String text) {
        if (isMesError) {
            ArbGlobal.addMes(text);
        }
    }

    private String sendClient(String send) {
        try {
            if (isContact) {
                send = "#$%^&@*!" + send + "#^&$#@*!";
                String sendScript = send + "\n";
                String text = getURL(serverName, sendScript, "main_sql=" + ArbGlobal.currectString64(sendScript), false);

                String opt = "#$%^&@*!";
                int idx0 = text.indexOf(opt);
                opt = "#^&$#@*!";
                int idx1 = text.indexOf(opt);
                if ((idx0 >= 0) && (idx1 > 0)) {
                    text = text.substring(idx0 + 8, idx1);
                } else {
                    text = "";
                }
                return text;
            } else {
                addMes(Error027);
                return "err@r";
            }
        } catch (Exception ex) {
            addError(Error006, ex);
            return "err@r";
        }
    }

    private String sendClient(String opera, String paras) {
        return sendClient(opera + ";" + paras);
    }

    private void sleepThread(long times, String opera) {
        ArbGlobal.sleepThread(times);
    }

    /**
     Transactions are not used by this client; always returns true.
     */
    public boolean beginTransaction() {
        return true;
    }

    /**
     Marks the Client as closed.
     */
    public boolean close() {
        isContact = false;
        return true;
    }

    /**
     Close a Client
     * @see #close() close()
     */
    public void closeClient() {
        try {
            isContact = false;
            close();
            addMes("CloseClient");
        } catch (Exception ex) {
            addError(Error003, ex);
        }
    }

    /**
     Creates ArbStatement

     @param str SQL code
     @return new ArbStatement
     */
    public ArbStatement compileStatement(String str) {
        return new ArbStatement(this, str);
    }

    public Bitmap downloadImage(String key, String directory, boolean isNewest) {
        try {
            if (!isInsideFilesDir(directory) || !isInsideFilesDir(directory + File.separator + key + typeImageWeb)) {
                addMes("downloadImage: " + Error042);
                return null;
            }
        } catch (Exception ex) {
            addError(Error042, ex);
            return null;
        }
        try {
            if (!directory.equals("")) {
                File fileImage = new File(activity.getFilesDir(), directory);
                if (!fileImage.isDirectory()) {
                    fileImage.mkdir();
                }
                directory = directory + File.separator;
            }

            File imageFile = new File(activity.getFilesDir(), directory + key + typeImageWeb);
            if (imageFile.exists()) {
                if (isNewest) {
                    imageFile.delete();
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
                    return BitmapFactory.decodeFile(imageFile.getPath(), options);
                }
            }
        } catch (Exception ex) {
            addError(Error042, ex);
        }
        try {
            String fileUrl = serverImage + key + typeImageWeb;
            URL url = new URL(fileUrl);
            InputStream in = url.openConnection().getInputStream();
            Bitmap mIcon;
            try {
                mIcon = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }

            if (mIcon == null) {
                ArbGlobal.addMes("downloadImage: Null_" + directory + key);
                return null;
            } else {
                ArbGlobal.addMes("downloadImage: " + directory + key);
                ArbImage.saveBitmapSystem(activity, mIcon, directory + key, typeImageWeb);
                return mIcon;
            }
        } catch (Exception ex) {
            addError(Error042, ex);
        }
        return null;
    }

    /**
     Transactions are not used by this client; always returns true.
     */
    public boolean endTransaction() {
        return true;
    }

    /**
     get Execute SQL in SQL Server

     @param sql SQL code
     */
    public void execSQL(String sql) {
        sendExecSQL(sql);
    }

    public boolean executeHistorySql(String sql) throws Exception {
        return sendExecHistorySQL(sql);
    }

    /**
     get Date Time in from SQL Server

     @return date time
     */
    public String getDateTime() {
        return datetimeHold;
    }

    /**
     Open a HTML Server file from url link

     @param url link to server
     @param text string to server
     @param link operator and parameters
     @param isDebugMes debug function

     @return messages from server
     */
    public String getHtmlURL(String url, String text, String link, boolean isDebugMes) {
        try {
            if (isDebugMes) {
                ArbGlobal.addMes("----------------------------getURL");
                ArbGlobal.addMes(text);
            }

            String message = postUser + "&" + link;
            text = "";
            URL realURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) realURL.openConnection();
            conn.setConnectTimeout(timeout);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            //------------------send
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            try {
                wr.write(message);
                wr.flush();
            } finally {
                wr.close();
            }
            //------------------get
            InputStreamReader is = new InputStreamReader(conn.getInputStream());
            BufferedReader inputReaderStream = new BufferedReader(is);
            String line;
            try {
                while ((line = inputReaderStream.readLine()) != null) {
                    text += line.trim() + "\n";
                }
            } finally {
                is.close();
                inputReaderStream.close();
            }
            if (isDebugMes) {
                ArbGlobal.addMes(text);
            }
            text = text.trim();
            return text;
        } catch (Exception ex) {
            addError(Error006, ex);
            return "";
        }
    }

    /**
     Open a Server file from url link over HTTPS

     @param url link to server
     @param text string to server
     @param link operator and parameters
     @param isDebugMes debug function

     @return messages from server
     */
    public String getHtmlsURL(String url, String text, String link, boolean isDebugMes) {
        try {
            if (isDebugMes) {
                ArbGlobal.addMes("----------------------------getURL");
                ArbGlobal.addMes(text);
            }

            String message = postUser + "&" + link;
            text = "";
            URL realURL = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection) realURL.openConnection();
            conn.setConnectTimeout(timeout);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            //------------------send
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            try {
                wr.write(message);
                wr.flush();
            } finally {
                wr.close();
            }
            //------------------get
            InputStreamReader is = new InputStreamReader(conn.getInputStream());
            BufferedReader inputReaderStream = new BufferedReader(is);
            String line;
            try {
                while ((line = inputReaderStream.readLine()) != null) {
                    text += line.trim() + "\n";
                }
            } finally {
                is.close();
                inputReaderStream.close();
            }
            if (isDebugMes) {
                ArbGlobal.addMes(text);
            }
            text = text.trim();
            return text;
        } catch (Exception ex) {
            addError(Error006, ex);
            return "";
        }
    }

    /**
     get IP connect from SQL Server

     @return Ip address
     */
    public String getIP() {
        return ipHold;
    }

    /**
     get Image string from SQL Server

     @param nameImage name of Image
     @return Image String
     */
    public String getImage(String nameImage) throws Exception {
        if (!isContact) {
            addMes("Exception: " + Error029);
            throw new Exception(Error029);
        }
        String text = sendClient("image", nameImage);
        //--------------------OK
        if (text.equals("err@r")) {
            addMes("Exception: " + Error023);
            throw new Exception(Error023);
        } else {//Ok
            return text;
        }
    }

    public String getURL(String url, String text, String link, boolean isDebugMes) {
        if (isStartSSL) {
            return getHtmlsURL(url, text, link, isDebugMes);
        } else {
            return getHtmlURL(url, text, link, isDebugMes);
        }
    }

    /**
     get version of SQL Server

     @return version
     */
    public int getVersion() {
        return versionHold;
    }

    /**
     Connection to Client is close.

     @return true if the Client is not connected
     */
    public boolean isClosed() {
        return (!isContact);
    }

    public boolean isOk(String text) {
        try {
            if (text == null) {
                return false;
            }
            text = text.trim();
            if (text.equals("o@k") || text.equals("o@k;")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            addError(Error026, ex);
        }
        return false;
    }

    /**
     Open a Client and read version of server

     @return true if the Client is connected
     */
    public boolean open() {
        addMes("Open Client");
        try {
            String text = getURL(serverName, "", "check_connect=ok_info", false);
            String response = text;

            String opt = "#$%^&@*!";
            int idx0 = text.indexOf(opt);
            opt = "#^&$#@*!";
            int idx1 = text.indexOf(opt);
            if ((idx0 >= 0) && (idx1 > 0)) {
                text = text.substring(idx0 + 8, idx1);

                int l = -1;
                while (text.indexOf(";") > 0 && l < 100) {
                    idx0 = text.indexOf(";");

                    opt = text.substring(0, idx0).trim();
                    text = text.substring(idx0 + 1, text.length());
                    l++;
                    if (l == 0) {
                        isContact = opt.equals("true");
                    } else if (l == 1) {
                        versionHold = ArbConvert.StrToInt(opt);
                    } else if (l == 2) {
                        ipHold = opt;
                    } else if (l == 3) {
                        datetimeHold = opt;
                    }
                }
            } else {
                isContact = false;
            }
            //----------------------------------
            if (!isContact) {
                //---------
                addMes(serverName);
                addMes(response);
            } else {
                addMes("Version: " + Integer.toString(versionHold));
                addMes("IP: " + ipHold);
                addMes("isStartSSL: " + isStartSSL);
            }
            return isContact;
        } catch (Exception ex) {
            addError(Error001, ex);
        }
        return false;
    }

    /**
     Executes a SQL code and returns a Cursor in SQL Server

     @param sql SQL code
     @return ArbCursor
     */
    public ArbCursor rawQuery(String sql) {
        if (!isContact) {
            addMes("Exception: " + Error028);
            throw rethrow(new Exception(Error028));
        }
        String text = sendClient("select", sql);
        //--------------------OK
        if (text.equals("err@r") || text.equals("")) { //Error
            if (ArbDeveloper.isViewMes) {
                ArbGlobal.addMes(sql);
                ArbGlobal.addMes(text);
                ArbGlobal.addMes(Error024);
            }
            throw rethrow(new Exception(Error024));
        } else {//Ok
            try {
                return new ArbCursor(text);
            } catch (Exception e) {
                throw rethrow(e);
            }
        }
    }

    /**
     Reconnect to SQL Server.

     @return true if the Client is connected
     */
    public boolean reconnect() {
        return open();
    }

    public boolean sendExecHistorySQL(String sql) throws Exception {
        if (!isContact) {
            addMes("Exception: " + Error034);
            throw new Exception(Error034);
        }
        String text = sendClient("sxec_his_sql", sql);

        //--------------------OK
        if (!isOk(text)) {
            addMes("------------" + Error016);
            addMes(text);
            addMes(sql);
            throw new Exception(Error016);
        }
        return true;
    }

    public boolean sendExecSQL(String sql) {
        if (!isContact) {
            addMes("Exception: " + Error034);
            throw rethrow(new Exception(Error034));
        }
        String text = sendClient("sxec_sql", sql);

        //--------------------OK
        if (!isOk(text)) {
            addMes("------------" + Error016);
            addMes(text);
            addMes(sql);
            throw rethrow(new Exception(Error016));
        }
        return true;
    }

    /**
     Operation the data in server.

     @param opName operation name
     @param parameters operation parameters
     @return answer of the server
     */

    public String sendOperation(String opName, String parameters) throws Exception {
        if (!isContact) {
            addMes("Exception: " + Error034);
            throw new Exception(Error037);
        }
        String text = sendClient(opName, parameters);

        //--------------------OK
        if (text.equals("err@r")) {
            addMes(Error038 + ": " + text);
            throw new Exception(Error038);
        }
        return text;
    }

    public String setGetOperation(String opName, String parameters) {
        try {
            if (mOnGetOperation != null) {
                return mOnGetOperation.onGetOperation(opName, parameters);
            } else {
                return "err@r";
            }
        } catch (Exception ex) {
            addError(Error020, ex);
            return "err@r";
        }
    }

    public boolean setTransactionSuccessful() {
        return true;
    }

    @Override
    public boolean statementExecute(String sql) {
        super.statementExecute(sql);
        if (!isContact) {
            addMes("Exception: " + Error036);
            throw rethrow(new Exception(Error036));
        }
        String text = sendClient("statement_execute", sql);

        //--------------------OK
        if (!isOk(text)) {
            text = Error015 + ": " + text;
            addMes(text);
            throw rethrow(new Exception(Error015));
        }
        return true;
    }

    @Override
    public boolean statementExecuteInsert(String sql) {
        super.statementExecuteInsert(sql);
        if (!isContact) {
            addMes("Exception: " + Error035);
            throw rethrow(new Exception(Error035));
        }
        String text = sendClient("statement_execute_insert", sql);

        //--------------------OK
        if (!isOk(text)) {
            addMes("-------------------------" + Error022 + ": '" + text + "'");
            addMes(sql);
            throw rethrow(new Exception(Error022));
        }
        return true;
    }

    /**
     Load a picture to ArbImage in SQL Server

     @param tableName name of table or class
     @param isGuid is  GUID format.
     If it equals true the ArbSQL uses GUID format.
     If it equals false the ArbSQL uses Sort Int format.

     @return true if the server answered ok
     */
    public boolean updateImages(String tableName, boolean isGuid) {
        addMes("images");
        try {
            String text;
            //------------------get
            if (isGuid) {//GUID
                text = getURL(serverName, "", "check_connect=images&is_guid=true&table_name=" + tableName, false);
            } else {//Sort Int
                text = getURL(serverName, "", "check_connect=images&is_guid=false&table_name=" + tableName, false);
            }
            //--------------------OK
            return isOk(text);
        } catch (Exception ex) {
            addError(Error001, ex);
        }
        return false;
    }

    public boolean uploadBmp(Bitmap bitmapKey, String nameFile) {
        if (bitmapKey == null) {
            return true;
        }
        try {
            File filePath = new File(activity.getFilesDir(), nameFile + typeImageWeb);
            if (!isInsideFilesDir(nameFile + typeImageWeb)) {
                addMes("uploadBmp: " + Error041);
                return false;
            }
            if (filePath.exists()) {
                filePath.delete();
            }
            FileOutputStream fs = new FileOutputStream(filePath);
            BufferedOutputStream bs = new BufferedOutputStream(fs);
            //--
            bitmapKey.compress(Bitmap.CompressFormat.JPEG, 85, bs);
            bs.flush();
            bs.close();

            if (!uploadFile(filePath.getPath())) {
                return false;
            }
            filePath.delete();
            return true;
        } catch (Exception ex) {
            addError(Error041, ex);
            return false;
        }
    }

    /**
     Share a picture from files to ArbImage in SQL Server

     @param uri Path link to picture

     @return true if the file was uploaded
     */
    public boolean uploadFile(String uri) {//Upload
        String textURL = postUser;

        textURL += "&check_connect=upload_image_android";

        String urlStr = serverName + textURL;
        try {
            boolean ret = false;
            //------------------get
            File fileUri = new File(uri);
            ArbGlobal.addMes("FileUri Size: " + fileUri.length());
            if (fileUri.isFile()) {
                FileInputStream fileInputStream = null;
                DataOutputStream dos = null;
                try {
                    //------------------------
                    fileInputStream = new FileInputStream(fileUri);
                    URL url = new URL(urlStr);
                    //------------------------
                    final String boundary = "*****";
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    ret = true;
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST"); //Use a post method.
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("ENCTYPE", "multipart/form-data"); //ENCTYPE
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);//Content
                    conn.setRequestProperty("bill", uri);
                    //------------------------
                    dos = new DataOutputStream(conn.getOutputStream());
                    //------------------------
                    dos.writeBytes("--" + boundary + "\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"bill\";filename=\"" + uri + "\"" + "\r\n");
                    dos.writeBytes("\r\n");
                    //------------------bytes
                    int bufferSizeMax = 1024 * 1024;
                    int bufferSize = Math.min(fileInputStream.available(), bufferSizeMax);
                    byte[] buffer = new byte[bufferSize];
                    while (fileInputStream.read(buffer, 0, bufferSize) > 0) {
                        dos.write(buffer, 0, bufferSize);
                        bufferSize = Math.min(fileInputStream.available(), bufferSizeMax); //Bytes left to read
                    }
                    //------------------
                    dos.writeBytes("\r\n");
                    dos.writeBytes("--" + boundary + "--" + "\r\n");
                    //------------------------
                    int serverResponseCode = conn.getResponseCode();
                    String serverResponseMessage = conn.getResponseMessage();
                    if (serverResponseCode != 200) {
                        //----------
                        ArbGlobal.addMes("ResponseMessage: " + serverResponseMessage);
                        ArbGlobal.addMes("ResponseMessage: " + Integer.toString(serverResponseCode));
                        ret = false;
                    }
                    //------------------------
                    // A failure while closing is reported but keeps the upload result
                    try {
                        fileInputStream.close();
                        dos.flush();
                        dos.close();
                    } catch (Exception ex) {
                        addError(Error039, ex);
                    }
                } catch (Exception ex) {
                    ret = false;
                    addError(Error039, ex);
                    closeQuietly(fileInputStream);
                    closeQuietly(dos);
                }
            }
            return ret;
        } catch (Exception ex) {
            addError(Error040, ex);
        }
        return false;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     Whether a name relative to the files folder stays inside that folder.
     */
    private boolean isInsideFilesDir(String name) throws IOException {
        File base = activity.getFilesDir();
        String basePath = base.getCanonicalPath();
        String path = new File(base, name).getCanonicalPath();
        return path.equals(basePath) || path.startsWith(basePath + File.separator);
    }

    /**
     Throws a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
