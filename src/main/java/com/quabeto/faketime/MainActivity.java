/*
 * Hosts the app's main screen: a navigation drawer, or a single-pane layout, that swaps in the
 * contacts tabs or launches the call-screen test, plus the ad, update-check and feedback handling
 * around it. onCreate wires the drawer, builds the interstitial in setupAds and hands it to
 * MainApplication.configureAds to load, runs a throttled update check, and 1.5 s later starts the
 * promo manager. Ad display runs through displayInterstitial and showPromoAdIfReady, which share
 * the adAllowed and paused flags and the adDialog reference. The interstitial's load callback and
 * the promo manager's ready callback both lead into these two methods. Network requests go to the
 * application's shared Volley queue.
 */
package com.quabeto.faketime;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.quabeto.faketime.contact.Contact;
import com.quabeto.faketime.database.ContactDatabase;
import com.quabeto.faketime.fragment.ContactsTabsFragment;
import com.quabeto.faketime.photo.ServerUrls;

import java.util.Date;
import java.util.Locale;

import net.brivabex.ads.AdCapping;
import net.brivabex.ads.promote.AdPromoteListener;
import net.brivabex.ads.promote.AdPromoteManager;
import net.brivabex.ads.promote.PromoAd;
import net.brivabex.update.UpdateInfo;
import net.brivabex.update.UpdateRequestQueue;
import net.brivabex.update.UpdateType;
import net.brivabex.device.DeviceUtil;
import net.brivabex.network.JsonRequest;
import net.brivabex.util.Logger;
import net.brivabex.util.PermissionUtil;
import net.brivabex.util.TimeFormatUtil;
import net.brivabex.views.AdDialog;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, AdPromoteListener, UpdateRequestQueue {

    /**
     * Runtime permissions requested on every onResume through PermissionUtil, together with a
     * message naming the app.
     */
    private static final String[] permissions = new String[]{
            "android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE",
    };
    /**
     * Set by onAdFailedToLoad and cleared by onAdLoaded; onBackPressed reads it.
     */
    boolean adFailed;
    /**
     * True when the layout contains an item_list fragment; in that case the drawer is never set up
     * and navigationDrawer stays null.
     */
    boolean hasSinglePane;
    /**
     * Drawer position last selected; onBackPressed treats 0 as the main screen.
     */
    int currentPosition;
    private InterstitialAd interstitialAd;
    /**
     * Only onAdShown sets this flag. While it is false, ads go through the promo dialog path
     * and the interstitial is not shown.
     */
    private boolean adAllowed;
    /**
     * Created by the delayed runnable in onCreate, so it is null for the first 1.5 s and
     * showPromoAdIfReady has to allow for that.
     */
    AdPromoteManager adHelper;
    /**
     * Set in onPause and cleared in onResume; while it is true, no promo dialog is opened.
     */
    private boolean paused;
    /**
     * Kept so that a second promo dialog is not opened while one is still showing.
     */
    private AdDialog adDialog;
    private NavigationDrawerFragment navigationDrawer;
    private CharSequence title;
    /**
     * Titles from the nav_drawer_main array. Drawer positions index into it, and items are
     * recognised by their text rather than by their position.
     */
    String[] drawerTitles;

    /**
     * Adds the request to the application-wide Volley queue, so every request from this activity
     * shares one queue.
     */
    @Override
    public <T> void enqueue(Request<T> rq) {
        ((MainApplication) getApplicationContext()).getRequestQueue().add(rq);
    }

    /**
     * Subject and body are encoded into the mailto URI. The message is followed
     * directly by the version text, so the caller must supply any separating newline. A missing
     * mail app only gets logged.
     */
    public void sendEmail(String subject, String message) {
        try {
            UpdateInfo appInfo = UpdateInfo.fromContext(this);
            // The body is the caller's message followed by the version code and name, the package
            // name and a device description, each on its own line after the first.
            StringBuilder content = new StringBuilder(message)
                    .append("App version " + appInfo.versionCode + "/" + appInfo.versionName)
                    .append("\nApp " + appInfo.packageName)
                    .append("\nSend from " + DeviceUtil.getDeviceDescription());
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Subject and body are URI-encoded so that spaces, ampersands and newlines in them
            // don't break the mailto query.
            i.setData(Uri.parse("mailto:" +
                    "support@app.example" +
                    "?subject=" + Uri.encode(subject) +
                    "&body=" + Uri.encode(content.toString())));
            startActivity(i);
        } catch (Exception ex) {
            Logger.debug("FAKETIME", "open email", ex);
        }
    }

    /**
     * Sends an update request at most once per configured number of days. The timestamp is written
     * only when a response carries an application object, so errors or empty answers lead to
     * another attempt on the next onCreate.
     */
    private void checkForUpdate() {
        String url = ServerUrls.buildUpdateUrl(this);
        int days = getResources().getInteger(R.integer.checkForUpdate$day);
        long last = ContactDatabase.getLastUpdateCheck(this);
        Logger.debug("FAKETIME", "Check " + url + "\n last checked " + new Date(last));

        // The window is in milliseconds. With checkForUpdate$day set to 7, 7*24*60*60 = 604800 is
        // computed as an int and then multiplied by 1000L to give 604,800,000 ms as a long.
        if (System.currentTimeMillis() - last > (days * 24 * 60 * 60 * 1000L)) {
            Logger.debug("FAKETIME", "send check for update");
            JsonRequest jsonRequest = new JsonRequest(this,
                    Request.Method.GET,
                    url,
                    null,
                    new UpdateResponseListener(),
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.debug("FAKETIME", "Check for update error", error);
                        }
                    }
            );
            ((MainApplication) getApplication()).enqueue(jsonRequest);

        }
    }

    /**
     * Turns the server's JSON into an update dialog. A null or missing "application" key means
     * nothing is shown, and any parsing or dialog error is only logged.
     */
    class UpdateResponseListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject jsonObject) {
            Logger.debug("FAKETIME", "Check for update < " + jsonObject);
            try {
                if (!jsonObject.isNull("application")) {
                    JSONObject appObject = jsonObject.getJSONObject("application");
                    UpdateInfo ui = new UpdateInfo(appObject);
                    // Recorded before the dialog is built, so the throttle in checkForUpdate
                    // applies even if building or showing the dialog fails afterwards.
                    ContactDatabase.setLastUpdateCheck(getApplicationContext(), System.currentTimeMillis());
                    String lang = Locale.getDefault().getLanguage();
                    String googlePlayUrl = getString(R.string.google_play_app_detail) + getPackageName() + "&hl=" + lang;
                    AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                    final AlertDialog alert = dialog.create();
                    alert.setTitle(R.string.alert_update_title);
                    if (ui.releaseNote != null && !ui.releaseNote.isEmpty())
                        alert.setMessage(ui.releaseNote);
                    // Only general updates get a dismiss button; any other update type offers just
                    // the download button.
                    if (ui.updateType.equals(UpdateType.general)) {
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE,
                                getString(R.string.button_nexttime),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                    // Download closes the dialog and opens the store listing through
                    // openGooglePlay.
                    alert.setButton(AlertDialog.BUTTON_NEUTRAL,
                            getString(R.string.button_download),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    openGooglePlay();
                                }
                            });

                    alert.show();
                }
            } catch (Exception e) {
                Logger.debug("FAKETIME", "OnResponseCheckForUpdate", e);
            }
        }
    }

    /**
     * Once a promo ad has been shown, displayInterstitial stops deferring to the promo dialog and
     * uses the interstitial instead.
     */
    @Override
    public void onAdShown() {
        adAllowed = true;
    }

    @Override
    public void onAdReady(PromoAd promoAd) {
        // A ready promo goes through the same capping checks as every other promo request.
        showPromoAdIfReady();
    }

    @Override
    public void onAdError(int statusCode) {

    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Items are matched by title text, so a title not handled below only updates
        // currentPosition.
        currentPosition = position;
        FragmentManager fragmentManager = getSupportFragmentManager();
        String item = drawerTitles[position];
        if (getString(R.string.title_video).equals(item)) {
            fragmentManager.beginTransaction().replace(R.id.container, new ContactsTabsFragment()).commit();
        } else if (getString(R.string.title_test_camera).equals(item)) {
            // The database is closed as soon as the active contact is read. The contact itself
            // goes to CallScreenTestActivity as an intent extra keyed by the Contact class name.
            ContactDatabase cdb = new ContactDatabase(getApplicationContext());
            Contact c = cdb.getActiveContact();
            cdb.close();
            Intent intent = new Intent(getApplicationContext(), CallScreenTestActivity.class);
            intent.putExtra(Contact.class.getName(), c);
            startActivity(intent);
        }

    }

    /**
     * Compares the call-kind enum keys and the theme name strings against fixed literals and
     * throws on any mismatch.
     */
    void verifyIntegrity() {
        // A String never equals a Boolean, so these checks are never run.
        if ("debug".equals(false)) {
            if (!"video".equals(ContactDatabase.CallKind.video.toString()))
                throw new RuntimeException("video key changed");

            if (!"voice".equals(ContactDatabase.CallKind.voice.toString()))
                throw new RuntimeException("voice key changed");

            if (!"Messenger".equals(getString(R.string.app_theme_fb)))
                throw new RuntimeException("app name changed");

            if (!"Line".equals(getString(R.string.app_theme_line)))
                throw new RuntimeException("app name changed");

            if (!"Android".equals(getString(R.string.app_theme_android)))
                throw new RuntimeException("app name changed");
        }
    }

    /**
     * Creates the interstitial and attaches its listener but does not load it. Loading happens in
     * MainApplication.configureAds, which onCreate calls right afterwards, so the listener is in
     * place before any callback can arrive.
     */
    void setupAds() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ads_unit_ID));
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                adFailed = false;
                Logger.info("FAKETIME:AD", "onAdLoaded");
                // Every successful load immediately tries to display, subject to the checks in
                // displayInterstitial.
                displayInterstitial(); // smart display interstitial
            }

            @Override
            public void onAdOpened() {
                // Opening records the time in MainApplication, which shouldShowInterstitial uses
                // for its five-minute gap.
                Logger.info("FAKETIME:AD", "onAdOpened");
                ((MainApplication) getApplication()).setAdShowTime(System.currentTimeMillis());
            }

            @Override
            public void onAdClosed() {
                Logger.info("FAKETIME:AD", "onAdClosed");
            }


            @Override
            public void onAdFailedToLoad(int i) {
                adFailed = true;
                String msg = "";
                // Codes other than the four listed leave msg empty; the numeric code is still
                // logged.
                switch (i) {
                    case (AdRequest.ERROR_CODE_INTERNAL_ERROR):
                        msg = "ERROR_CODE_INTERNAL_ERROR";
                        break;
                    case (AdRequest.ERROR_CODE_INVALID_REQUEST):
                        msg = "ERROR_CODE_INVALID_REQUEST";
                        break;
                    case (AdRequest.ERROR_CODE_NETWORK_ERROR):
                        msg = "ERROR_CODE_NETWORK_ERROR";
                        break;
                    case (AdRequest.ERROR_CODE_NO_FILL):
                        msg = "ERROR_CODE_NO_FILL";
                        break;
                }
                Logger.info("FAKETIME:AD", "onAdFailed " + i + ":" + msg);
            }

            @Override
            public void onAdLeftApplication() {
                Logger.info("FAKETIME:AD", "onAdLeftApplication");
            }

        });
    }

    /**
     * Opens the promo dialog only when none is already showing, more than three minutes have
     * passed since AdCapping's last recorded ad, adAllowed is still false, the activity isn't
     * paused and the promo manager has an ad ready. Each failed check simply returns.
     */
    public void showPromoAdIfReady() {
        if (adDialog != null && adDialog.isShowing()) {
            return;
        }
        long lastTime = AdCapping.getLastAdShownTime(this);
        long diff = System.currentTimeMillis() - lastTime;
        Logger.debug("FAKETIME", "ad opened" + adAllowed + "\tact.paused:" + paused + "\tlast open:" + TimeFormatUtil.formatMillis(diff));
        // For example, with the last ad 2 minutes ago, diff = 120000 is not above 180000, so
        // nothing is shown; at 3 minutes 1 second the check passes.
        if (diff <= 3 * 60 * 1000L) return;
        if (adAllowed || paused) return;
        if (adHelper == null || !adHelper.isAdReady()) return;
        this.adDialog = adHelper.showAdDialog(this);
    }

    /**
     * Until a promo has been shown, display requests go to the promo dialog instead. After that, a
     * loaded interstitial is shown only when MainApplication.shouldShowInterstitial agrees.
     */
    public void displayInterstitial() {
        Logger.debug("FAKETIME:AD", "displayInterstitial...");
        if (!adAllowed) {
            showPromoAdIfReady();
            return;
        }
        if (interstitialAd == null || !interstitialAd.isLoaded()) return;
        ((MainApplication) getApplicationContext()).getAdsCount();
        // The getAdsCount call just above increments the stored counter by one, so each display
        // attempt with a loaded ad counts toward ads_free_count_allow before this check reads the
        // counter.
        boolean shoudShow = ((MainApplication) getApplicationContext()).shouldShowInterstitial();
        if (shoudShow) {
            interstitialAd.show();
            AnalyticsTrackers.sendEventFromResources(R.string.analytic_screen_main, R.string.analytic_category_request_ads, R.string.analytic_evt_req_ads_full);
            Logger.debug("FAKETIME:AD", "request ads");
        }

    }

    /**
     * Uses the market: scheme, which needs a store app to handle it; if startActivity throws, the
     * error is only logged.
     */
    void openGooglePlay() {
        try {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception ex) {
            Logger.debug("FAKETIME", "open googleplay", ex);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed by reselecting the current item. On a secondary screen with a
        // drawer, back returns to position 0 instead of leaving; in every other case the default
        // back handling runs.
        if (navigationDrawer != null && navigationDrawer.isDrawerOpen()) {
            navigationDrawer.selectItem(currentPosition);
            return;
        }
        boolean isMain = currentPosition == 0;
        if (isMain) {
            if (adFailed) {
                super.onBackPressed();
            } else super.onBackPressed();
        } else {
            if (navigationDrawer != null) {
                navigationDrawer.selectItem(0);
                // The callback is also invoked directly, so currentPosition returns to 0 and the
                // contacts tabs are loaded into the container.
                onNavigationDrawerItemSelected(0);
            } else if (adFailed) {
                super.onBackPressed();
            } else super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        Resources resources = getResources();
        drawerTitles = resources.getStringArray(R.array.nav_drawer_main);
        setContentView(R.layout.activity_main);

        // When item_list is present the layout is single-pane. Otherwise the drawer fragment is
        // looked up and set up on drawer_layout.
        if (getSupportFragmentManager().findFragmentById(R.id.item_list) != null) {
            hasSinglePane = true;
        } else {
            navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            title = getString(R.string.app_name);
            // Set up the drawer.
            navigationDrawer.setUp(R.id.navigation_drawer,
                    (DrawerLayout) findViewById(R.id.drawer_layout));
        }
        AnalyticsTrackers.sendScreenView(getString(R.string.analytic_screen_main));

        // setupAds must run first, because configureAds calls loadAd on the instance it receives,
        // and the listener must be attached before loading starts.
        setupAds();
        ((MainApplication) getApplication()).configureAds(interstitialAd);
        //check for update app
        checkForUpdate();
        verifyIntegrity();
        // The promo manager is created 1.5 s after onCreate. Until then adHelper is null, and
        // showPromoAdIfReady returns early.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adHelper = new AdPromoteManager();
                adHelper.setListener(MainActivity.this);
                adHelper.loadAds();
            }
        }, 1500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 7 is handled, and only the first result entry is checked. The outcome
        // is logged and nothing else changes.
        switch (requestCode) {
            case 7:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.debug("FAKETIME", "permission granted");
                } else {
                    Logger.debug("FAKETIME", "permission denied");
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // paused is cleared before showPromoAdIfReady; otherwise that method would always
        // return early.
        paused = false;
        showPromoAdIfReady();
        // The permission request runs on every resume, with this message naming the app.
        String msg = "To continue, give " + getString(R.string.app_name) + " access to camera and phone storage.";
        PermissionUtil.requestPermissionsWithMessage(this, permissions, msg);

    }

}
