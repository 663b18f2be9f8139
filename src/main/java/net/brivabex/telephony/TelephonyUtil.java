/*
 * Reads one telephony value, chosen by key, from TelephonyManager. On an emulator the IMSI, IMEI
 * and phone number keys get fixed placeholder strings instead. Any exception, such as a missing
 * permission, is logged and gives null.
 */
package net.brivabex.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import net.brivabex.device.DeviceUtil;
import net.brivabex.util.Logger;

public class TelephonyUtil {

    public static String getTelephonyInfo(Context ctx, TelephonyInfoKey key) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Every case returns, so reaching the final return means an exception was caught.
            switch (key) {
                case IMSI:
                    return DeviceUtil.isEmulator() ? "1234IMSI-FAKE" : tm.getSubscriberId();
                case IMEI:
                    return DeviceUtil.isEmulator() ? "1234IMEI-FAKE" : tm.getDeviceId();
                case MSISDN:
                    return DeviceUtil.isEmulator() ? "1234-TELL-FAKE" : tm.getLine1Number();
                case OPERATOR_NAME:
                    // The operator name, the operator code and the ICCID are read from the manager
                    // even on an emulator.
                    return tm.getNetworkOperatorName();
                case OPERATOR_CODE:
                    return tm.getNetworkOperator();
                case ICCID:
                    return tm.getSimSerialNumber();
            }
        } catch (Exception e) {
            Logger.error("Telephony", e.getMessage(), e);
        }
        return null;
    }

    public enum TelephonyInfoKey {
        IMSI,
        IMEI,
        MSISDN,
        ICCID,
        OPERATOR_CODE,
        OPERATOR_NAME
    }
}
