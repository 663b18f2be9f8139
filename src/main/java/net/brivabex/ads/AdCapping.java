/*
 * Records and reads when a promotional ad was last shown, as epoch milliseconds under one key in
 * the default SharedPreferences.
 */
package net.brivabex.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AdCapping {
    public static void markAdShown(Context context) {
        long current = System.currentTimeMillis();
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putLong("pref_capping_ads_pmt", current).commit();
    }

    public static long getLastAdShownTime(Context context) {
        // Returns 0 when no ad has ever been marked shown.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("pref_capping_ads_pmt", 0L);
    }
}
