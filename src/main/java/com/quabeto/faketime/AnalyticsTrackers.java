package com.quabeto.faketime;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import net.brivabex.util.Logger;

/**
 * Holds the application's analytics trackers.
 */

public final class AnalyticsTrackers  {

    public enum AnalyticsTarget {
        APP,
    }

    /**
     * Assigned once by initialize and never cleared.
     */
    private static AnalyticsTrackers sInstance;

    /**
     * Call exactly once, before any other use. A second call throws instead of replacing the
     * instance.
     */
    public static synchronized void initialize(Context context) {
        if (sInstance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        sInstance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }

        return sInstance;
    }
    /**
     * Creates one tracker per target on first request and reuses it afterwards. Being
     * synchronized, concurrent first calls cannot create two trackers for one target.
     */
    public synchronized Tracker getTracker(AnalyticsTarget target) {
        if (!trackers.containsKey(target)) {
            Tracker tracker;
            switch (target) {
                case APP:
                    tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
                    break;

                default:
                    // Reachable only if an AnalyticsTarget constant is added without a matching
                    // case.
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }

            trackers.put(target, tracker);
        }

        return trackers.get(target);
    }


    /*
      ** PRIVATE
      */

    private final Context context;
    private final Map<AnalyticsTarget, Tracker> trackers = new HashMap<>();

    private AnalyticsTrackers(Context context) {
        // Keeping the application context stops this process-wide singleton from holding on to an
        // Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Send event using resStrings
     */
    public static void sendEventFromResources(final int categoryId, final int actionId, 
    		final int labelId) {
    	// There is no guard or catch here. Before initialize this throws NullPointerException,
    	// and an unknown id throws Resources.NotFoundException, both straight to the caller.
    	sendEvent(sInstance.context.getString(categoryId), 
    			sInstance.context.getString(actionId),
    			sInstance.context.getString(labelId));
    }
    /**
     * Send a screen view to analytics under the calling thread
     * 
     * @param name The screen name
     */
    public static void sendScreenView(String name) {
        try {
        	// Before initialize, getInstance throws IllegalStateException. The catch below logs
        	// it, so nothing is sent and the caller sees no error.
        	if (sInstance == null) {
        		getInstance();
        	}
            Tracker t = sInstance.getTracker(AnalyticsTrackers.AnalyticsTarget.APP);
            t.setScreenName(name);
            t.send(new HitBuilders.ScreenViewBuilder().build());

            Logger.log("FAKETIME",
    				"send analytic:" + name);
		} catch (Exception e) {
			Logger.logError("FAKETIME",
					"send analytic error " + 
			e.getMessage(), e);
		}        
    }
    /**
     * Send an event to analytics under the calling thread
     */
    public static void sendEvent(String category, final String action, final String label) {
    	try {
    		if (sInstance == null) {
    			getInstance();
    		}
    		Tracker t = sInstance.getTracker(AnalyticsTrackers.AnalyticsTarget.APP);
    		t.setScreenName(category);
    		t.send(new HitBuilders.EventBuilder().setCategory(action).setAction(label).build());

    		Logger.log("FAKETIME",
    				"send analytic event: " + action + ",\t" + label);
    	} catch (Exception e) {
    		Logger.logError("FAKETIME",
    				"send analytic error " + 
    		    				e.getMessage(), e);
    	} 
    }
    /**
     * Send an error report to analytics under the calling thread
     * 
     * @param category The category name
     */
    public static void sendExceptionReport(final int category, final String message,
                                           final boolean isFatal, final Throwable ex) {
    	try {
    		if (sInstance == null) {
    			getInstance();
    		}    		
    		Tracker t = sInstance.getTracker(AnalyticsTrackers.AnalyticsTarget.APP);
    		// The category id is resolved inside the try, so an unknown id is logged rather than
    		// thrown to the caller.
    		t.setScreenName(sInstance.context.getString(category));
    		// Construct an exception-specific hit.
    		t.send(
    				new HitBuilders.ExceptionBuilder()
    				.setFatal(isFatal)
    				.setDescription(message + ":" + Log.getStackTraceString(ex))
    				.build()
    				);
    		Logger.log("FAKETIME",
    				"send analytic error: " + message + ",\t" + 
    		Log.getStackTraceString(ex));

    	} catch (Exception e) {
    		Logger.logError("FAKETIME",
    				"send analytic error " + 
    		e.getMessage(), e);
    	} 
    }
}
