/*
 * Runs one fake incoming call on screen. onCreateView reads the contact, theme, call kind and
 * layout id that IncomingCallActivity put in the arguments, inflates the layout, starts the ring,
 * arms a 45-second auto-decline timer and starts loading an interstitial ad; onResume then fills
 * in name, number and photo. Accept, decline and the timer all stop the ring. Decline and the
 * timer end through finishOrShowAd, so an ad that finished loading is shown before the activity
 * closes, while accept opens the on-call screen and finishes right away.
 */
package com.quabeto.faketime.incoming;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.quabeto.faketime.AnalyticsTrackers;
import com.quabeto.faketime.MainApplication;
import com.quabeto.faketime.R;
import com.quabeto.faketime.contact.CallTheme;
import com.quabeto.faketime.contact.Contact;
import com.quabeto.faketime.database.ContactDatabase;
import com.quabeto.faketime.oncall.OnCallScreenActivity;
import com.quabeto.faketime.oncall.VideoOnCallScreenActivity;
import com.quabeto.faketime.photo.PhotoLoader;
import com.quabeto.faketime.photo.RoundPhotoRenderer;

import java.util.Timer;
import java.util.TimerTask;

import net.brivabex.util.Logger;

public class IncomingCallFragment extends Fragment implements View.OnClickListener {

    /**
     * Contact and theme come from the arguments in onCreateView; accept forwards both to the
     * on-call screen.
     */
    protected Contact callRecord;
    protected CallTheme callTheme;
    /**
     * Set from the "FakeCallType" argument; decides whether accept opens the voice or the video
     * on-call activity.
     */
    protected ContactDatabase.CallKind callType;


    protected ImageView avatarView;
    protected View backgroundView;
    protected TextView nameView;
    protected TextView numberView;
    /**
     * Created in scheduleAutoDecline, which onCreateView calls before any click can arrive, so
     * onClick and onDestroyView have a timer to cancel.
     */
    protected Timer autoDeclineTimer;

    /**
     * Current ring player, or null when nothing rings; stopRingtone releases it and clears the
     * field.
     */
    protected MediaPlayer ringtonePlayer;


