/*
 * Gathers build properties, telephony identifiers and the MAC address into one cached object, and
 * turns them into a device id, a JSON object or a text summary. getInstance fills every field on
 * its first call, and later calls return that same object, so the context passed first is the one
 * kept for preference lookups. getDeviceId prefers the IMEI, then the IMSI, then the MAC, and
 * falls back to a random UUID stored in default shared preferences. toJson and toString both call
 * getDeviceId, so either may write that preference.
 */
package net.brivabex.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.UUID;

import net.brivabex.network.MacAddress;
import net.brivabex.telephony.TelephonyUtil;
import net.brivabex.telephony.TelephonyUtil.TelephonyInfoKey;
import net.brivabex.util.Logger;

import org.json.JSONObject;

public class DeviceInfo {
    private String sdkVersion;
    private String model;
    private String product;
    private Context context;

    private String imsi;
    private String imei;
    private String macAddress;
    private String operatorName;

    private String brand;
    private String device;
    private String fingerprint;
    private String platform;

    /**
     * Not synchronized: if two threads make the first call together, each can build an object and
     * the last assignment wins. Values read here are never refreshed, so a SIM change after the
     * first call is not seen.
     */
    public static final DeviceInfo getInstance(Context context) {
        if (instance == null) {
            DeviceInfo di = new DeviceInfo();
            // Concatenating with "" turns the int level into a String, e.g. 28 becomes "28".
            di.sdkVersion = Build.VERSION.SDK_INT + "";
            di.brand = Build.BRAND;
            di.device = Build.DEVICE;
            di.model = Build.MODEL;
            di.product = Build.PRODUCT;
            di.fingerprint = Build.FINGERPRINT;

            di.imei = TelephonyUtil
                    .getTelephonyInfo(context, TelephonyInfoKey.IMEI);
            di.imsi = TelephonyUtil
                    .getTelephonyInfo(context, TelephonyInfoKey.IMSI);
            di.macAddress = MacAddress.getMacAddress(context);
            di.operatorName = TelephonyUtil.getTelephonyInfo(context,
                    TelephonyInfoKey.OPERATOR_NAME);
            di.platform = "Android";
            // Kept so that getDeviceId can open shared preferences later.
            di.context = context;
            instance = di;
        }
        return instance;
    }

    private static DeviceInfo instance;

    /**
     * Takes the first non-null hardware id in order, even if it is an empty string.
     */
    public String getDeviceId() {
        String id = null;
        if (imei != null) {
            id = imei;
        } else if (imsi != null) {
            id = imsi;
        } else if (macAddress != null) {
            id = macAddress;
        }

        // An id equal to "02:00:00:00:00:00" is treated like no id at all, so such devices get the
        // stored UUID.
        if ((id == null) || "02:00:00:00:00:00".equals(id)) {
            // generate a random id.
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // The key must stay the same across releases, or a new UUID is made and the device id
            // changes.
            id = pref.getString("RAND0MGENIIUD", null);
            if (id == null) {
                UUID uid = UUID.randomUUID();
                id = uid.toString();
                // commit writes synchronously, so the id is on disk before it is returned.
                pref.edit().putString("RAND0MGENIIUD", id).commit();
            }
        }
        return id;
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        // Any exception from put is logged and the object built so far is returned. With org.json,
        // putting a null value removes the key, so null fields are absent rather than null.
        try {
            jo.put("deviceId", getDeviceId());
            jo.put("version", sdkVersion);

            jo.put("brand", brand);
            jo.put("device", device);
            jo.put("model", model);
            jo.put("product", product);
            jo.put("fingerprint", fingerprint);

            jo.put("imsi", imsi);
            jo.put("imei", imei);
            jo.put("mac", macAddress);

            jo.put("operatorName", operatorName);
            jo.put("platform", platform);
        } catch (Exception e) {
            Logger.error(DeviceInfo.class.getSimpleName(), "Device toJson error " + e.getMessage(), e);
        }
        return jo;
    }

    @Override
    public String toString() {
        // Null fields print as the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append("version:").append(sdkVersion).append("\n");
        sb.append("model:").append(model).append("\n");
        sb.append("id:").append(getDeviceId()).append("\n");

        sb.append("imei:").append(imei).append("\n");
        sb.append("imsi:").append(imsi).append("\n");
        sb.append("mac:").append(macAddress).append("\n");
        sb.append("operator:").append(operatorName).append("\n");
        sb.append("finger print:").append(fingerprint);
        return sb.toString();
    }
}
