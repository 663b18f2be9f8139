/*
 * Runs a fake in-call screen. onCreate reads a CallTheme and a Contact from the launching Intent
 * and calls the subclass's setupViews to inflate the layout. It then wires the end-call button,
 * shows the caller name, starts a clock that ticks once per second, begins loading an interstitial
 * ad and sets window flags so the screen shows over the lock screen. Ending the call goes through
 * displayInterstitial: if the ad has loaded, it is shown and its close callback finishes the
 * activity; if not, the activity finishes at once. onDestroy cancels the timer.
 */
package com.quabeto.faketime.oncall;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.quabeto.faketime.AnalyticsTrackers;
import com.quabeto.faketime.MainApplication;
import com.quabeto.faketime.R;
import com.quabeto.faketime.contact.CallTheme;
import com.quabeto.faketime.contact.Contact;

import java.util.Timer;

import net.brivabex.util.Logger;

public abstract class BaseOnCallActivity extends FragmentActivity implements
        View.OnClickListener {

    protected TextView callerNameView;
    protected Contact contact;
    protected TextView clockView;
    protected CallTheme theme;
    protected View wechatBackgroundView;
    protected InterstitialAd interstitialAd;
    /**
     * Set by the ad listener: true after a failed load, false after a successful load or when a
     * new request starts.
     */
    protected boolean adFailed;
    /**
     * Drives CallTimerTask for the clock view; created in onCreate, then cancelled and cleared in
     * onDestroy.
     */
    private Timer timer;

    /**
     * Called from onCreate after theme and contact are read and before any findViewById, so
     * implementations must call setContentView here and may use theme and contact.
     */
    abstract void setupViews();

    /**
     * Loading is asynchronous, so the ad may not be ready when the user ends the call;
     * displayInterstitial checks isLoaded for that reason.
     */
    void initAds() {
        // Create the interstitial.
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.ads_unit_ID));

        // Create ad listener.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adFailed = false;
                Logger.info("FAKETIME:AD", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorcode) {
                adFailed = true;
                String errorMessage = "";
                // The code is mapped to a name for the log only; codes outside these four cases
                // leave the name empty.
                switch (errorcode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        errorMessage = "ERROR_CODE_INTERNAL_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        errorMessage = "ERROR_CODE_INVALID_REQUEST";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        errorMessage = "ERROR_CODE_NETWORK_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        errorMessage = "ERROR_CODE_NO_FILL";
                        break;
                }
                Logger.info("FAKETIME:AD", "onAdFailed " + errorcode + ":"
                        + errorMessage);

            }

            @Override
            public void onAdOpened() {
                ((MainApplication) getApplication()).setAdShowTime(System.currentTimeMillis());
                Logger.info("FAKETIME:AD", "onAdOpened");
            }

            @Override
            public void onAdClosed() {
                Logger.info("FAKETIME:AD", "onAdClosed");
                // Closing the ad ends the call screen; when an ad was shown, displayInterstitial
                // leaves finishing to this callback.
                finish();
            }

            @Override
            public void onAdLeftApplication() {
                Logger.info("FAKETIME", "onAdLeftApplication");
            }
        });
        // Reset before the request so the flag describes this load and not an earlier one.
        adFailed = false;
        AdRequest.Builder builder = new AdRequest.Builder();
        String[] testDevices = getResources().getStringArray(
                R.array.ads_test_devices);
        // Each ID in the resource array is registered as a test device, so those devices receive
        // test ads.
        for (String deviceId : testDevices) {
            builder.addTestDevice(deviceId);
        }
        AdRequest adRequest = builder.build();

        interstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the ad and sends an analytics event if the ad has loaded, otherwise finishes straight
     * away, so ending the call leaves the screen either way.
     */
    public void displayInterstitial() {
        Logger.debug("FAKETIME:AD", "displayInterstitial...");
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            ((MainApplication) getApplicationContext()).getAdsCount();
            interstitialAd.show();
            AnalyticsTrackers.sendEventFromResources(
                    R.string.analytic_screen_oncall,
                    R.string.analytic_category_request_ads,
                    R.string.analytic_evt_req_ads_full);
            Logger.debug("FAKETIME:AD", "request ads");
        } else {
            finish();
        }
    }

    /**
     * Back is swallowed so the screen can be left only through the end-call button or, in the
     * video variant, by the video reaching its end.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public void onClick(View v) {
        // onCreate here registers this listener only on the end-call button; the camera and mic
        // cases show a placeholder toast.
        switch (v.getId()) {

            case R.id.imageViewCamera:
                try {
                    Context context = getApplicationContext();
                    Toast toast = Toast.makeText(context, "Coming soon",
                            Toast.LENGTH_LONG);
                    toast.show();
                } catch (Exception e) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "Save failed " + e.getMessage(), Toast.LENGTH_LONG);
                    toast.show();
                    Logger.error("FAKETIME", "Sav failed!", e);
                }
                break;

            case R.id.imageViewMic:
                Context contextMic = getApplicationContext();
                Toast toastMic = Toast.makeText(contextMic, "Coming soon",
                        Toast.LENGTH_LONG);
                toastMic.show();
                break;

            case R.id.imageViewEndCall:
                // displayInterstitial may call finish(), but finish does not return early, so the
                // analytics event below is still sent.
                displayInterstitial();
                AnalyticsTrackers.sendEventFromResources(
                        R.string.analytic_screen_oncall,
                        R.string.analytic_category_oncall_action,
                        R.string.analytic_evt_oncall_action_endcall);

                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are Serializable and keyed by class name; they must be set before
        // setupViews, because subclasses inflate the theme's layout from them.
        this.theme = (CallTheme) getIntent().getSerializableExtra(
                CallTheme.class.getName());
        this.contact = (Contact) getIntent().getSerializableExtra(
                Contact.class.getName());
        setupViews();

        // Every theme layout must contain this id, or setOnClickListener is called on null and
        // throws NullPointerException.
        findViewById(R.id.imageViewEndCall).setOnClickListener(this);

        clockView = (TextView) findViewById(R.id.textViewTimeClock);
        callerNameView = (TextView) findViewById(R.id.textViewCallerName);

        // The null checks make the caller name and clock optional in a layout; when the name view
        // exists, contact must be non-null.
        if (callerNameView != null) {
            callerNameView.setText(contact.getName());
        }
        if (clockView != null) {
            if (timer == null) {
                timer = new Timer();
            } else {
                timer.cancel();
            }
            // Runs with no delay and a period of 1000 ms; because the task increments before
            // formatting, the clock shows 1 second at once, then 2 about a second later.
            timer.schedule(new CallTimerTask(clockView), 0, 1000);
        }
        // Loading starts at creation, so the ad has the whole call to finish loading.
        initAds();
        AnalyticsTrackers.sendScreenView(getString(R.string.analytic_screen_oncall));
        // Lets the screen appear over the keyguard, dismiss it and turn the display on, the way a
        // real incoming call does.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks, so no task keeps posting to the clock of a destroyed
        // activity.
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        super.onDestroy();
    }

}
