/*
 * Drives MainActivity through Robolectric to check the contact list, the tab pager, the add button
 * and what tapping a row starts. The list holds the asset contacts plus any user contacts saved
 * through saveUserContact before openMain. Tests read each started activity with nextStarted.
 * tapRow clicks a row by position and then calls idle, and the row positions the tests use depend
 * on the list's name order.
 */
package com.quabeto.faketime.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quabeto.faketime.AppTest;
import com.quabeto.faketime.MainActivity;
import com.quabeto.faketime.MainApplication;
import com.quabeto.faketime.R;
import com.quabeto.faketime.contact.Contact;
import com.quabeto.faketime.contact.ContactCRUDActivity;
import com.quabeto.faketime.database.ContactDatabase;
import com.quabeto.faketime.database.ContactDatabase.ContactSource;
import com.quabeto.faketime.setting.FakeTimeSettingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The contacts tabs of the main screen: the list, the gallery tab, the add button and picking. */
public class ContactsTabsTest extends AppTest {

    /**
     * Passes the position as both position and id. idle() then lets work queued by the click run
     * before the test inspects results.
     */
    private static void tapRow(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.listViewContacts);
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    @Test
    public void contactsAreListedByNameWithPhotoAndATrailingPromoRowUnlessItsAppIsInstalled() {
        MainActivity main = openMain();
        ListView list = main.findViewById(R.id.listViewContacts);
        // Four contacts plus one trailing promo row make five entries.
        assertEquals(5, list.getAdapter().getCount());
        View maki = list.getChildAt(0);
        assertEquals("Maki", ((TextView) maki.findViewById(R.id.textViewName)).getText().toString());
        ImageView photo = maki.findViewById(R.id.imageViewPhoto);
        // getCreatedFromResId tells which drawable resource the first row's photo was built from.
        assertEquals(R.drawable.contact_3, shadowOf(photo.getDrawable()).getCreatedFromResId());
        assertEquals("6969696969", ((TextView) list.getChildAt(3).findViewById(R.id.textViewNumber)).getText().toString());
        // The promo row is built directly through getView at position 4, and its ad icon view
        // marks it as the promo layout.
        View promo = list.getAdapter().getView(4, null, list);
        assertTrue(promo.findViewById(R.id.imageViewIcAds) != null);

        // Tapping the promo row starts a market details page for the promoted package.
        list.performItemClick(promo, 4, 4);
        assertEquals("market://details?id=net.brivabex.anomaly", nextStarted(main).getDataString());

        // After the promoted package is registered with the shadow package manager and the screen
        // is reopened, the promo row is gone and only the four contacts remain.
        PackageInfo promoted = new PackageInfo();
        promoted.packageName = "net.brivabex.anomaly";
        shadowOf(app().getPackageManager()).installPackage(promoted);
        ListView again = openMain().findViewById(R.id.listViewContacts);
        assertEquals(4, again.getAdapter().getCount());
    }

    @Test
    public void galleryTabOpensItsAppPageAndAddShowsWhileFewerThanThreeUserContacts() {
        // Two user contacts keep the count below three, so the add button is visible on the
        // contacts tab.
        saveUserContact("a", "A", null);
        saveUserContact("b", "B", null);
        MainActivity main = openMain();
        View add = main.findViewById(R.id.addContact);
        assertEquals(View.VISIBLE, add.getVisibility());

        ViewPager pager = main.findViewById(R.id.pager);
        // Moving to the second page hides the add button.
        pager.setCurrentItem(1, false);
        idle();
        assertEquals(View.INVISIBLE, add.getVisibility());
        // The pager's pages are child fragments of the fragment in R.id.container. The gallery one
        // is found there, and its root view is clicked.
        for (Fragment tab : main.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().getFragments())
            if (tab instanceof GalleryFragment)
                tab.getView().performClick();
        assertEquals("market://details?id=net.brivabex.fm", nextStarted(main).getDataString());

        // A third user contact reaches the limit, so returning to the first tab leaves the button
        // hidden.
        saveUserContact("c", "C", null);
        pager.setCurrentItem(0, false);
        assertEquals(View.INVISIBLE, add.getVisibility());
    }

    @Test
    public void addOpensTheEditorOnANewUserContact() {
        MainActivity main = openMain();
        main.findViewById(R.id.addContact).performClick();
        Intent editor = nextStarted(main);
        assertEquals(ContactCRUDActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives a new Contact as a serializable extra, already marked as a user
        // contact with an empty name, together with the request code for new contacts.
        Contact contact = (Contact) editor.getSerializableExtra(Contact.class.getName());
        assertEquals(ContactSource.user, contact.getSource());
        assertEquals("", contact.getName());
        assertEquals(MainApplication.newContactRequestCode, editor.getIntExtra("requestCode", 0));
    }

    @Test
    public void pickingOpensTheCallSettingsForAContactWithVideoElseTheEditorOrAMessage() throws Exception {
        // Creates an empty file, so the user contact's video path points at a file that exists.
        File video = new File(app().getCacheDir(), "own.mp4");
        video.createNewFile();
        saveUserContact("own", "Own", video.getPath());
        saveUserContact("novideo", "Novideo", null);
        ContactDatabase db = new ContactDatabase(app());
        // Takes the third asset contact in uid order, removes its videos and saves it, which
        // leaves an asset contact with no video.
        Contact unknown = db.queryContacts(ContactSource.asset, " order by uid").get(2);
        unknown.getVideos().clear();
        db.saveContact(unknown, ContactSource.asset);

        MainActivity main = openMain();
        // Maki, Minah, Mririan, Novideo, Own, Unknown
        tapRow(main, 1);
        // The second row is an asset contact with a video, so tapping it opens the call settings
        // and makes that contact the active one.
        Intent settings = nextStarted(main);
        assertEquals(FakeTimeSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("2", db.getActiveContact().getUid());

        // The user contact whose video file exists behaves the same way and becomes active in
        // turn.
        tapRow(main, 4);
        assertEquals(FakeTimeSettingActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals("own", db.getActiveContact().getUid());

        // A user contact with no video opens the editor on that contact.
        tapRow(main, 3);
        Intent editor = nextStarted(main);
        assertEquals(ContactCRUDActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("novideo", ((Contact) editor.getSerializableExtra(Contact.class.getName())).getUid());

        // The asset contact stripped of its videos only shows a toast. Nothing is started and the
        // active contact stays the previous one.
        tapRow(main, 5);
        assertEquals("Video not found!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextStarted(main));
        assertEquals("own", db.getActiveContact().getUid());
    }
}
