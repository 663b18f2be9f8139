/*
 * Starts IncomingCallActivity through Robolectric with a FakeCallType extra, then inspects the
 * IncomingCallFragment placed in R.id.frameCallingScreen. The helpers chain as follows:
 * activeContact saves an asset contact as active with a given theme, ringing builds and sets up
 * the activity, call also runs idle, and screen fetches the fragment. activeContact has to run
 * before ringing, because the screen is built for whichever contact is active at that moment. Each
 * test then checks the fragment's views, its background color or its ring player.
 */
package com.quabeto.faketime.incoming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabeto.faketime.AppTest;
import com.quabeto.faketime.R;
import com.quabeto.faketime.contact.CallTheme;
import com.quabeto.faketime.contact.Contact;
import com.quabeto.faketime.database.ContactDatabase;
import com.quabeto.faketime.database.ContactDatabase.ContactSource;
import com.quabeto.faketime.oncall.OnCallScreenActivity;
import com.quabeto.faketime.oncall.VideoOnCallScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The incoming call screen, as the call settings start it for the active contact. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncomingCallTest extends AppTest {

    @Before
    public void everySoundPlays() {
        // Gives every data source a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare and play any ringtone source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Makes the asset contact uid the active one, with the given theme. */
    static Contact activeContact(String uid, String theme) {
        Contact contact = storedContact(uid);
        contact.setThemeApp(theme);
        contact.setActive(true);
        new ContactDatabase(app()).saveContact(contact, ContactSource.asset);
        return contact;
    }

    /**
     * setup() takes the activity through create, start and resume. Work it queues may still be
     * pending, which is why call adds idle.
     */
    static ActivityController<IncomingCallActivity> ringing(String kind) {
        Intent intent = new Intent(app(), IncomingCallActivity.class).putExtra("FakeCallType", kind);
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
    }

    static IncomingCallActivity call(String kind) {
        IncomingCallActivity activity = ringing(kind).get();
        idle();
        return activity;
    }

    static IncomingCallFragment screen(IncomingCallActivity activity) {
        return (IncomingCallFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameCallingScreen);
    }

    /**
     * Casts the fragment root's background to ColorDrawable, so it only works for themes whose
     * background is a plain color.
     */
    private static int background(IncomingCallFragment screen) {
        return ((ColorDrawable) screen.getView().getBackground()).getColor();
    }

    @Test
    public void voiceCallShowsTheThemeLayoutTheContactAndRingsTheThemeSound() {
        activeContact("1", "Messenger");
        IncomingCallFragment screen = screen(call("voice"));
        assertEquals(IncomingCallFragment.class, screen.getClass());
        // For this theme the test checks the background color, the caller name, the number, the
        // avatar resource and a ringtone from a raw resource that plays and loops.
        assertEquals(0xFF0084FF, background(screen));
        assertEquals("Mririan", ((TextView) screen.getView().findViewById(R.id.textViewCallerName)).getText().toString());
        assertEquals("+0-000-0000-01", screen.numberView.getText().toString());
        assertEquals(R.drawable.contact_1, shadowOf(screen.avatarView.getDrawable()).getCreatedFromResId());
        assertEquals(R.raw.call_hangouts, shadowOf(screen.ringtonePlayer).getSourceResId());
        assertTrue(screen.ringtonePlayer.isPlaying() && screen.ringtonePlayer.isLooping());
    }

    @Test
    public void eachThemeHasItsScreenAndTheAndroidThemeRingsTheSystemRingtone() {
        activeContact("2", "Line");
        // A video call with this theme gets the VideoIncomingCallFragment subclass.
        IncomingCallFragment line = screen(call("video"));
        assertEquals(VideoIncomingCallFragment.class, line.getClass());
        assertEquals(0xFF1A237E, background(line));

        activeContact("3", "Android");
        // The Android theme rings the device's default ringtone URI instead of a raw resource,
        // compared as a DataSource.
        IncomingCallFragment android = screen(call("voice"));
        assertEquals(0xFFFFFFFF, background(android));
        assertEquals(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                shadowOf(android.ringtonePlayer).getDataSource());

        activeContact("1", "WeChat");
        IncomingCallFragment wechat = screen(call("voice"));
        // For this theme the avatar is a BitmapDrawable 280 pixels wide, and the background view
        // holds a bitmap drawable.
        assertEquals(280, ((BitmapDrawable) wechat.avatarView.getDrawable()).getBitmap().getWidth());
        assertTrue(((ImageView) wechat.backgroundView).getDrawable() instanceof BitmapDrawable);

        // A theme that is not in the list gets the first one.
        activeContact("4", "Unknown app");
        // An unlisted theme name gives the same background color as the first test's theme.
        assertEquals(0xFF0084FF, background(screen(call("voice"))));
        // findThemeFor matches a theme name regardless of letter case and surrounding spaces.
        assertEquals("WeChat", app().findThemeFor(activeContact("4", " wechat ")).name);
    }

    @Test
    public void declineStopsTheRingShowsTheLoadedInterstitialAndCloses() {
        activeContact("1", "Messenger");
        IncomingCallActivity incoming = call("voice");
        IncomingCallFragment screen = screen(incoming);
        // Declining clears ringtonePlayer, writes one log entry under the Ads tag and finishes the
        // activity.
        screen.getView().findViewById(R.id.incomingDecline).performClick();
        assertNull(screen.ringtonePlayer);
        assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
        assertTrue(incoming.isFinishing());
    }

    @Test
    public void aScreenDestroyedWhileRingingStopsItsRing() {
        activeContact("1", "Messenger");
        ActivityController<IncomingCallActivity> ringing = ringing("voice");
        MediaPlayer ring = screen(ringing.get()).ringtonePlayer;
        // Taking the controller through pause, stop and destroy without declining still puts the
        // player in the END state, which a released MediaPlayer reaches.
        ringing.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
    }

    @Test
    public void acceptOpensTheVoiceOrVideoCallWithTheContactAndTheme() {
        activeContact("2", "Line");
        // Each pair maps a call kind to the on-call activity that accepting it must start.
        String[][] kinds = {{"voice", OnCallScreenActivity.class.getName()}, {"video", VideoOnCallScreenActivity.class.getName()}};
        for (String[] kind : kinds) {
            IncomingCallActivity incoming = call(kind[0]);
            screen(incoming).getView().findViewById(R.id.incomingAccept).performClick();
            assertTrue(incoming.isFinishing());
            // Both the contact and its CallTheme reach the on-call screen as serializable extras.
            Intent onCall = shadowOf(incoming).getNextStartedActivity();
            assertEquals(kind[1], onCall.getComponent().getClassName());
            assertEquals("Minah", ((Contact) onCall.getSerializableExtra(Contact.class.getName())).getName());
            assertEquals("Line", ((CallTheme) onCall.getSerializableExtra(CallTheme.class.getName())).name);
        }
    }

    @Test
    public void anUnansweredCallDeclinesItselfAfter45Seconds() throws Exception {
        activeContact("1", "Messenger");
        IncomingCallActivity incoming = call("voice");
        // The app's timer runs on the wall clock.
        Thread.sleep(44_000);
        // 44 seconds is just under the 45-second limit, so the call must still be ringing. waitFor
        // then waits until the activity finishes without a tap.
        idle();
        assertTrue(!incoming.isFinishing());
        waitFor(incoming::isFinishing);
        // The timed decline also clears the ring player.
        assertNull(screen(incoming).ringtonePlayer);
    }
}
