/*
 * Builds and shows a dialog describing this device as a server: its IP address, the ports of the
 * servers that are running, the clients connected to each, and a QR code carrying the database
 * name and address. All the work happens in the constructor. OK closes the dialog, and Refresh
 * asks the activity to refresh the server before closing it. Any failure is logged, and the dialog
 * is then never shown.
 */
package app.pos;

import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppHelper;
import app.core.ArabicAlignDialog;
import app.core.SettingsStore;

import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLServer;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class ServerInfoDialog{
    public ServerInfoDialog(ArbSQLServer sql, ArbSQLServer host) {
        try {
            ArabicAlignDialog info = new ArabicAlignDialog(AppHolder.activity, R.layout.server_info, R.string.information);

            String server = PosAppHelper.getIpAddress(AppHolder.activity);

            TextView textServer = (TextView) info.findViewById(R.id.textServer);
            textServer.setText(server);

            ImageView imageQR = (ImageView) info.findViewById(R.id.imageQR);

            TextView textPort = (TextView) info.findViewById(R.id.textPort);
            // Ports are joined with a slash only when both servers run. SQL on 5000 and hosts on
            // 6000 give "5000/6000", hosts alone gives "6000", and with neither running the field
            // stays empty.
            String port = "";
            if (SettingsStore.isRunServerSQL) {
                port = Integer.toString(SettingsStore.portSQL);
            }
            if (SettingsStore.isRunServerHosts) {
                if (!port.equals("")) {
                    port = port + "/";
                }
                port = port + Integer.toString(SettingsStore.portHosts);
            }
            textPort.setText(port);

            // A null server yields a null client array, which is passed to the adapter as it is.
            ArbSQLClass.ClientSQL[] clientSql = null;
            if (sql != null) {
                clientSql = sql.client;
            }
            ArbSQLClass.ClientSQL[] clientHost = null;
            if (host != null) {
                clientHost = host.client;
            }

            ListView listClient = (ListView) info.findViewById(R.id.listClient);
            ServerListAdapter adapter = new ServerListAdapter(clientSql, clientHost);
            listClient.setAdapter(adapter);

            Button button = (Button) info.findViewById(R.id.buttonOK);
            button.setOnClickListener(new DismissClickListener(info));

            button = (Button) info.findViewById(R.id.buttonRefresh);
            button.setOnClickListener(new RefreshClickListener(info));

            // QR payload: database name and server address, padded with blank lines
            String qrInfo = AppHelper.getDatabase().connection.database + "\n" + server;
            // Each padding line holds a single space rather than being empty.
            qrInfo = qrInfo + "\n ";
            qrInfo = qrInfo + "\n ";
            qrInfo = qrInfo + "\n ";
            qrInfo = qrInfo + "\n ";
            qrInfo = qrInfo + "\n4";
            Bitmap qr = AppHelper.createQrBitmap(400, qrInfo);
            imageQR.setImageBitmap(qr);

            // Tapping outside the dialog closes it, just as the OK button does.
            info.setCanceledOnTouchOutside(true);
            info.show();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc321", ex);
        }
    }
}
