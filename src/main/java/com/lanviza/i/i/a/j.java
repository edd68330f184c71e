package com.lanviza.i.i.a;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.HashMap;
import java.util.Map;

public class j extends b_2 {

    private WifiManager a;

    /**
     * Starts at Integer.MAX_VALUE and c at null, so the first check always reports, because a
     * non-null SSID never equals null.
     */
    private int b = Integer.MAX_VALUE;

    private String c = null;

    public j(com.lanviza.events.EventSink sink, WifiManager wifiManager) {
        super(sink);
        this.a = wifiManager;
    }

    @Override
    public void a() {

        try {
            WifiInfo wifiInfo = a.getConnectionInfo();

            int rssi = wifiInfo.getRssi();

            String ssid = wifiInfo.getSSID();
            // A null SSID becomes empty so the equals comparison below cannot throw.
            if (ssid == null)
                ssid = "";

            // report only if signal or network has changed since last check
            if (rssi != b || !ssid.equals(c)) {

                Map<String, Object> map = new HashMap<String, Object>(2);
                map.put("rssi", rssi);
                map.put("ssid", ssid);

                com.lanviza.events.data.DataEvent event = new com.lanviza.events.data.DataEvent(19, map);
                b().addEvent(event);

                // Stored only after the event is handed on, so if that throws, the catch leaves
                // them unchanged and the next check reports again.
                b = rssi;
                c = ssid;
            }
        } catch (Exception e) {}
    }
}
