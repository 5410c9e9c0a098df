package velvitro.reader.utils.analytics;

import timber.log.Timber;

/**
 * Records the user's actions of the Java screens as named events, in the app's log.
 */
public final class AnalyticsTracker {

    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void trackEvent(String event) {
        Timber.tag("Analytics").i(event);
    }
}
