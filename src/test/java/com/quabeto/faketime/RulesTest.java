/*
 * Checks the helpers that format call and elapsed times, and how update descriptions are read from
 * a JSON answer or from the installed app.
 */
package com.quabeto.faketime;

import static org.junit.Assert.assertEquals;

import net.brivabex.update.UpdateInfo;
import net.brivabex.update.UpdateType;
import net.brivabex.util.TimeFormatUtil;

import org.json.JSONObject;
import org.junit.Test;

/** The formatting and parsing rules that the screens rest on. */
public class RulesTest extends AppTest {

    @Test
    public void callClockShowsMinutesAndTwoDigitSeconds() {
        // Negative input clamps to zero, and minutes are not folded into hours: 3700 s is 61 min
        // 40 s, shown as 61:40.
        assertEquals("0:00", TimeFormatUtil.formatSeconds(-4));
        assertEquals("0:09", TimeFormatUtil.formatSeconds(9));
        assertEquals("1:01", TimeFormatUtil.formatSeconds(61));
        assertEquals("61:40", TimeFormatUtil.formatSeconds(3700));
    }

    @Test
    public void elapsedTimeShowsHoursMinutesAndSecondsInTwoDigits() {
        // Milliseconds are cut to whole seconds, so 999 ms is still 00:00:00. 3 723 000 ms is 1 h
        // 2 min 3 s.
        assertEquals("00:00:00", TimeFormatUtil.formatMillis(999));
        assertEquals("01:02:03", TimeFormatUtil.formatMillis(3_723_000));
        // 43 210 000 ms is 12 h and 10 s; the hour field has two digits.
        assertEquals("12:00:10", TimeFormatUtil.formatMillis(43_210_000));
    }

    @Test
    public void updateAnswersAndTheAppItselfAreReadIntoUpdateInfo() throws Exception {
        UpdateInfo critical = new UpdateInfo(new JSONObject("{\"updateType\": \"critical\", \"releaseNote\": \"Fix\","
                + " \"name\": \"faketime\", \"packageName\": \"com.quabeto.faketime\", \"versionCode\": 4, \"versionName\": \"1.3\"}"));
        assertEquals(UpdateType.critical, critical.updateType);
        assertEquals("Fix", critical.releaseNote);
        // A numeric versionCode in the JSON is kept as a string.
        assertEquals("4", critical.versionCode);
        assertEquals("1.3", critical.versionName);
        // An object carrying only updateType is still read; the type alone sets critical or
        // general.
        assertEquals(UpdateType.general, new UpdateInfo(new JSONObject("{\"updateType\": \"general\"}")).updateType);

        // Reading from the context fills the fields from the installed test package and reports
        // the platform as Android.
        UpdateInfo app = UpdateInfo.fromContext(app());
        assertEquals("com.quabeto.faketime", app.packageName);
        assertEquals("faketime", app.name);
        assertEquals("1", app.versionCode);
        assertEquals("1.0", app.versionName);
        assertEquals("Android", app.platform);
    }
}
