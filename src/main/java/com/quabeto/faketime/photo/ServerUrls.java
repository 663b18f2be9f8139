package com.quabeto.faketime.photo;

import android.content.Context;
import android.os.Build;

import com.quabeto.faketime.R;

import net.brivabex.util.Logger;

public class ServerUrls {
    public static String buildUpdateUrl(Context context) {
        String url = buildBaseUrl(context) + "/" + context.getString(R.string.rest_check_for_update);
        Logger.debug("FAKETIME", url);
        return url;
    }

    private static String getServerHost(Context context) {
        return Build.PRODUCT.startsWith("sdk_google")?context.getString(R.string.app_server_local): context.getString(R.string.app_server);
    }

    private static String buildBaseUrl(Context context) {
        String url = "http://" + getServerHost(context );
        // The port is added only when its string is not blank after trimming.
        if (context.getString(R.string.app_server_port).trim().length() > 0)
            url += ":" + context.getString(R.string.app_server_port);
        url += "/" + context.getString(R.string.app_rest);
        url += "/" + context.getString(R.string.rest_version);
        return url;
    }
}