    /**
     * Plays the device's default ringtone on the ring stream, looping. When the ring volume is 0
     * nothing is prepared or started, so a silenced phone stays silent; any failure is swallowed
     * and the call screen shows without sound.
     */
    private void startRingtone() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            ringtonePlayer = new MediaPlayer();
            ringtonePlayer.setDataSource(getActivity(), notification);

            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                ringtonePlayer.setLooping(true);
                ringtonePlayer.prepare();
                ringtonePlayer.start();
            }

        } catch (Exception ex) {
            //Ignored: Do nothing.
        }
    }

    /**
     * Stops and releases the player and then clears the field, so a second call, as the several
     * end paths can make, does nothing.
     */
    void stopRingtone() {
        if (ringtonePlayer != null) {
            if (ringtonePlayer.isPlaying())
                ringtonePlayer.stop();
            ringtonePlayer.release();
        }
        ringtonePlayer = null;
    }


    /*
	 *  AdMob
	 */

    private InterstitialAd interstitialAd;
    /**
     * Set by the ad listener: false when an ad loads, true when a load fails.
     */
    boolean adFailed;

    /**
     * When interstitialAd.isLoaded() is true the ad is shown and the activity stays open; the
     * listener's onAdClosed() finishes it. Otherwise the activity finishes at once.
     */
    public void finishOrShowAd() {
        if( interstitialAd!=null && interstitialAd.isLoaded()  ) {
            ((MainApplication)getActivity().getApplicationContext()).getAdsCount();

            interstitialAd.show();

            AnalyticsTrackers.sendEventFromResources(R.string.analytic_screen_incoming_call,
                    R.string.analytic_category_request_ads,
                    R.string.analytic_evt_req_ads_full);

            Logger.debug("FAKETIME", "request ads");
        }
        else
            getActivity().finish();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle args = getArguments();

        callRecord = (Contact) args.getSerializable(Contact.class.getName());
        callTheme = (CallTheme) args.getSerializable(CallTheme.class.getName());

        // A missing argument counts as voice: with no "FakeCallType" the call kind becomes voice.
        String fakeCallType = args.getString("FakeCallType", ContactDatabase.CallKind.voice.toString());
        switch (fakeCallType) {
            case "voice":
                this.callType = ContactDatabase.CallKind.voice;
                break;
            case "video":
                this.callType = ContactDatabase.CallKind.video;
                break;
            default:
                //Ignored: Do nothing.
        }

        // Without a layout argument the white circle-profile layout is used.
        int layout = args.getInt("layout", R.layout.fragment_incomingcall_screen_circirprofile_white);
        View view = null;
        try {
            view = inflater.inflate(layout, container, false);
        } catch
                (Exception ex) {
            Logger.debug("FAKETIME", ex.getMessage(), ex);
        }

        // If the themed layout fails to inflate or has no decline button, the default layout is
        // used, so the decline and accept lookups below find their views.
        if( view == null || view.findViewById(R.id.incomingDecline)==null )
            view = inflater.inflate(R.layout.fragment_incomingcall_screen_circirprofile_white, container, false);

        backgroundView = view.findViewById(R.id.viewWechatBackground);
        avatarView = (ImageView) view.findViewById(R.id.imageViewProfile);
        nameView = (TextView) view.findViewById(R.id.textViewCallerName);
        numberView = (TextView) view.findViewById(R.id.textViewPhoneNumber);

        view.findViewById(R.id.incomingDecline).setOnClickListener(this);
        view.findViewById(R.id.incomingAccept).setOnClickListener(this);

        playCallSound(callTheme);
        scheduleAutoDecline();

        /*
         * Ads
         */

        interstitialAd  = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getString(R.string.ads_unit_ID));

        // The listener closes the activity once a shown ad is dismissed; the try covers a fragment
        // already detached, when getActivity() returns null.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adFailed = false;
                Logger.info("FAKETIME:AD", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int error) {
                adFailed = true;
                String message = "";
                // Maps the ad error code to a name for the log; other codes leave the message
                // empty.
                switch (error) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        message = "ERROR_CODE_INTERNAL_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        message = "ERROR_CODE_INVALID_REQUEST";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        message = "ERROR_CODE_NETWORK_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        message = "ERROR_CODE_NO_FILL";
                        break;
                }
                Logger.info("FAKETIME:AD", "onAdFailed " + error + ":"+ message);

            }

            @Override
            public void onAdOpened() {
                Logger.info("FAKETIME:AD", "onAdOpened");
            }

            @Override
            public void onAdClosed() {
                Logger.info("FAKETIME:AD", "onAdClosed");
                try {
                    getActivity().finish();
                } catch(Exception ignored) { }
            }

            @Override
            public void onAdLeftApplication() {
                Logger.info("FAKETIME:AD", "onAdLeftApplication");
            }
        });

        adFailed = false;
        AdRequest.Builder builder = new AdRequest.Builder();
            // Each id in the ads_test_devices array is registered as a test device before the
            // request is built.
            for (String deviceId : getResources().getStringArray(R.array.ads_test_devices)
                    )
                {
                    builder.addTestDevice(deviceId);
                }
        AdRequest request = builder .build();


        // Loading starts now, so the ad has the length of the call to arrive before finishOrShowAd
        // checks isLoaded().
        interstitialAd.loadAd(request);

        return view;
    }


    /*
	 * Auto hang-up
	 */
    protected void scheduleAutoDecline() {
        // A java.util.Timer runs its task on its own background thread, not on the main thread.
        autoDeclineTimer = new Timer();
        // Fires once after 45000 ms, that is 45 seconds with no answer.
        autoDeclineTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // View work is posted through avatarView to the main thread: stopping the player
                // and finishing the activity must not run on the timer thread.
                avatarView.post(new Runnable() {
                    public void run() {
                        stopRingtone();
                    }
                });

                // A detached fragment has no activity, so the finish step is skipped then.
                if( getActivity()!=null ) {
                    avatarView.post(new Runnable() {
                        public void run() {
                            finishOrShowAd();
                        }
                    });
                }

                // This analytics event is sent from the timer thread itself.
                AnalyticsTrackers.sendEventFromResources(R.string.analytic_screen_incoming_call,
                        R.string.analytic_category_incoming_call_response,
                        R.string.analytic_evt_incall_response_autostop);
            }
        }, 45000);
    }

    /**
     * Chooses the ring: no theme or the Android theme plays the system ringtone through
     * startRingtone, any other theme loops its own theme.ringtone resource. If that fails, for
     * example when MediaPlayer.create returns null and start() throws, the system ringtone is
     * tried instead.
     */
    protected void playCallSound(CallTheme theme) {
        try {
            if (theme == null) {

                startRingtone();

            } else if (!theme.name.equals( getString(R.string.app_theme_android) ) ) {
                ringtonePlayer = MediaPlayer.create(getActivity(), theme.ringtone);
                ringtonePlayer.setLooping(true); // Set looping
                ringtonePlayer.start();

            } else {
                startRingtone();
            }
        } catch (Exception ex) {
            Logger.debug("FAKETIME", ex.getMessage(), ex);
            startRingtone();
        }
    }


    /*
	 * Button click Handler
	 */
    @Override
    public void onClick(View src) {
        // Both buttons first cancel the timer and stop the ring, so no auto-decline fires after
        // the user has answered.
        switch (src.getId()) {
            case R.id.incomingDecline:
                try {
                    autoDeclineTimer.cancel();

                    stopRingtone();
                } catch (Exception ex) {
                    Logger.debug("FAKETIME", ex.getMessage(), ex);
                }
                AnalyticsTrackers.sendEventFromResources(R.string.analytic_screen_incoming_call,
                        R.string.analytic_category_incoming_call_response,
                        R.string.analytic_evt_incall_response_reject);
                // Decline may show the ad before closing; accept below does not.
                finishOrShowAd();
                break;
            case R.id.incomingAccept:
                try {
                    autoDeclineTimer.cancel();

                    stopRingtone();
                } catch (Exception ex) {
                    Logger.debug("FAKETIME", ex.getMessage(), ex);
                }

		/*
         * Accept Button Action
		 */
                Intent goToSingleUserScreen = new Intent(getActivity(),
                        callType.equals(ContactDatabase.CallKind.voice)
                                ? OnCallScreenActivity.class
                                : VideoOnCallScreenActivity.class);

                // A voice call opens OnCallScreenActivity and a video call
                // VideoOnCallScreenActivity; contact and theme travel as extras keyed by class
                // name, the same keys the fragment arguments use.
                goToSingleUserScreen.putExtra(Contact.class.getName(), callRecord);
                goToSingleUserScreen.putExtra(CallTheme.class.getName(), callTheme);

                startActivity(goToSingleUserScreen);
                AnalyticsTrackers.sendEventFromResources(R.string.analytic_screen_incoming_call,
                        R.string.analytic_category_incoming_call_response,
                        R.string.analytic_evt_incall_response_accept);
                // This activity finishes right after starting the next one, so back from the
                // on-call screen does not return here.
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    /**
     * A screen destroyed while it rings, as on rotation or when it closes, stops its ringtone and
     * its auto-decline timer, whose thread would otherwise outlive it.
     */
    @Override
    public void onDestroyView() {
        autoDeclineTimer.cancel();
        stopRingtone();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The views are filled from callRecord on every resume.
        nameView.setText(callRecord.getName());
        numberView.setText(callRecord.getNumber());
        PhotoLoader.showPhotoDefault(getActivity(), avatarView, callRecord);
        // For the WeChat theme the photo is redrawn with rounded corners and a blurred copy fills
        // backgroundView, which that layout has to hold as an ImageView for the cast to work.
        if( getString(R.string.app_theme_wechat).equals(callRecord.getThemeApp()) ) {
            RoundPhotoRenderer.renderRoundPhoto(getActivity(), avatarView, (ImageView) backgroundView, callRecord);
        }
    }
}
