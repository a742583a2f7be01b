/*
 * Reads the name of the current network from the system WifiManager.
 */
package com.cyriro.hghkf.Widget.Dlna;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class Utils {
    /** The name of the Wi-Fi network, or "WIFI已关闭" / "未连接WIFI" (DlnaActivity compares these). */
    public static String getWiFiInfoSSID(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null || !wifi.isWifiEnabled()) return "WIFI已关闭";
        WifiInfo info = wifi.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // A network id of -1 or the unknown-SSID placeholder means Wi-Fi is on but no network is
        // joined.
        if (ssid == null || info.getNetworkId() == -1 || ssid.equals(WifiManager.UNKNOWN_SSID)) return "未连接WIFI";
        // The system quotes the name, so "\"MyNet\"" becomes MyNet.
        return ssid.replace("\"", "");
    }
}
