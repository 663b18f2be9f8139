/*
 * Drives the main activity under Robolectric to check its navigation drawer, the footer links, the
 * back-button sequence and the camera and storage permission request. Each test opens a fresh main
 * screen and acts on views found by id. It then inspects the intent the activity started next or
 * the latest dialog, both through Robolectric shadows. The private helpers cover the recurring
 * steps: taking the next started intent, clicking a drawer row through its adapter, and finding
 * the fragment that fills the container.
 */
package com.quabeto.faketime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.quabeto.faketime.fragment.ContactsTabsFragment;
import com.quabeto.faketime.menu.MenuItem2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The main screen: its drawer, the drawer's footer, back, and the permission request. */
public class MainScreenTest extends AppTest {

    /**
     * The permissions the resume step must request, in the order the request carries them. The
     * permission test compares whole arrays, so order and count both matter. The first entry is
     * the one given a rationale flag.
     */
    private static final String[] PERMISSIONS = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Calls idle before nextStarted, so each call settles the click just made and then takes the
     * one intent it started.
     */
    private static Intent started(MainActivity main) {
        idle();
        return nextStarted(main);
    }

    /**
     * Clicks a row through performItemClick, using a view made by the adapter itself, so it does
     * not depend on the ListView having laid out children. The position is passed as both the
     * position and the id.
     */
    private static void selectDrawerItem(MainActivity main, int position) {
        ListView items = main.findViewById(R.id.listView);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        idle();
    }

    /**
     * The fragment now in the container; the tests check its class to tell which drawer entry is
     * shown.
     */
    private static Object shownFragment(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void drawerListsItsItemsAndTheFirstShowsTheContacts() {
        MainActivity main = openMain();
        ListView items = main.findViewById(R.id.listView);
        // The drawer holds exactly two entries; adding one changes this count and the titles
        // checked below.
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("Contacts", ((MenuItem2) items.getAdapter().getItem(0)).title);
        assertEquals("Test camera", ((MenuItem2) items.getAdapter().getItem(1)).title);
        // Right after setup, with nothing selected, the first entry's fragment is already shown.
        assertTrue(shownFragment(main) instanceof ContactsTabsFragment);
        // CameraCallTest follows the second item to the camera test screen.
    }

    @Test
    public void footerOpensPolicyRatingMailShareAndDeveloperPage() {
        MainActivity main = openMain();
        // Without the social app installed, the first footer link opens the policy page as a plain
        // web URI.
        main.findViewById(R.id.findUsOnFacebook).performClick();
        assertEquals("http://blog.example/app-policy.html", started(main).getDataString());
        // Registering a package under that name with the shadow package manager makes the same
        // click produce the app's own deep-link scheme, wrapping the same page address.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.ktana";
        shadowOf(main.getPackageManager()).installPackage(facebook);
        main.findViewById(R.id.findUsOnFacebook).performClick();
        assertEquals("fb://facewebmodal/f?href=http://blog.example/app-policy.html", started(main).getDataString());

        main.findViewById(R.id.googlePlayStore).performClick();
        // The rating link first shows a dialog, and its neutral button leads to the app's store
        // page.
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        rate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("market://details?id=com.quabeto.faketime", started(main).getDataString());
        main.findViewById(R.id.googlePlayStore).performClick();
        // Cancelling the dialog, rather than pressing a button, still ends on the same store page.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertEquals("market://details?id=com.quabeto.faketime", started(main).getDataString());

        main.findViewById(R.id.emailUs).performClick();
        Intent mail = started(main);
        // The mail URI is percent-encoded, so it is decoded before matching the subject prefix and
        // the version line. The "1/1.0" pair is the version code and name that RulesTest also
        // reads from the installed package.
        assertTrue(Uri.decode(mail.getDataString()).startsWith("mailto:support@app.example?subject=FakeTime Android"));
        assertTrue(Uri.decode(mail.getDataString()).contains("App version 1/1.0"));

        main.findViewById(R.id.shareAppLink).performClick();
        Intent share = started(main);
        // Sharing sends the link in the text extra of a send intent, not as a data URI.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://blog.example/faketime", share.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.more).performClick();
        // The last footer link opens a store search for the publisher's apps.
        assertEquals("market://search?q=pub:Example Studio&c=apps", started(main).getDataString());
    }

    @Test
    public void backClosesTheDrawerThenReturnsToTheFirstItemThenLeaves() {
        // Built with setup, so the activity has gone through create, start and resume, and the
        // controller stays at hand.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View drawerView = main.findViewById(R.id.navigation_drawer);
        // Opened without animation, so the drawer is fully open at once for the assertion.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(drawerView));
        // The first back only starts closing the drawer; the activity must stay alive.
        main.onBackPressed();
        // No frames are drawn here: the drawer's closing animation is stepped as drawing would.
        for (int frame = 0; frame < 60; frame++) {
            // Each step advances the main looper 16 ms, about one frame, and then lets the
            // drawer's scroller move. Sixty steps give 960 ms, which is time for the closing
            // animation to end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(drawerView));
        assertFalse(main.isFinishing());

        // Selecting the second entry leaves position 0, so the next back returns to the first
        // entry instead of leaving.
        selectDrawerItem(main, 1);
        main.onBackPressed();
        idle();
        // currentPosition is back at 0 and the contacts fragment is shown again, with the activity
        // still running.
        assertEquals(0, main.currentPosition);
        assertTrue(shownFragment(main) instanceof ContactsTabsFragment);
        assertFalse(main.isFinishing());

        // Now at the first entry with the drawer closed, a further back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void resumeAsksForCameraAndStorageAfterTheRationaleWhenAndroidWantsOne() {
        // On a launch with no rationale flag set, the request goes out at once with both
        // permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(openMain()).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        // Flagging the first permission for a rationale makes a new main screen show an
        // explanation dialog instead of requesting at once.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[0], true);
        MainActivity main = openMain();
        assertNull(shadowOf(main).getLastRequestedPermission());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To continue, give FakeTime access to camera and phone storage.",
                shadowOf(rationale).getMessage().toString());
        // Only the dialog's positive button sends the request, which again names both permissions.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(PERMISSIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // Once both permissions are granted, a new main screen requests nothing.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        assertNull(shadowOf(openMain()).getLastRequestedPermission());
    }
}
