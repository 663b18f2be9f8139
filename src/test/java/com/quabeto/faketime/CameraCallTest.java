package com.quabeto.faketime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.VideoView;

import com.quabeto.faketime.contact.Contact;
import com.quabeto.faketime.database.ContactDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

/** The camera video call and its test screen from the drawer: the contact's video beside the front camera. */
public class CameraCallTest extends AppTest {

    private static void assertPlaysBesideTheFrontCamera(Activity screen, Contact contact) {
        VideoView video = screen.findViewById(R.id.videoView);
        assertEquals("android.resource://com.quabeto.faketime/" + contact.getMainVideo().getRaw(),
                shadowOf(video).getVideoURIString());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        FrameLayout preview = screen.findViewById(R.id.camera_preview);
        assertTrue(preview.getChildAt(0) instanceof SurfaceView);
    }

    @Test
    public void cameraCallPlaysTheContactsVideoAndEndsOnEndCallOrTheVideosEnd() {
        Contact contact = new ContactDatabase(app()).getActiveContact();
        Intent intent = new Intent(app(), FaceTimeCallScreenActivity.class).putExtra(Contact.class.getName(), contact);
        FaceTimeCallScreenActivity call = Robolectric.buildActivity(FaceTimeCallScreenActivity.class, intent).setup().get();
        idle();
        assertPlaysBesideTheFrontCamera(call, contact);
        call.findViewById(R.id.imageViewEndCall).performClick();
        assertTrue(call.isFinishing());

        FaceTimeCallScreenActivity watched = Robolectric.buildActivity(FaceTimeCallScreenActivity.class, intent).setup().get();
        shadowOf((VideoView) watched.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        assertTrue(watched.isFinishing());
    }

    @Test
    public void cameraTestFromTheDrawerShowsTheActiveContactWithoutAds() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView items = main.findViewById(R.id.listView);
        items.performItemClick(null, 1, 1);
        Intent intent = nextStarted(main);
        CallScreenTestActivity test = Robolectric.buildActivity(CallScreenTestActivity.class, intent).setup().get();
        idle();
        assertPlaysBesideTheFrontCamera(test, new ContactDatabase(app()).getActiveContact());
        test.findViewById(R.id.imageViewEndCall).performClick();
        assertTrue(test.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("Ads").isEmpty());
    }
}
