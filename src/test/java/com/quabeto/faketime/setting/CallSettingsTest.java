/*
 * Checks FakeTimeSettingActivity as picking a contact opens it: openSettings saves the contact as
 * active and then passes it in the intent. The tests read the shown contact, the theme grid, the
 * delay spinner, the call buttons, the back key and the options menu, and inspect the activities
 * started. later advances the main looper's clock, so a call delayed by the play time stored in
 * ContactDatabase can be checked just before and at its due time without real waiting.
 */
package com.quabeto.faketime.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabeto.faketime.AppTest;
import com.quabeto.faketime.FaceTimeCallScreenActivity;
import com.quabeto.faketime.R;
import com.quabeto.faketime.contact.Contact;
import com.quabeto.faketime.contact.ContactCRUDActivity;
import com.quabeto.faketime.database.ContactDatabase;
import com.quabeto.faketime.database.ContactDatabase.ContactSource;
import com.quabeto.faketime.incoming.IncomingCallActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/** The call settings of the picked contact. */
public class CallSettingsTest extends AppTest {

    /** The settings as picking a contact opens them: the contact saved as the active one. */
    private static FakeTimeSettingActivity openSettings(Contact contact) {
        contact.setActive(true);
        // Saved under its own source, so an asset contact stays asset and a user contact stays
        // user.
        new ContactDatabase(app()).saveContact(contact, contact.getSource());
        Intent intent = new Intent(app(), FakeTimeSettingActivity.class).putExtra(Contact.class.getName(), contact);
        FakeTimeSettingActivity settings = Robolectric.buildActivity(FakeTimeSettingActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    private static View icon(GridView themes, int position) {
        // The selected state is read from the icon view inside each grid cell, not from the cell
        // itself.
        return themes.getChildAt(position).findViewById(R.id.imageViewAppThemeIcon);
    }

    private static void later(long millis) {
        // Runs the main-looper tasks that fall due within the given time and moves the looper's
        // clock forward by that amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theActiveContactIsShownAndTappingItOpensTheEditor() {
        FakeTimeSettingActivity settings = openSettings(storedContact("2"));
        assertEquals("Minah", ((TextView) settings.findViewById(R.id.textViewName)).getText().toString());
        ImageView photo = settings.findViewById(R.id.imageViewPhoto);
        assertEquals(R.drawable.contact_2, shadowOf(photo.getDrawable()).getCreatedFromResId());

        settings.findViewById(R.id.layoutContact).performClick();
        Intent editor = shadowOf(settings).getNextStartedActivity();
        assertEquals(ContactCRUDActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("2", ((Contact) editor.getSerializableExtra(Contact.class.getName())).getUid());
    }

    @Test
    public void themesAreListedAndTheChosenOneIsMarkedAndSaved() {
        FakeTimeSettingActivity settings = openSettings(storedContact("1"));
        GridView themes = settings.findViewById(R.id.gridViewThemes);
        // Four themes are listed, and for this contact the first icon starts selected.
        assertEquals(4, themes.getAdapter().getCount());
        assertTrue(icon(themes, 0).isSelected());

        // Picking the fourth theme saves it on the active contact and moves the selection mark
        // from the first icon to the fourth.
        themes.performItemClick(themes.getChildAt(3), 3, 3);
        idle();
        assertEquals("WeChat", new ContactDatabase(app()).getActiveContact().getThemeApp());
        assertTrue(icon(themes, 3).isSelected());
        assertFalse(icon(themes, 0).isSelected());
    }

    @Test
    public void callsStartAfterTheChosenDelayAndTheCameraCallAtOnce() {
        FakeTimeSettingActivity settings = openSettings(storedContact("1"));
        Spinner delay = settings.findViewById(R.id.spinnerDelay);
        // Spinner position 1 stores a play time of 5000 ms.
        delay.setSelection(1);
        idle();
        assertEquals(5000, ContactDatabase.getPlayTime(app()));

        String[][] calls = {{"voice", String.valueOf(R.id.buttonVoiceCall)}, {"video", String.valueOf(R.id.buttonVideoCall)}};
        for (String[] call : calls) {
            settings.findViewById(Integer.parseInt(call[1])).performClick();
            // After 4900 ms nothing has started. The next 100 ms reach the 5000 ms delay, and the
            // incoming call then starts with the FakeCallType for that button.
            later(4900);
            assertNull(shadowOf(settings).getNextStartedActivity());
            later(100);
            Intent incoming = shadowOf(settings).getNextStartedActivity();
            assertEquals(IncomingCallActivity.class.getName(), incoming.getComponent().getClassName());
            assertEquals(call[0], incoming.getStringExtra("FakeCallType"));
        }

        // The camera call starts at once, without the delay, and carries the contact.
        settings.findViewById(R.id.buttonCameraCall).performClick();
        Intent camera = shadowOf(settings).getNextStartedActivity();
        assertEquals(FaceTimeCallScreenActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("1", ((Contact) camera.getSerializableExtra(Contact.class.getName())).getUid());
    }

    @Test
    public void backCancelsAWaitingCallBeforeLeaving() {
        // A 10000 ms delay keeps the voice call waiting while back is pressed.
        ContactDatabase.setPlayTime(app(), 10000);
        FakeTimeSettingActivity settings = openSettings(storedContact("1"));
        settings.findViewById(R.id.buttonVoiceCall).performClick();
        // The first back press only cancels the waiting call. The activity stays open, and
        // advancing the full 10000 ms starts nothing. The second press then leaves.
        settings.onBackPressed();
        assertFalse(settings.isFinishing());
        later(10000);
        assertNull(shadowOf(settings).getNextStartedActivity());
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void menuEditsAnyContactAndDeletesOnlyAUserContactWithItsFiles() throws Exception {
        FakeTimeSettingActivity assetSettings = openSettings(storedContact("3"));
        Menu menu = new RoboMenu(assetSettings);
        // For an asset contact the created menu has no delete item.
        assetSettings.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.action_delete_contact));

        // The user contact's video sits in the directory from getVideoDir. After deletion the test
        // waits for this file to disappear.
        File file = new File(ContactDatabase.getVideoDir(app()), "own.mp4");
        file.createNewFile();
        FakeTimeSettingActivity settings = openSettings(saveUserContact("own", "Own", file.getAbsolutePath()));
        shadowOf(settings).clickMenuItem(R.id.action_edit_contact);
        assertEquals("own", ((Contact) shadowOf(settings).getNextStartedActivity()
                .getSerializableExtra(Contact.class.getName())).getUid());

        shadowOf(settings).clickMenuItem(R.id.action_delete_contact);
        // The neutral button confirms the deletion. The activity finishes, no user contacts
        // remain, and the file check waits instead of asserting at once.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(settings.isFinishing());
        assertEquals(0, new ContactDatabase(app()).queryContacts(ContactSource.user, null).size());
        waitFor(() -> !file.exists());
    }
}
