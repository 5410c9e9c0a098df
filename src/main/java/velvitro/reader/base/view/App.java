/*
 * Helpers that fetch the Context from Koin on every call instead of storing it, so they work only
 * after Koin has started. The class also holds one in-memory flag.
 */
package velvitro.reader.base.view;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.koin.java.KoinJavaComponent;

/**
 * Static access to the application Context (the one Koin holds) and its resources, and the
 * process-wide flag that the app introduction was shown.
 */
public final class App {

    /**
     * The field is volatile, so a write from one thread is seen by reads on other threads. It
     * starts false in every new process.
     */
    private static volatile boolean appIntroShown;

    private App() {
    }

    public static Context getContext() {
        return KoinJavaComponent.get(Context.class);
    }

    public static String getStringResource(int resId) {
        return getContext().getString(resId);
    }

    public static boolean getBooleanResource(int resId) {
        return getContext().getResources().getBoolean(resId);
    }

    /** A new formatter of days (day, month, year) in the order of the device's locale. */
    public static SimpleDateFormat getDateFormat() {
        Locale locale = Locale.getDefault();
        // getBestDateTimePattern orders day, month and year for the locale, for example MM/dd/yyyy
        // for US English.
        return new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "ddMMyyyy"), locale);
    }

    public static boolean isAppIntroShown() {
        return appIntroShown;
    }

    public static void setAppIntroShown(boolean shown) {
        appIntroShown = shown;
    }
}
