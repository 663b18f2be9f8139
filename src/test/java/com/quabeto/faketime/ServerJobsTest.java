/*
 * Runs the main screen against a local stub server process to check the update check and the promo
 * ads it fetches over the network. Each test starts the server in try-with-resources, sometimes
 * with one data file replaced, so the process is stopped when the test ends. It then opens the
 * main screen and waits on a request counter until the background answer has arrived, and only
 * then reads dialogs and started intents. The time of the last successful update check is kept in
 * the contact database, and the promo cap reads a time from default shared preferences. Tests read
 * or move these values to cross those limits.
 */
package com.quabeto.faketime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.quabeto.faketime.database.ContactDatabase;

import net.brivabex.views.AdDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The update check and the promo ads of the main screen, against the server of stubs/server. */
public class ServerJobsTest extends AppTest {

    /**
     * A release list with a single critical entry whose version code, 5, is above the installed 1.
     * It replaces the shipped releases file.
     */
    private static final String CRITICAL_ONLY = "[{\"packageName\": \"com.quabeto.faketime\", \"name\": \"faketime\","
            + " \"versionCode\": 5, \"versionName\": \"2.0\", \"updateType\": \"critical\", \"releaseNote\": \"Urgent\"}]";

    /** Opens the main screen and returns once its update request has been answered. */
    private static ActivityController<MainActivity> openMainChecked() throws InterruptedException {
        // The counter is obtained before the activity is built, so a request that finishes during
        // setup is still counted.
        AtomicInteger finished = finishedRequests("check_for_update");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Blocks until at least one update request has finished, whether it succeeded or failed.
        waitFor(() -> finished.get() >= 1);
        return main;
    }

    /** Opens the main screen and lets its promo manager, started 1.5 s later, get its answer. */
    private static ActivityController<MainActivity> openMainWithPromo() throws InterruptedException {
        AtomicInteger finished = finishedRequests("promote");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Advances the main looper by 1.5 s so that the delayed promo start runs; only after that
        // is there a request to wait for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitFor(() -> finished.get() >= 1);
        return main;
    }

    private static String startedUri(ActivityController<MainActivity> main) {
        // getNextStartedActivity takes intents off a queue, so each call reads the next one in
        // order.
        return shadowOf(main.get()).getNextStartedActivity().getDataString();
    }

