/*
 * Keeps one process-wide holder for Google Analytics trackers. initialize stores the application
 * context and the tracker configuration resource id. getTracker creates the tracker for a target
 * on its first request and caches it in the map. sendEvent is a static shortcut that sets the
 * screen name on the APP tracker and sends a category/action event, logging success or any failure
 * instead of throwing.
 */
package net.brivabex;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import net.brivabex.util.Logger;

public final class AnalyticsManager {

    /**
     * Replaced on every initialize call, which also drops the trackers cached by the previous
     * instance.
     */
    private static AnalyticsManager instance;
    private Context context;
    private int trackerId;

    public enum AnalyticsTarget {
        APP,
    }

    private Map<AnalyticsTarget, Tracker> trackers = new HashMap<>();

    /**
     * Call once, before any other use: getInstance and sendEvent need the instance it creates.
     */
    public static synchronized void initialize(Context context, int trackerId) {
        instance = new AnalyticsManager();
        // Keeping the application context rather than the caller's avoids holding an activity
        // alive through the static instance.
        instance.context = context.getApplicationContext();
        instance.trackerId = trackerId;
    }

    public static synchronized AnalyticsManager getInstance() {
        if (instance == null)
            throw new IllegalStateException("Call initialize() before getInstance()");

        return instance;
    }

    public static void sendEvent(String screenName, String category, String action) {
        try {
            // Before initialize, getInstance throws IllegalStateException, which the catch below
            // absorbs.
            if (instance == null)
                getInstance();
            // The tracker is shared, so the screen name set here also applies to later hits sent
            // through it.
            Tracker tracker = instance.getTracker(AnalyticsTarget.APP);
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());

            Logger.log("HD:GoogleAnalytic", "send analytic event: " + category + ",\t" + action);
        } catch (Exception ex) {
            Logger.logException("HD:GoogleAnalytic", "send analytic error " + ex.getMessage(), ex);
        }
    }


    /**
     * Synchronizing guards the check-then-put on the HashMap, so concurrent first calls create
     * only one tracker per target.
     */
    public synchronized Tracker getTracker(AnalyticsTarget target) {
        if (!trackers.containsKey(target)) {
            Tracker tracker;
            switch (target) {
                case APP:
                    GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
                    tracker = analytics.newTracker(trackerId);
                    trackers.put(target, tracker);
                    break;
                default:
                    // Reached only for an enum value that has no case in this switch.
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }
        }
        return trackers.get(target);
    }
}
