package net.brivabex.device;

import android.os.Build;

public class DeviceUtil {
    public static String getDeviceDescription() {
        return Build.MANUFACTURER + "/"
                + Build.MODEL + " " + Build.DEVICE + " v" + Build.VERSION.RELEASE;
    }

    public enum ServerMode {
        testLocal, testProduction, release
    };

    public static ServerMode serverMode = ServerMode.release;
    //just want to know if current os runs on a emulator

    public static boolean isEmulator() {
        return  Build.PRODUCT.contains("sdk_google");
    }
}
