/*
 * Checks process-wide behaviour of the app through what it stores in ContactDatabase and what it
 * writes to the log, which Robolectric's ShadowLog captures by tag. Each test starts from a fresh
 * app as set up by AppTest. logs gathers the messages under one tag so the Ads and Analytics
 * output can be counted or searched.
 */
package com.quabeto.faketime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabeto.faketime.contact.Contact;
import com.quabeto.faketime.contact.ContactCRUDActivity;
import com.quabeto.faketime.database.ContactDatabase;
import com.quabeto.faketime.database.ContactDatabase.ContactSource;
import com.quabeto.faketime.setting.FakeTimeSettingActivity;

import net.brivabex.AnalyticsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** What the application does for the whole process: seeding, interstitial capping, analytics. */
public class AppProcessTest extends AppTest {

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    @Test
    public void firstStartSeedsTheAssetContactsAndLaterStartsResetThemKeepingUserContacts() throws Exception {
        ContactDatabase db = new ContactDatabase(app());
        assertEquals(4, db.queryContacts(ContactSource.asset, null).size());
        assertEquals("1", db.getActiveContact().getUid());
        // The video directory appears asynchronously, so the test polls for it.
        waitFor(() -> new File(ContactDatabase.getVideoDir(app())).isDirectory());

        Contact minah = storedContact("2");
        // Contact 2 loses its videos and its name in storage before the process is restarted by
        // calling onCreate again.
        minah.getVideos().clear();
        minah.setName("Changed");
        db.saveContact(minah, ContactSource.asset);
        saveUserContact("own", "Own", null);

        app().onCreate();
        minah = storedContact("2");
        // After the restart, the asset contact's media comes back from the raw resources while its
        // edited name survives. No second copy of the four asset contacts is made.
        assertEquals(R.raw.vid_2_minah, minah.getMainVideo().getRaw());
        assertEquals(R.drawable.contact_2, minah.getMainPhoto().resolveRaw(app()));
        assertEquals("Changed", minah.getName());
        assertEquals("Own", storedContact("own").getName());
        assertEquals(4, db.queryContacts(ContactSource.asset, null).size());
    }

    @Test
    public void interstitialsWaitForTheFreeAllowanceAndFiveMinutesBetweenShows() {
        int allowance = app().getResources().getInteger(R.integer.ads_free_count_allow);
        // Each opened settings screen counts one attempt. With an allowance of 3, starts 1 and 2
        // leave the count at 2 with no show, and start 3 shows.
        for (int attempt = 1; attempt < allowance; attempt++) {
            Robolectric.setupActivity(FakeTimeSettingActivity.class);
            idle();
        }
        assertEquals(allowance - 1, ContactDatabase.getAdsCount(app()));
        assertTrue(logs("Ads").isEmpty());

        Robolectric.setupActivity(FakeTimeSettingActivity.class);
        idle();
        assertEquals(1, logs("Ads").size());
        assertTrue(logs("Analytics").contains("app_tracker screen=Main {action=Interstitial, category=Ads, type=event}"));

        // Within five minutes of the last show: counted, not shown.
        Robolectric.setupActivity(FakeTimeSettingActivity.class);
        idle();
        assertEquals(allowance + 1, ContactDatabase.getAdsCount(app()));
        assertEquals(1, logs("Ads").size());

        long now = System.currentTimeMillis();
        // A show time in the future keeps interstitials off.
        app().setAdShowTime(now + 60_000);
        assertFalse(app().shouldShowInterstitial());
        // Just over five minutes ago, so the next start may show again.
        app().setAdShowTime(now - 5 * 60_000 - 1_000);
        Robolectric.setupActivity(FakeTimeSettingActivity.class);
        idle();
        assertEquals(2, logs("Ads").size());
    }

    @Test
    public void screenViewsAndEventsReachTheAnalyticsLog() {
        Robolectric.setupActivity(ContactCRUDActivity.class);
        List<String> hits = logs("Analytics");
        assertTrue(hits.contains("app_tracker screen=Contact editor {type=screenview}"));
        assertTrue(hits.contains("app_tracker screen=Contact editor {action=Edit, category=Edit mode, type=event}"));

        // The library's own analytics send once initialized.
        AnalyticsManager.initialize(app(), R.xml.app_tracker);
        AnalyticsManager.sendEvent("Promo", "Ads", "Shown");
        assertTrue(logs("Analytics").contains("app_tracker screen=Promo {action=Shown, category=Ads, type=event}"));
    }
}
