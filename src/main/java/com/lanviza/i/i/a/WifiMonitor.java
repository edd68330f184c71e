package com.lanviza.i.i.a;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanviza.events.EventSink;
import com.lanviza.events.data.DataEvent;

import java.util.HashMap;
import java.util.Map;

public class WifiMonitor extends Monitor {

    private WifiManager wifiManager;

    /**
     * Starts at Integer.MAX_VALUE and lastSsid at null, so the first check always reports, because
     * a non-null SSID never equals null.
     */
    private int lastRssi = Integer.MAX_VALUE;

    private String lastSsid = null;

    public WifiMonitor(EventSink sink, WifiManager wifiManager) {
        super(sink);
        this.wifiManager = wifiManager;
    }

    @Override
    public void check() {

        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            int rssi = wifiInfo.getRssi();

            String ssid = wifiInfo.getSSID();
            // A null SSID becomes empty so the equals comparison below cannot throw.
            if (ssid == null)
                ssid = "";

            // report only if signal or network has changed since last check
            if (rssi != lastRssi || !ssid.equals(lastSsid)) {

                Map<String, Object> map = new HashMap<String, Object>(2);
                map.put("rssi", rssi);
                map.put("ssid", ssid);

                getSink().addEvent(new DataEvent(19, map));

                // Stored only after the event is handed on, so if that throws, the catch leaves
                // them unchanged and the next check reports again.
                lastRssi = rssi;
                lastSsid = ssid;
            }
        } catch (Exception e) {}
    }
}
