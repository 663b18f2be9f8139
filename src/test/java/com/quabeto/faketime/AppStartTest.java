/*
 * Runs the first launch end to end against a StubServer, which the try block closes at the end. It
 * clicks through the walkthrough, then checks the seeded names in the main list. It also checks
 * the two server-driven dialogs once their requests finish.
 */
package com.quabeto.faketime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.quabeto.faketime.walkthrough.WalkthroughActivity;

import net.brivabex.views.AdDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start, with the server of stubs/server running: the launcher's walkthrough, Get started, and
 * the main screen with the seeded contacts, the update dialog and the promo dialog.
 */
public class AppStartTest extends AppTest {

    @Test
    public void firstLaunchReachesTheMainScreenListingTheSeededContacts() throws Exception {
        try (StubServer server = new StubServer()) {
            WalkthroughActivity walkthrough = Robolectric.setupActivity(WalkthroughActivity.class);
            walkthrough.findViewById(R.id.buttonGetStarted).performClick();
            Intent next = shadowOf(walkthrough).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

            // The listeners go on before MainActivity is built, so its startup requests are
            // counted.
            AtomicInteger update = finishedRequests("check_for_update");
            AtomicInteger promo = finishedRequests("promote");
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            idle();
            ListView list = main.findViewById(R.id.listViewContacts);
            List<String> names = new ArrayList<>();
            // Only rows laid out in the list are read, and rows without a name view are skipped.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.textViewName);
                if (name != null)
                    names.add(name.getText().toString());
            }
            assertEquals(Arrays.asList("Maki", "Minah", "Mririan", "Unknown"), names);

            // The dialog is checked only after the update request has finished and its answer has
            // been delivered.
            waitFor(() -> update.get() == 1);
            assertEquals("Two new call themes.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Moves the main looper's clock on by 1.5 s so work posted with up to that delay runs,
            // before waiting for the promo request.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            waitFor(() -> promo.get() == 1);
            assertTrue(ShadowDialog.getLatestDialog() instanceof AdDialog);
        }
    }
}
