/*
 * List adapter that shows servers as numbered rows of IP and port. The constructor counts the
 * non-null entries of both input arrays and sizes rows to that total. It then copies servers first
 * and lastServers after, numbering rows from 1 in that order. getView fills recycled row views
 * from rows and sets background colours from selectedIndex and row parity. Null arrays and null
 * entries are skipped, and a constructor exception is logged, leaving whatever was already set.
 */
package app.pos;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.core.AppHelper;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.Q_Link.smartpos.R;

public final class ServerListAdapter extends BaseAdapter {

    public ServerInfo[] rows;
    /**
     * selectedIndex -1 means no highlighted row. normalColor and selectedColor are read from
     * resources in the constructor.
     */
    public int selectedIndex, rowCount = 0, normalColor = 0, selectedColor;

    public static final class ServerInfo {

        public int number = 0;
        public String ip = "";
        public String port = "";
    }

    public ServerListAdapter(ArbSQLClass.ClientSQL[] servers, ArbSQLClass.ClientSQL[] lastServers) {
        // Both start at -1 so they hold a known value even if the constructor throws before the
        // resources are read.
        selectedColor = selectedIndex = -1;
        try {
            // i is one write index shared by both copy loops, so lastServers entries continue
            // after servers entries.
            int count = 0, i = -1;

            // This first pass only counts, so the array can be sized exactly. For example, servers
            // [A, null, B] plus lastServers [C] give count 3.
            if (servers != null) {
                for (int row = 0; row < servers.length; row++) {
                    if (servers[row] != null)
                        count++;
                }
            }

            if (lastServers != null) {
                for (int row = 0; row < lastServers.length; row++) {
                    if (lastServers[row] != null)
                        count++;
                }
            }
            selectedIndex = -1;
            normalColor = AppHolder.mainActivity.getResources().getColor(R.color.arb_db_back_grid);

            selectedColor = AppHolder.mainActivity.getResources().getColor(R.color.arb_db_select_row);
            // rowCount is set before rows are filled. If a copy step throws, the remaining slots
            // stay null and getView shows them blank.
            rowCount = count;
            rows = new ServerInfo[rowCount];
            if (servers != null) {
                for (int row = 0; row < servers.length; row++) {
                    if (servers[row] != null) {
                        i++;
                        rows[i] = new ServerInfo();
                        // number is i + 1 and keeps counting across both arrays; in the example
                        // above A is 1, B is 2 and C is 3.
                        rows[i].number = i + 1;
                        rows[i].ip = servers[row].ip;
                        rows[i].port = Integer.toString(servers[row].port);
                    }
                }
            }
            if (lastServers != null) {
                for (int row = 0; row < lastServers.length; row++) {
                    if (lastServers[row] != null) {
                        i++;
                        rows[i] = new ServerInfo();
                        rows[i].number = i + 1;
                        rows[i].ip = lastServers[row].ip;
                        rows[i].port = Integer.toString(lastServers[row].port);
                    }
                }
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc601", e);
        }
    }

    @Override
    public final int getCount() {
        return rowCount;
    }

    @Override
    public final Object getItem(int position) {
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        try {
            LayoutInflater inflater = AppHolder.mainActivity.getLayoutInflater();

            ServerRowHolder holder;

            if (view == null) {
                holder = new ServerRowHolder();

                view = inflater.inflate(R.layout.box_info_server, null);

                holder.numberView = (TextView) view.findViewById(R.id.textNumber);
                AppHelper.setViewTextSize(holder.numberView);
                holder.serverView = (TextView) view.findViewById(R.id.textServer);
                AppHelper.setViewTextSize(holder.serverView);
                holder.portView = (TextView) view.findViewById(R.id.textPort);
                AppHelper.setViewTextSize(holder.portView);

                view.setTag(holder);
            } else {
                holder = (ServerRowHolder) view.getTag();
            }

            if (rows[position] != null) {
                holder.numberView.setText(Integer.toString(rows[position].number));
                holder.serverView.setText(rows[position].ip);
                holder.portView.setText(rows[position].port);
            } else {
                holder.numberView.setText("");
                holder.serverView.setText("");
                holder.portView.setText("");
            }

            // The selected row takes selectedColor. Otherwise even positions are white (-1 as
            // ARGB) and odd positions use normalColor, giving alternating stripes.
            if (selectedIndex == position)
                holder.setRowColor(selectedColor);
            else if (position % 2 == 0)
                holder.setRowColor(-1);
            else {
                holder.setRowColor(normalColor);
            }
            // Text is always black, whatever the background.
            holder.numberView.setTextColor(Color.BLACK);
            holder.serverView.setTextColor(Color.BLACK);
            holder.portView.setTextColor(Color.BLACK);

        } catch (Exception e) {
            ArbGlobal.addError("Acc324", e);
        }
        return view;
    }

    public final class ServerRowHolder {

        public TextView numberView;
        public TextView serverView;
        public TextView portView;

        /**
         * One colour goes to all three cells so the whole row changes together.
         */
        public final void setRowColor(int color) {
            numberView.setBackgroundColor(color);
            serverView.setBackgroundColor(color);
            portView.setBackgroundColor(color);
        }
    }
}
