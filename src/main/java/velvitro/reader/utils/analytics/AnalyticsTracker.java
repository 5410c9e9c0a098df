/*
 * Hands out one lazily created instance of this Analytics subclass for the whole process.
 */
package velvitro.reader.utils.analytics;

import analytics.Analytics;

/**
 * The event tracking for the Java screens, which reach it without injection: one instance for the
 * whole process.
 */
public class AnalyticsTracker extends Analytics {

    private static AnalyticsTracker instance;

    /**
     * Synchronized, so two threads making the first call at once still create only one instance.
     */
    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) instance = new AnalyticsTracker();
        return instance;
    }
}
