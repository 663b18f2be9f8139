package com.quabeto.faketime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.quabeto.faketime.contact.Contact;
import com.quabeto.faketime.contact.Video;
import com.quabeto.faketime.database.ContactDatabase;

import net.brivabex.AnalyticsManager;
import net.brivabex.ads.promote.AdPromoteManager;
import net.brivabex.device.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Each test is one run of the app's process: Robolectric starts MainApplication from the manifest,
 * and the process-wide singletons are dropped afterwards, as a new process would have them.
 * AsyncTasks run their background part at once; their results come through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void endProcess() throws Exception {
        app().getRequestQueue().stop();
        for (Object[] singleton : new Object[][]{{AnalyticsTrackers.class, "sInstance"},
                {AdPromoteManager.class, "state"}, {DeviceInfo.class, "instance"},
                {ContactDatabase.class, "videoDir"}, {GoogleAnalytics.class, "instance"},
                {AnalyticsManager.class, "instance"}}) {
            Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    protected static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** The stored contact with the given uid. */
    protected static Contact storedContact(String uid) {
        for (Contact contact : new ContactDatabase(app()).queryContactsOrdered(null))
            if (contact.getUid().equals(uid))
                return contact;
        throw new AssertionError("no contact " + uid);
    }

    /** Saves a user contact, with a video at videoPath unless that is null. */
    protected static Contact saveUserContact(String uid, String name, String videoPath) {
        Contact contact = new Contact();
        contact.setUid(uid);
        contact.setName(name);
        contact.setSource(ContactDatabase.ContactSource.user);
        if (videoPath != null) {
            Video video = new Video();
            video.setUid(uid + "v");
            video.setFilePath(videoPath);
            contact.addVideo(video);
        }
        new ContactDatabase(app()).saveContact(contact, contact.getSource());
        return contact;
    }

    /** The next activity that activity started, past the permission requests of its resumes. */
    protected static Intent nextStarted(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null
                && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) ;
        return intent;
    }

    /** The main screen, opened and settled. */
    protected static MainActivity openMain() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        idle();
        return main;
    }

    /** Clicks a view whose handling, like a dialog button's, may run on the main looper. */
    protected static void click(View view) {
        view.performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Counts the app's requests to URLs holding path whose answer, or failure, has been delivered. */
    protected static AtomicInteger finishedRequests(String path) {
        AtomicInteger finished = new AtomicInteger();
        app().getRequestQueue().<Object>addRequestFinishedListener(request -> {
            if (request.getUrl().contains(path))
                finished.incrementAndGet();
        });
        return finished;
    }

    /** Runs the main looper until the condition holds, for work that other threads deliver to it. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }
}
