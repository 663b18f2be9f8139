/*
 * Application object holding state shared across activities: a lazily created Volley queue, the
 * call themes built from resource arrays, and the time the last interstitial opened. onCreate sets
 * the server mode and logging, seeds or resets the bundled contacts, and starts ad promotion, the
 * storage directory and analytics. Activities call in for themes through findThemeFor, for request
 * queuing, and for interstitial pacing. For pacing, getAdsCount increments a stored counter that
 * shouldShowInterstitial then compares with a threshold and a five-minute gap.
 */
package com.quabeto.faketime;

import android.app.Application;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.quabeto.faketime.contact.CallTheme;
import com.quabeto.faketime.contact.Contact;
import com.quabeto.faketime.database.ContactDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.brivabex.ads.promote.AdPromoteManager;
import net.brivabex.update.UpdateRequestQueue;
import net.brivabex.device.DeviceUtil;
import net.brivabex.util.Logger;

public class MainApplication extends Application implements UpdateRequestQueue {

    public static int newContactRequestCode = 7;
    /**
     * Fixed at release; onCreate copies it into DeviceUtil.serverMode and uses it to turn debug
     * logging off.
     */
    private final DeviceUtil.ServerMode buildType = DeviceUtil.ServerMode.release;
    private RequestQueue requestQueue;
    private List<CallTheme> themes;
    /**
     * Held in memory only and starting at 0, so after a process restart the five-minute gap counts
     * as already passed.
     */
    private long lastAdShowTime;

    /**
     * Matches the contact's theme name against the theme titles, trimmed and case-insensitive.
     * With no match the first theme is returned, and with an empty title array get(0) throws.
     */
    public CallTheme findThemeFor(Contact contact) {
        String themeApp = contact.getThemeApp().trim();
        if (themes == null)
            themes = loadThemes();
        for (CallTheme theme : themes) {
            if (themeApp.equalsIgnoreCase(theme.name.trim()))
                return theme;
        }
        return themes.get(0);
    }

    /**
     * Synchronized so that concurrent first calls build the list once. Each TypedArray is read at
     * the same index as its title, and a missing entry falls back to the default layout, drawable
     * or ringtone given here. All six arrays are recycled after the loop.
     */
    public synchronized List<CallTheme> loadThemes() {
        if (themes == null || themes.size() == 0) {
            themes = new ArrayList<>();
            Resources res = getResources();
            String[] titles = res.getStringArray(R.array.app_theme_titles);

            TypedArray voice = res.obtainTypedArray(R.array.app_theme_layout_voice);
            TypedArray video = res.obtainTypedArray(R.array.app_theme_layout_video);
            TypedArray btns = res.obtainTypedArray(R.array.app_theme_buttons);
            TypedArray oncallVoice = res.obtainTypedArray(R.array.app_theme_layout_oncall_voice);
            TypedArray oncallVideo = res.obtainTypedArray(R.array.app_theme_layout_oncall_video);
            TypedArray ringtone = res.obtainTypedArray(R.array.app_ringtone);
            for (int i = 0; i < titles.length; i++) {
                CallTheme theme = new CallTheme();
                theme.name = titles[i];
                theme.voiceLayout = voice.getResourceId(i, R.layout.fragment_incomingcall_facebook_voice);
                theme.videoLayout = video.getResourceId(i, R.layout.fragment_incomingcall_facebook_video);
                theme.oncallVoiceLayout = oncallVoice.getResourceId(i, R.layout.fragment_oncall_line_voice);
                theme.oncallVideoLayout = oncallVideo.getResourceId(i, R.layout.fragment_oncall_line_video);
                theme.buttonDrawable = btns.getResourceId(i, R.drawable.button_app_facebook_messenger);
                theme.ringtone = ringtone.getResourceId(i, R.raw.call_hangouts);
                themes.add(theme);
            }
            voice.recycle();
            video.recycle();
            btns.recycle();
            oncallVoice.recycle();
            oncallVideo.recycle();
            ringtone.recycle();
        }
        return themes;
    }

