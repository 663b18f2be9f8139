/*
 * Checks which runtime permissions are not yet granted and requests them. When the system says a
 * rationale should be shown, it first shows a message dialog. The two query methods return null
 * rather than an empty array when nothing matches, and requestPermissionsWithMessage relies on
 * that null to skip work. Every request uses code 36.
 */
package net.brivabex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    /**
     * like request permissions but gives an alert message once before requesting permission
     */
    public static void requestPermissionsWithMessage(final Activity act, String[] permissions, String needRationaleMsg) {
        // Null means every permission is already granted, so nothing is shown or requested.
        final String[] ungranted = getUngrantedPermissions(act, permissions);
        if (ungranted != null) {
            // Only the ungranted permissions are checked. If any one of them needs a rationale,
            // the dialog is shown, and after OK all ungranted permissions are requested.
            String[] rationaleNeeded = getPermissionsNeedingRationale(act, ungranted);
            if (rationaleNeeded != null) {
                AlertDialog dlg = new AlertDialog.Builder(act)
                        .setMessage(needRationaleMsg)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(act, ungranted);
                            }
                        })
                        .create();
                // The dialog has only an OK listener, so dismissing it another way requests
                // nothing.
                dlg.show();
            } else {
                requestPermissions(act, ungranted);
            }
        }
    }

    public static String[] getPermissionsNeedingRationale(Activity act, String... permissions) {
        final List<String> list = new ArrayList<String>();
        for (String s : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(act, s)) {
                list.add(s);
            }
        }
        // Returns null, not an empty array, when none are found, so callers must check for null.
        String[] array = null;
        if (!list.isEmpty()) {
            array = new String[list.size()];
            list.toArray(array);
        }
        return array;
    }

    public static String[] getUngrantedPermissions(Context ctx, String... permissions) {
        final List<String> list = new ArrayList<String>();
        for (String perm : permissions) {
            // The output keeps the order of the input.
            if (ContextCompat.checkSelfPermission(ctx, perm) != PackageManager.PERMISSION_GRANTED) {
                list.add(perm);
            }
        }
        String[] array = null;
        if (!list.isEmpty()) {
            array = new String[list.size()];
            list.toArray(array);
        }
        return array;
    }

    public static void requestPermissions(Activity act, String... permissions) {
        // The fixed code 36 is what the activity's permission result callback receives for these
        // requests.
        ActivityCompat.requestPermissions(act, permissions, 36);
    }
}
