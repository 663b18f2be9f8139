/*
 * Reads the Wi-Fi MAC address. Any exception on the way, such as a missing Wi-Fi service, is
 * logged as a warning and turns into null.
 */
package net.brivabex.network;

import android.content.Context;
import android.net.wifi.WifiManager;

import net.brivabex.util.Logger;

public class MacAddress {
    /**
     * The Wi-Fi MAC address, or null when it cannot be read.
     */
    public static String getMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifi.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            Logger.warn("MacAddress", e.getMessage());
            return null;
        }
    }
}
