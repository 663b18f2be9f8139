/*
 * Builds HTTP header maps: one holds a user-agent string made from the app's update info, and the
 * other holds the device id encrypted with a key derived from the package name and a fresh salt.
 * That salt is sent alongside the encrypted id in Base64.
 */
package net.brivabex.header;

import android.content.Context;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import net.brivabex.crypto.PbeCipher;
import net.brivabex.device.DeviceInfo;
import net.brivabex.update.UpdateInfo;
import net.brivabex.util.Logger;

public class HeaderBuilder {
    public static Map<String, String> getUserAgentHeader(Context ctx) {
        Map<String, String> header = new HashMap<String, String>();
        UpdateInfo ui = UpdateInfo.fromContext(ctx);
        // For example, platform "Android", package "a.b", name "App", version name "1.2" and code
        // 5 give "Android; a.b/App;1.2/5", with no space after the second semicolon.
        header.put("x-user-agent", ui.platform + "; " + ui.packageName + "/" + ui.name + ";" + ui.versionName + "/" + ui.versionCode);
        return header;
    }

    public static Map<String, String> getSecureHeaders(Context ctx) {
        Map<String, String> headers = new HashMap<>();
        UpdateInfo ui = UpdateInfo.fromContext(ctx);
        DeviceInfo di = DeviceInfo.getInstance(ctx);
        try {
            // A new salt is made on each call, so x-uuid differs between calls even for the same
            // device id. The x-iv header carries that salt.
            byte[] salt = PbeCipher.generateSalt();
            String siv = PbeCipher.toBase64(salt);
            PbeCipher pbe = new PbeCipher(PbeCipher.shuffle(ui.packageName), salt);
            byte[] encrypted = pbe.encrypt(di.getDeviceId());
            // URL-safe, no-wrap Base64 keeps the value on one header line.
            String deviceId = Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
            headers.put("x-uuid", deviceId);
            headers.put("x-iv",
                    siv);
        } catch (Exception e) {
            // Both headers are put only after encryption succeeds, so a failure returns an empty
            // map.
            Logger.error("HD", "create header", e);
        }
        return headers;
    }
}
