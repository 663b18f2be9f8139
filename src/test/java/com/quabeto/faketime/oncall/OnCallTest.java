/*
 * Opens OnCallScreenActivity or VideoOnCallScreenActivity directly, with the contact and its
 * CallTheme as serializable extras, the same way accepting an incoming call does. The tests check
 * what each screen shows and how it ends. open fixes the theme, sets the activity up and runs
 * idle. tap fakes a touch on the video view, and pinnedToTheTop reads the layout rule that the tap
 * toggles.
 */
package com.quabeto.faketime.oncall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.quabeto.faketime.AppTest;
import com.quabeto.faketime.R;
import com.quabeto.faketime.contact.CallTheme;
import com.quabeto.faketime.contact.Contact;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

/** The voice and the video call screens, opened as accepting an incoming call opens them. */
public class OnCallTest extends AppTest {

    private static <T extends BaseOnCallActivity> T open(Class<T> screen, Contact contact) {
        // The theme is set on the contact before findThemeFor runs, so both extras describe the
        // same theme.
        contact.setThemeApp("Line");
        Intent intent = new Intent(app(), screen).putExtra(Contact.class.getName(), contact)
                .putExtra(CallTheme.class.getName(), app().findThemeFor(contact));
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private static void tap(VideoView view) {
        // A down and an up at the same point with zero times make up one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static boolean pinnedToTheTop(VideoView view) {
        // getRule returns 0 when ALIGN_PARENT_TOP is not set, so any other value means the view is
        // pinned to the top.
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_TOP) != 0;
    }

    @Test
    public void voiceCallShowsTheCallerAndAClockCountingEverySecond() throws Exception {
        OnCallScreenActivity call = open(OnCallScreenActivity.class, storedContact("1"));
        assertEquals("Mririan", ((TextView) call.findViewById(R.id.textViewCallerName)).getText().toString());
        ImageView photo = call.findViewById(R.id.imageViewProfile);
        assertEquals(R.drawable.contact_1, shadowOf(photo.getDrawable()).getCreatedFromResId());
        TextView clock = call.findViewById(R.id.textViewTimeClock);
        // The clock's timer runs on the wall clock.
        waitFor(() -> "0:02".equals(clock.getText().toString()));

        call.findViewById(R.id.imageViewCamera).performClick();
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
        // Resetting the toasts stops the mic check from passing on the camera button's toast.
        ShadowToast.reset();
        call.findViewById(R.id.imageViewMic).performClick();
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());

        call.findViewById(R.id.imageViewEndCall).performClick();
        // Ending the call writes one log entry under the Ads tag and finishes the screen.
        assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
        assertTrue(call.isFinishing());
    }

    @Test
    public void videoCallPlaysTheContactsVideoTogglesItsLayoutOnTapAndEndsWithIt() throws Exception {
        VideoOnCallScreenActivity bundled = open(VideoOnCallScreenActivity.class, storedContact("2"));
        VideoView video = bundled.findViewById(R.id.videoView);
        // A bundled contact's video plays from an android.resource URI built from the package name
        // and the raw resource id.
        assertEquals("android.resource://com.quabeto.faketime/" + R.raw.vid_2_minah, shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Only the change between taps is asserted: each tap flips whether the view is pinned to
        // the top, so two more taps restore the state after the first.
        tap(video);
        boolean pinned = pinnedToTheTop(video);
        tap(video);
        assertNotEquals(pinned, pinnedToTheTop(video));
        tap(video);
        assertEquals(pinned, pinnedToTheTop(video));
        // Calling the completion listener by hand stands for the video ending, and that finishes
        // the screen.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(bundled.isFinishing());

        File file = new File(app().getCacheDir(), "own.mp4");
        file.createNewFile();
        // For a user contact, the file path itself becomes the video URI.
        VideoOnCallScreenActivity user = open(VideoOnCallScreenActivity.class, saveUserContact("own", "Own", file.getPath()));
        assertEquals(file.getPath(), shadowOf((VideoView) user.findViewById(R.id.videoView)).getVideoURIString());
    }
}