    @Test
    public void newerGeneralReleaseOffersDownloadAndNextTimeThenWaitsTheConfiguredDays() throws Exception {
        try (StubServer server = new StubServer()) {
            ActivityController<MainActivity> main = openMainChecked();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The message comes from the shipped release data. A general release also offers a
            // "Next time" button.
            assertEquals("Two new call themes.", shadowOf(dialog).getMessage().toString());
            assertEquals("Next time", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
            // The neutral button opens the store page and dismisses the dialog.
            click(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
            assertEquals("market://details?id=com.quabeto.faketime", startedUri(main));
            assertFalse(dialog.isShowing());

            // A successful check stores a positive timestamp, which the second main screen below
            // relies on to skip its check.
            long checked = ContactDatabase.getLastUpdateCheck(app());
            assertTrue(checked > 0);
            AtomicInteger finished = finishedRequests("check_for_update");
            Robolectric.buildActivity(MainActivity.class).setup();
            // The sleep gives a request time to finish if one had been sent. The counter staying
            // at zero and the latest dialog being the same object show that no check ran and no
            // new dialog appeared.
            Thread.sleep(300);
            idle();
            assertEquals(0, finished.get());
            assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void criticalReleaseOffersOnlyTheDownload() throws Exception {
        try (StubServer server = StubServer.withData("releases.json", CRITICAL_ONLY)) {
            openMainChecked();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Urgent", shadowOf(dialog).getMessage().toString());
            // A critical release hides the postpone button and leaves only the download button
            // visible.
            assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        }
    }

    @Test
    public void noReleaseNewerThanTheAppShowsNothing() throws Exception {
        // Raising the installed version code to 3 leaves no shipped release newer than the app, so
        // the answered check shows nothing.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 3;
        try (StubServer server = new StubServer()) {
            openMainChecked();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void serverDownShowsNothingAndTheNextLaunchChecksAgain() throws Exception {
        // No server runs yet, so the request fails. The counter still reaches one, no dialog
        // appears, and the last-check time stays 0.
        openMainChecked();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, ContactDatabase.getLastUpdateCheck(app()));

        try (StubServer server = new StubServer()) {
            // With the server up, a new launch checks again and now shows a dialog.
            openMainChecked();
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void promoDialogShowsTheDownloadedAdAndLeadsToItsStorePage() throws Exception {
        try (StubServer server = new StubServer()) {
            ActivityController<MainActivity> main = openMainWithPromo();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof AdDialog);
            assertTrue(dialog.isShowing());
            ImageView image = dialog.findViewById(R.id.imageViewAd);
            // The shown picture is the downloaded ad image, 600 px wide, not a placeholder.
            assertEquals(600, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

            // Tapping the picture closes the dialog and opens the store page of the advertised
            // app.
            click(image);
            assertFalse(dialog.isShowing());
            assertEquals("market://details?id=net.brivabex.anomaly", startedUri(main));
        }
    }

    @Test
    public void promoButtonsCloseOrOpenTheStoreAndTheDialogWaitsThreeMinutes() throws Exception {
        try (StubServer server = new StubServer()) {
            ActivityController<MainActivity> first = openMainWithPromo();
            Dialog dialog = ShadowDialog.getLatestDialog();
            click(dialog.findViewById(R.id.imageViewClose));
            assertFalse(dialog.isShowing());
            // Drains every intent the close started; none may carry a data URI, so closing never
            // opens a store page.
            for (Intent started; (started = shadowOf(first.get()).getNextStartedActivity()) != null; )
                assertNull(started.getData());

            // A new main screen within 3 minutes loads the ad not yet shown, but does not show it;
            // loading again downloads its picture anew.
            ActivityController<MainActivity> second = openMainWithPromo();
            // Within the three-minute cap the second screen shows no new dialog, so the latest
            // dialog is still the first one.
            assertSame(dialog, ShadowDialog.getLatestDialog());
            AtomicInteger reloaded = finishedRequests("promote");
            // A manual reload must complete one more promote request.
            second.get().adHelper.loadAds();
            waitFor(() -> reloaded.get() >= 1);

            // The app reads the wall clock: the last promo is moved back past the 3 minutes instead.
            PreferenceManager.getDefaultSharedPreferences(app()).edit()
                    .putLong("pref_capping_ads_pmt", System.currentTimeMillis() - 181_000).commit();
            while (shadowOf(second.get()).getNextStartedActivity() != null) ;
            // The stored time now lies 181 s back, past the 180 s cap, and earlier started intents
            // have been drained. A pause and resume of the second screen then shows a fresh ad
            // dialog.
            second.pause().resume();
            Dialog later = ShadowDialog.getLatestDialog();
            assertTrue(later instanceof AdDialog && later != dialog && later.isShowing());
            ImageView image = later.findViewById(R.id.imageViewAd);
            // The picture in the new dialog is not recycled, so it can still be drawn.
            assertFalse(((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());
            // The store button closes the dialog and opens the page of the ad it shows.
            click(later.findViewById(R.id.imageViewGooglePlayStore));
            assertFalse(later.isShowing());
            assertEquals("market://details?id=net.brivabex.fm", nextStarted(second.get()).getDataString());
        }
    }

    @Test
    public void answerWithoutAdsShowsNoPromo() throws Exception {
        try (StubServer server = StubServer.withData("ads.json", "[]")) {
            openMainWithPromo();
            // An empty ad list leaves the latest dialog, if any, not an ad dialog.
            assertFalse(ShadowDialog.getLatestDialog() instanceof AdDialog);
        }
    }
}
