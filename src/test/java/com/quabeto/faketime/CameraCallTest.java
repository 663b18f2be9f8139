/*
 * Tests the camera call screen and the drawer's camera test screen. Each plays the contact's raw
 * video and previews the front camera in a SurfaceView. Robolectric gets two fake cameras. It
 * fires no surface callbacks itself, so surface drives them by hand. sharedCamera reads the static
 * camera field each screen class keeps, to follow the camera through surface loss, return and
 * destruction.
 */
package com.quabeto.faketime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.VideoView;

import com.quabeto.faketime.contact.Contact;
import com.quabeto.faketime.database.ContactDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.List;

/** The camera video call and its test screen from the drawer: the contact's video beside the front camera. */
public class CameraCallTest extends AppTest {

    /** The phone's cameras: the back one first, then the front one. */
    @Before
    public void backAndFrontCameras() {
        // The facing constant doubles as the camera id, so back is id 0 and front is id 1. This
        // lets the later check compare the last opened id with CAMERA_FACING_FRONT.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    /** The camera the call screens share. */
    private static Camera sharedCamera(Class<?> screen) throws Exception {
        Field camera = screen.getDeclaredField("camera");
        camera.setAccessible(true);
        // The field is static, so it is read with a null receiver; null means the screen holds no
        // camera.
        return (Camera) camera.get(null);
    }

    /** Tells the preview's callbacks that the window made or dropped its surface. */
    private static void surface(Activity screen, boolean created) {
        FrameLayout preview = screen.findViewById(R.id.camera_preview);
        // The preview's first child must be the SurfaceView. Every callback registered on its fake
        // holder is called, as the window would do.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created)
                callback.surfaceCreated(holder);
            else
                callback.surfaceDestroyed(holder);
        }
    }

    private static void assertPlaysBesideTheFrontCamera(Activity screen, Contact contact) {
        VideoView video = screen.findViewById(R.id.videoView);
        // A raw video plays through an android.resource uri built from the package and the
        // resource id.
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
        // The completion listener is called with a null player, so the screen's handler must not
        // use that argument.
        shadowOf((VideoView) watched.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        assertTrue(watched.isFinishing());
    }

    @Test
    public void cameraTestFromTheDrawerShowsTheActiveContactWithoutAds() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView items = main.findViewById(R.id.listView);
        // Position 1 of the drawer list opens the camera test. nextStarted skips the permission
        // requests started on the way.
        items.performItemClick(null, 1, 1);
        Intent intent = nextStarted(main);
        CallScreenTestActivity test = Robolectric.buildActivity(CallScreenTestActivity.class, intent).setup().get();
        idle();
        assertPlaysBesideTheFrontCamera(test, new ContactDatabase(app()).getActiveContact());
        test.findViewById(R.id.imageViewEndCall).performClick();
        assertTrue(test.isFinishing());
        // The test screen shows no interstitial, so nothing reaches the Ads tag.
        assertTrue(ShadowLog.getLogsForTag("Ads").isEmpty());
    }

    @Test
    public void theCameraIsReleasedWhileTheScreenIsHiddenOpenedAgainOnReturnAndNotKeptOnceClosed() throws Exception {
        // No component is set here; buildActivity fills in each screen class in turn.
        Intent intent = new Intent().putExtra(Contact.class.getName(), new ContactDatabase(app()).getActiveContact());
        for (Class<? extends Activity> kind : List.of(FaceTimeCallScreenActivity.class, CallScreenTestActivity.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(kind, intent).setup();
            surface(screen.get(), true);
            Camera camera = sharedCamera(kind);
            assertTrue(shadowOf(camera).isPreviewing());

            // Losing the surface must release the camera. Getting it back must open a different
            // camera and preview again.
            surface(screen.get(), false);
            assertTrue(shadowOf(camera).isReleased());
            surface(screen.get(), true);
            Camera again = sharedCamera(kind);
            assertNotSame(camera, again);
            assertTrue(shadowOf(again).isPreviewing());

            // Destroying the screen releases the camera and clears the shared field, so the next
            // screen starts without one.
            screen.destroy();
            assertTrue(shadowOf(again).isReleased());
            assertNull(sharedCamera(kind));
        }
    }
}
