/*
 * Runs WalkthroughActivity with native graphics, so the page indicator can be drawn to a bitmap
 * and the filled dot found by its pixels. One test pages through the ViewPager: it checks that the
 * dot moves, and that on the last page the dot row gives way to the done container. The other
 * checks that tapping close starts MainActivity and is stored, so a later launch finishes at once
 * and forwards to the main screen.
 */
package com.quabeto.faketime.walkthrough;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quabeto.faketime.AppTest;
import com.quabeto.faketime.MainActivity;
import com.quabeto.faketime.R;
import com.quabeto.faketime.database.ContactDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The first-launch walkthrough: its pages and indicator, and how it ends. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalkthroughTest extends AppTest {

    /** The x of the first filled (white) pixel on the indicator's middle row. */
    private static int filledDotX(WalkthroughActivity activity) {
        View indicator = activity.findViewById(R.id.indicator);
        // The bitmap takes the indicator's laid-out size, so the indicator needs a nonzero width
        // and height or createBitmap throws.
        Bitmap drawn = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(drawn));
        for (int x = 0; x < drawn.getWidth(); x++) {
            // Only the middle row is scanned. If no pixel there is exactly white, the method
            // returns -1.
            if (drawn.getPixel(x, drawn.getHeight() / 2) == Color.WHITE)
                return x;
        }
        return -1;
    }

    @Test
    public void threePagesWithTheDotFollowingThenGetStartedOnTheLast() {
        WalkthroughActivity activity = Robolectric.setupActivity(WalkthroughActivity.class);
        ViewPager pager = activity.findViewById(R.id.viewPagerWalkthrough);
        assertEquals(3, pager.getAdapter().getCount());
        View dots = activity.findViewById(R.id.containerCircular);
        View done = activity.findViewById(R.id.containerDone);
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(View.GONE, done.getVisibility());

        int first = filledDotX(activity);
        pager.setCurrentItem(1, false);
        int second = filledDotX(activity);
        // On the second page the first white pixel lies further right, so the filled dot follows
        // the page.
        assertTrue(first >= 0 && second > first);

        // On the last page the dots are hidden and the done container shows. Going back one page
        // brings the dots back.
        pager.setCurrentItem(2, false);
        assertEquals(View.GONE, dots.getVisibility());
        assertEquals(View.VISIBLE, done.getVisibility());
        pager.setCurrentItem(1, false);
        assertEquals(View.VISIBLE, dots.getVisibility());
    }

    @Test
    public void closeIsRememberedSoTheNextLaunchGoesStraightToTheMainScreen() {
        WalkthroughActivity activity = Robolectric.setupActivity(WalkthroughActivity.class);
        // The stored flag reads false before close is tapped.
        assertFalse(ContactDatabase.isWalkEnabled(activity));
        activity.findViewById(R.id.viewClose).performClick();
        assertTrue(activity.isFinishing());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        WalkthroughActivity again = Robolectric.setupActivity(WalkthroughActivity.class);
        // The second launch finishes during setup and starts MainActivity, which shows that the
        // close was stored.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
