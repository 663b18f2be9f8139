package com.quabeto.faketime.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.quabeto.faketime.AppTest;
import com.quabeto.faketime.MainActivity;
import com.quabeto.faketime.R;
import com.quabeto.faketime.database.ContactDatabase;
import com.quabeto.faketime.setting.FakeTimeSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

/** The contact editor, reached from the contacts tab's add button. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PickedMedia.VideoDecoder.class)
public class ContactEditorTest extends AppTest {

    /**
     * Setting the length of a new file gives exactly size bytes without writing them; the size
     * limits below are tested with such files.
     */
    private static File file(String name, long size) throws Exception {
        File file = new File(app().getCacheDir(), name);
        try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
            sparse.setLength(size);
        }
        return file;
    }

    /**
     * A solid-colour PNG of the given size, always at the same path, so each call overwrites the
     * last.
     */
    private static File photo(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        File file = new File(app().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * inJustDecodeBounds makes decodeFile read only the header, so the width and height come back
     * in the options without pixels.
     */
    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    private static int shownWidth(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    /** The editor for a new contact, opened by the contacts tab's add button. */
    private static ContactCRUDActivity openNewContact() {
        MainActivity main = openMain();
        main.findViewById(R.id.addContact).performClick();
        Intent intent = nextStarted(main);
        // Builds the editor from the very intent the add button started, so it keeps whatever
        // extras the main screen put in.
        ContactCRUDActivity editor = Robolectric.buildActivity(ContactCRUDActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    /** Taps the view, then answers the picker it opens with what the user picked. */
    private static void pick(ContactCRUDActivity editor, int view, Intent picked) {
        editor.findViewById(view).performClick();
        // The picker never really opens. The intent the tap started is answered at once with
        // RESULT_OK and the picked data, as a real return would be.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, picked);
        idle();
    }

    private static ContactCRUDActivity editorWithPhotoAndVideo() throws Exception {
        ContactCRUDActivity editor = openNewContact();
        // A 2000×1000 photo and a 200 KiB clip, the clip inside the size limits tested below.
        pick(editor, R.id.imageViewPhoto, PickedMedia.pick(photo(2000, 1000), "image/png"));
        pick(editor, R.id.viewAddVideo, PickedMedia.pick(file("clip.mp4", 200 * 1024), "video/mp4"));
        return editor;
    }

    @Test
    public void newContactWithOwnPhotoAndVideoIsSavedListedWithItsPhotoAndPicked() throws Exception {
        ContactCRUDActivity editor = editorWithPhotoAndVideo();
        Photo photo = editor.contact.getMainPhoto();
        // The 2000×1000 photo is stored at 1600×800, keeping its 2:1 ratio. Its thumbnail is 400
        // px wide, the same width the editor shows.
        assertEquals(1600, bounds(photo.getFilePath()).outWidth);
        assertEquals(800, bounds(photo.getFilePath()).outHeight);
        assertEquals(400, bounds(photo.getFileThumbPath()).outWidth);
        assertEquals(400, shownWidth(editor.findViewById(R.id.imageViewPhoto)));

        Video video = editor.contact.getMainVideo();
        // The stored mime is the subtype only, and the copied file keeps all 204 800 bytes.
        assertEquals("mp4", video.getMime());
        assertEquals(200 * 1024, new File(video.getFilePath()).length());
        // A preview frame, which the decoder shadow supplies, is saved as a picture file beside
        // the video.
        assertTrue(new File(video.getPhoto().getFilePath()).isFile());
        VideoView player = editor.findViewById(R.id.videoView);
        assertEquals(video.getFilePath(), shadowOf(player).getVideoURIString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.buttonVideoPlayPause).getVisibility());
        // With a video present, the play button becomes visible and the add view invisible.
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.viewAddVideo).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After half a second the player is paused; each tap on the button toggles it between
        // start and pause.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(player).getCurrentVideoState());
        click(editor.findViewById(R.id.buttonVideoPlayPause));
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        click(editor.findViewById(R.id.buttonVideoPlayPause));
        assertEquals(ShadowVideoView.PAUSE, shadowOf(player).getCurrentVideoState());

        ((EditText) editor.findViewById(R.id.editTextName)).setText("Jane");
        ((EditText) editor.findViewById(R.id.editTextNumber)).setText("555 0101");
        // With a name and number filled in, the save menu item finishes the editor.
        shadowOf(editor).clickMenuItem(R.id.action_save_contact);
        assertTrue(editor.isFinishing());

        MainActivity main = openMain();
        ListView list = main.findViewById(R.id.listViewContacts);
        View row = list.getChildAt(0);
        assertEquals("Jane", ((TextView) row.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("555 0101", ((TextView) row.findViewById(R.id.textViewNumber)).getText().toString());
        // A new main screen lists the saved contact in the first row, with the 400 px thumbnail.
        assertEquals(400, shownWidth(row.findViewById(R.id.imageViewPhoto)));

        // Tapping the row makes it the active contact and opens the call settings screen.
        list.performItemClick(row, 0, 0);
        Intent settings = nextStarted(main);
        assertEquals(FakeTimeSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("Jane", new ContactDatabase(app()).getActiveContact().getName());
    }

    @Test
    public void videosOtherThanMp4Or3gpOrOutsideTheSizeLimitsAreRefused() throws Exception {
        ContactCRUDActivity editor = openNewContact();
        // Each row holds mime, file name, size in bytes and the expected dialog title. They are a
        // non-video type, one byte under 100 KiB (102 400), and one byte over 150 MiB (157 286
        // 400).
        String[][] refused = {{"image/png", "shot.png", "204800", "Video not supported"},
                {"video/mp4", "tiny.mp4", "102399", "Video size not supported"},
                {"video/3gpp", "huge.3gp", "157286401", "Video size not supported"}};
        for (String[] video : refused) {
            pick(editor, R.id.viewAddVideo, PickedMedia.pick(file(video[1], Long.parseLong(video[2])), video[0]));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(video[3], shadowOf(dialog).getTitle().toString());
            assertNull(editor.contact.getMainVideo());
            // After each refusal no video is set, and the positive button reopens the picker for
            // any video type.
            click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            assertEquals("video/*", shadowOf(editor).getNextStartedActivity().getType());
        }
        // Exactly 100 KiB is accepted, so the lower limit is inclusive. A 3gpp pick is stored with
        // a .3gpp extension.
        pick(editor, R.id.viewAddVideo, PickedMedia.pick(file("least.3gp", 102400), "video/3gpp"));
        assertTrue(editor.contact.getMainVideo().getFilePath().endsWith(".3gpp"));
    }

    @Test
    public void saveAsksForANameThenForAVideoWhichDeletingRemoved() throws Exception {
        ContactCRUDActivity editor = editorWithPhotoAndVideo();
        // Saving without a name shows a dialog, and confirming it leaves the editor open.
        shadowOf(editor).clickMenuItem(R.id.action_save_contact);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please give this contact a name.", shadowOf(dialog).getTitle().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(editor.isFinishing());

        // Deleting the video clears it, shows a toast and brings the add view back.
        click(editor.findViewById(R.id.imageViewDelete));
        assertEquals("Video deleted", ShadowToast.getTextOfLatestToast());
        assertNull(editor.contact.getMainVideo());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.viewAddVideo).getVisibility());
        ((EditText) editor.findViewById(R.id.editTextName)).setText("Jane");
        shadowOf(editor).clickMenuItem(R.id.action_save_contact);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No video", shadowOf(dialog).getTitle().toString());
        // With a name but no video, saving warns first; the neutral button then finishes the
        // editor.
        click(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(editor.isFinishing());
        assertEquals(4, new ContactDatabase(app()).queryContactsOrdered(null).size());
    }

    @Test
    public void backWithChangesAsksAndSavingKeepsOnlyTheFilesInUse() throws Exception {
        ContactCRUDActivity editor = editorWithPhotoAndVideo();
        Contact contact = editor.contact;
        // A file in the video folder that no contact refers to, used to check that saving removes
        // such files.
        File stray = new File(ContactDatabase.getVideoDir(app()), "stray.jpg");
        Files.write(stray.toPath(), new byte[]{1});
        ((EditText) editor.findViewById(R.id.editTextName)).setText("Jane");
        // Back with an unsaved name asks first; the positive button saves and finishes.
        editor.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Contact changed", shadowOf(dialog).getTitle().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(editor.isFinishing());

        // Waits until the stray file is gone, then checks that each photo, thumbnail, video and
        // preview path of the saved contact still exists.
        waitFor(() -> !stray.exists());
        Photo photo = contact.getMainPhoto();
        Video video = contact.getMainVideo();
        for (String used : new String[]{photo.getFilePath(), photo.getFileThumbPath(), video.getFilePath(),
                video.getPhoto().getFilePath()})
            assertTrue(used, new File(used).isFile());
        assertEquals("Jane", new ContactDatabase(app()).queryContacts(ContactDatabase.ContactSource.user, null).get(0).getName());

        ContactCRUDActivity other = editorWithPhotoAndVideo();
        // A second editor left through back and the neutral button finishes without saving, so
        // there is still only one user contact.
        other.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(other.isFinishing());
        assertEquals(1, new ContactDatabase(app()).queryContacts(ContactDatabase.ContactSource.user, null).size());
    }

    @Test
    public void playbackFailureOffersAReportMail() {
        ContactDatabase db = new ContactDatabase(app());
        // The fourth asset contact in uid order, with its video list emptied before the editor
        // opens it.
        Contact maki = db.queryContacts(ContactDatabase.ContactSource.asset, " order by uid").get(3);
        maki.getVideos().clear();
        Intent intent = new Intent(app(), ContactCRUDActivity.class).putExtra(Contact.class.getName(), maki);
        ContactCRUDActivity editor = Robolectric.buildActivity(ContactCRUDActivity.class, intent).setup().get();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The error dialog tells the user to reinstall, and its positive button starts a report
        // mail with its own subject.
        assertTrue(shadowOf(error).getMessage().toString().contains("Reinstall the app"));
        click(error.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent mail = shadowOf(editor).getNextStartedActivity();
        assertTrue(Uri.decode(mail.getDataString()).startsWith("mailto:support@app.example?subject=Report video problem"));
    }
}
