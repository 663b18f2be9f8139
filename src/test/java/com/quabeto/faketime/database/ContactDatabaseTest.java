/*
 * Saves contacts through ContactDatabase and reads them back with storedContact to check what
 * storage keeps. Each test builds or edits a Contact, saves it with a ContactSource, then compares
 * the read-back copy. Every ContactDatabase here is built on app(), so a save made by one instance
 * is seen by later reads in the same test. The tests cover nested media, the single-active-contact
 * rule, copying, clearing media, and ordering through compareTo.
 */
package com.quabeto.faketime.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quabeto.faketime.AppTest;
import com.quabeto.faketime.contact.Contact;
import com.quabeto.faketime.contact.Photo;
import com.quabeto.faketime.contact.Video;
import com.quabeto.faketime.database.ContactDatabase.ContactSource;

import org.junit.Test;

/** How contacts are stored: as JSON with their media, and with one active contact at most. */
public class ContactDatabaseTest extends AppTest {

    @Test
    public void contactWithPhotoAndVideoComesBackAsSaved() {
        Contact contact = new Contact();
        contact.setUid("u1");
        contact.setName("Jane");
        contact.setNumber("555");
        contact.setThemeApp("WeChat");
        Photo photo = new Photo();
        photo.setUid("p1");
        photo.setFilePath("/videos/p1.jpg");
        photo.setFileThumbPath("/videos/p1tmb.jpg");
        photo.setActive(true);
        contact.addPhoto(photo);
        Video video = new Video();
        video.setUid("v1");
        video.setMime("mp4");
        video.setFilePath("/videos/v1.mp4");
        // The video carries its own Photo as a frame, so reading it back through
        // getMainVideo().getPhoto() checks that media nested one level deep survive storage.
        Photo frame = new Photo();
        frame.setUid("v1tmb");
        frame.setFilePath("/videos/v1tmb.jpg");
        video.setPhoto(frame);
        contact.addVideo(video);
        ContactDatabase db = new ContactDatabase(app());
        db.saveContact(contact, ContactSource.user);

        // The result is read through storedContact instead of reusing contact, so the assertions
        // below see what the save stored, including the source passed to saveContact.
        Contact back = storedContact("u1");
        assertEquals(ContactSource.user, back.getSource());
        assertEquals("Jane", back.getName());
        assertEquals("555", back.getNumber());
        assertEquals("WeChat", back.getThemeApp());
        // getCreated is never set in this test, so a positive value shows that saving stamps a
        // creation time.
        assertTrue(back.getCreated() > 0);
        assertEquals("/videos/p1.jpg", back.getMainPhoto().getFilePath());
        assertEquals("/videos/p1tmb.jpg", back.getMainPhoto().getFileThumbPath());
        assertTrue(back.getMainPhoto().isActive());
        assertEquals("/videos/v1.mp4", back.getMainVideo().getFilePath());
        assertEquals("mp4", back.getMainVideo().getMime());
        assertEquals("/videos/v1tmb.jpg", back.getMainVideo().getPhoto().getFilePath());
    }

    @Test
    public void savingAnActiveContactLeavesItTheOnlyActiveOne() {
        ContactDatabase db = new ContactDatabase(app());
        // The contact with uid 4 is saved as active, and contact 1 is then checked to read back as
        // inactive.
        Contact maki = storedContact("4");
        maki.setActive(true);
        db.saveContact(maki, ContactSource.asset);
        assertEquals("4", db.getActiveContact().getUid());
        assertFalse(storedContact("1").isActive());

        Contact minah = storedContact("2");
        minah.setActive(true);
        db.saveContact(minah, ContactSource.asset);
        // Counts active flags over every contact from queryContactsOrdered(null). A total of
        // exactly one means the earlier active contact 4 was cleared when contact 2 was saved as
        // active.
        int active = 0;
        for (Contact contact : db.queryContactsOrdered(null))
            active += contact.isActive() ? 1 : 0;
        assertEquals(1, active);
        assertEquals("2", db.getActiveContact().getUid());
    }

    @Test
    public void copiesKeepTheCountClearedMediaStayEmptyAndNamelessContactsSortFirst() throws Exception {
        Contact contact = storedContact("1");
        contact.setCount(3);
        contact.setThemeApp("Line");
        // The copy is checked through its JSON, so the count of 3 must appear under the key count.
        assertEquals(3, contact.copy().toJson().getInt("count"));

        contact.clearVideos();
        assertNull(contact.getMainVideo());
        // Saved after clearVideos, so the stored contact must come back with no videos while
        // keeping its main photo and the theme set above.
        new ContactDatabase(app()).saveContact(contact, ContactSource.asset);
        Contact back = storedContact("1");
        assertTrue(back.getMainPhoto() != null && back.getVideos().isEmpty());
        assertEquals("Line", back.getThemeApp());
        // clearPhotos touches only the in-memory contact after the save, and a copy of it must
        // have no main photo either.
        contact.clearPhotos();
        assertNull(contact.copy().getMainPhoto());

        Contact nameless = new Contact();
        nameless.setUid("n");
        // A contact with no name sorts before a named one in both directions of compareTo, and
        // compares equal to its own copy.
        assertTrue(nameless.compareTo(contact) < 0 && contact.compareTo(nameless) > 0);
        assertEquals(0, nameless.compareTo(nameless.copy()));
    }
}