    public void setAdShowTime(long time) {
        // Times in the future are ignored, so they cannot push the five-minute gap forward.
        if (time > System.currentTimeMillis())
            return;
        this.lastAdShowTime = time;
        Logger.debug("FAKETIME:AD", "\t**updated ad show time " + time);
    }

    @Override
    public <T> void enqueue(Request<T> rq) {
        getRequestQueue().add(rq);
    }

    void createStorageDir() {
        // Runs on a separate thread to keep the directory check off the main thread during
        // startup; failures are only logged.
        new Thread() {
            @Override
            public void run() {
                try {
                    File file = new File(ContactDatabase.getVideoDir(MainApplication.this));
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    Logger.debug("FAKETIME", "Directory checked: " + file.getAbsolutePath());
                } catch (Exception ex) {
                    Logger.error("FAKETIME", "Cann't create dir" + ContactDatabase.getVideoDir(MainApplication.this));
                }
            }
        }.start();
    }

    /**
     * Despite the name, each call increments the stored ads counter by one and returns the value
     * addAdsCount reports.
     */
    public int getAdsCount() {
        int currentAdsCount = ContactDatabase.addAdsCount(this, 1);
        Logger.debug("FAKETIME:AD", "\t**current ads count = " + currentAdsCount);
        return currentAdsCount;
    }

    public boolean shouldShowInterstitial() {
        boolean shoudShow = false;
        int adsCountAllow = getResources().getInteger(R.integer.ads_free_count_allow);
        int count = ContactDatabase.getAdsCount(this);
        long shownFrom = System.currentTimeMillis() - lastAdShowTime;
        // For example, with ads_free_count_allow at 3, a count of 4 and the last ad opened 6
        // minutes ago, both conditions hold and the result is true. With a count of 2, or with the
        // last ad opened 4 minutes ago, it is false.
        if (count >= adsCountAllow && shownFrom > 5 * 60 * 1000L)
            shoudShow = true;
        Logger.debug("FAKETIME:AD", "\t**" + (shoudShow ? "shoud" : "should NOT") + " display interstitial ads");
        return shoudShow;
    }

    /**
     * Created on first use; onCreate calls this early, so later callers share one queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        return requestQueue;
    }

    public String getStorageInfo() {
        StringBuilder builder = new StringBuilder();
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory() + "/");
            builder.append("storage " + Environment.getExternalStorageDirectory());
            builder.append("\navailable space ");
            int blockSize = stat.getBlockSize();
            // The long cast on the available blocks keeps the product from overflowing int on
            // large storage. An exception leaves whatever text was appended so far.
            builder.append(Formatter.formatFileSize(this, blockSize * (long) stat.getAvailableBlocks()));
        } catch (Exception ex) {

        }
        return builder.toString();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DeviceUtil.serverMode = buildType;
        Logger.setDebuggable(this, !DeviceUtil.ServerMode.release.equals(buildType));
        try {
            ContactDatabase cdb = new ContactDatabase(this.getApplicationContext());
            // The first run inserts the default contacts and later runs reset the asset contacts.
            // Any database error is logged and startup continues.
            boolean assetLoaded = cdb.isAssetSeeded();
            if (!assetLoaded)
                cdb.insertDefaultContacts(this.getApplicationContext());
            else
                cdb.resetAssetContacts(this.getApplicationContext());
            cdb.close();
        } catch (Exception e) {
            Logger.debug("FAKETIME", e.getMessage(), e);
        }

        requestQueue = getRequestQueue();
        AdPromoteManager.init(this);
        createStorageDir();
        try {
            AnalyticsTrackers.initialize(this);
        } catch (Exception e) {
            Logger.debug("FAKETIME", "ini analytic error " + e.getMessage(), e);
        }

    }

    /**
     * Registers each ID from ads_test_devices as a test device, then starts loading into the given
     * ad, whose listener should already be set.
     */
    public void configureAds(InterstitialAd ad) {
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        String[] devices = getResources().getStringArray(R.array.ads_test_devices);
        for (String device : devices) {
            requestBuilder.addTestDevice(device);
        }
        ad.loadAd(requestBuilder.build());
    }
}
