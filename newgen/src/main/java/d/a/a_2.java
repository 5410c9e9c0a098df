/*
 * A logging sink with no instances: the private constructor blocks creation, and a logs the
 * throwable through Timber at error level.
 */
package d.a;

import timber.log.Timber;

/**
 * Takes the exceptions that a list's layout pass catches (CustomLinearLayoutManager), so that a
 * failed pass is logged instead of crashing the list.
 */
public final class a_2 {

    private a_2() {
    }

    public static void a(Throwable e) {
        Timber.e(e, "Layout pass failed");
    }
}
