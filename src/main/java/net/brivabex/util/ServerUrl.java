/*
 * Builds the server base URL from string resources: a host chosen by the emulator check or by
 * DeviceUtil.serverMode, plus an optional port. The scheme is always plain http.
 */
package net.brivabex.util;

import android.content.Context;

import net.brivabex.R;
import net.brivabex.device.DeviceUtil;

public class ServerUrl {
    public static String getServerUrl(Context ctx) {
        String hostName = getServerHost(ctx);
        String port = ctx.getString(R.string.app_server_lib_port);
        String base = "http://" + hostName;
        if (port.trim().length() > 0) {
            base = base + ":" + port;
        }
        return base;
    }

    private static final String getServerHost(Context ctx) {
        String hostName = "";
        // An emulator always gets the local host, whatever serverMode is set to.
        if (DeviceUtil.isEmulator()) {
            hostName = ctx.getString(R.string.app_server_lib_local);
            Logger.warn("HDResource", "emulator and local server. If public server is needed, change the resource file");
        } else {
            switch (DeviceUtil.serverMode) {
                case testLocal:
                    hostName = ctx.getString(R.string.app_server_lib_local);
                    break;
                case testProduction:
                    hostName = ctx.getString(R.string.app_server_lib_test);
                    break;
                case release:
                    hostName = ctx.getString(R.string.app_server_lib);
                    break;
            }
        }
        return hostName;
    }
}
