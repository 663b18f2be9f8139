package com.quabeto.faketime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quabeto.faketime.walkthrough.WalkthroughActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start: the launcher's walkthrough, Get started, and the main screen with the seeded contacts. */
public class AppStartTest extends AppTest {

    @Test
    public void firstLaunchReachesTheMainScreenListingTheSeededContacts() {
        WalkthroughActivity walkthrough = Robolectric.setupActivity(WalkthroughActivity.class);
        walkthrough.findViewById(R.id.buttonGetStarted).performClick();
        Intent next = shadowOf(walkthrough).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        ListView list = main.findViewById(R.id.listViewContacts);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.textViewName);
            if (name != null)
                names.add(name.getText().toString());
        }
        assertEquals(Arrays.asList("Maki", "Minah", "Mririan", "Unknown"), names);
    }
}
