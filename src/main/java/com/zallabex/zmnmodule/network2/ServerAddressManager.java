/*
 * Keeps a server list parsed from a comma-separated string plus the selected address. Every change
 * of address rewrites HttpConstatnt.baseUrl as the address plus "/patrol/mobile/webService/", and
 * ensureSelected rotates through the list.
 */
package com.zallabex.zmnmodule.network2;

import android.text.TextUtils;

import com.zallabex.zmnmodule.utils.net.HttpConstatnt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServerAddressManager {
    private List<ServerEntry> servers = new ArrayList<>();
    private String address;//当前选中的服务器地址
    private static ServerAddressManager instance = null;

    public static ServerAddressManager getInstance() {
        if ( instance == null ) {
            instance = new ServerAddressManager();
        }
        return instance;
    }

    /**
     * 如果多个地址时切换地址
     */
    public void ensureSelected() {

        //将当前地址标记为已选中
        for (ServerEntry item : servers) {
            // Marks the current address as used and moves to the first unused entry; when all are
            // used, the marks are cleared and the first entry is chosen. With A, B, C and A
            // current, successive calls give B, then C, then A again.
            if (item.getAddress().equals(address)) {
                item.setSelected(true);
                break;
            }
        }

        //切换到第一个未选中的地址
        for (ServerEntry item : servers) {
            if (!item.selected) {
                setAddress(item.getAddress());
                return;
            }
        }

        //全部已选中时清除标记，重新从第一个地址开始
        for (ServerEntry item : servers) {
            item.setSelected(false);
        }
        if (servers.size() > 0) {
            setAddress(servers.get(0).getAddress());
        }
    }

    public void loadAddresses(String addresses) {
        if (TextUtils.isEmpty(addresses))
            return;
        // Only the first non-empty list is kept; later logins with other addresses leave it
        // unchanged.
        if (servers != null && servers.size() > 0)
            return;

        List<String> list = Arrays.asList(addresses.split(","));

        for (String item : list) {
            ServerEntry aTmp = new ServerEntry();
            aTmp.setAddress(item);
            aTmp.setSelected(false);
            servers.add(aTmp);
        }

        if (this.servers.get(0) != null) {
            setAddress(this.servers.get(0).getAddress());
        }
    }

    public void setAddress(String address) {
        this.address = address;

        //set base url
        HttpConstatnt.baseUrl = this.address + "/patrol/mobile/webService/";
    }


    class ServerEntry {
        private String address;
        private boolean selected;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

}
