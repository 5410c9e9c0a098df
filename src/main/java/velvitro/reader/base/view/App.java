package velvitro.reader.base.view;

import android.content.Context;

import org.koin.java.KoinJavaComponent;

/**
 * Static access to the application Context (the one Koin holds) and its resources, and the
 * process-wide flag that the app introduction was shown.
 */
public final class App {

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

    public static boolean isAppIntroShown() {
        return appIntroShown;
    }

    public static void setAppIntroShown(boolean shown) {
        appIntroShown = shown;
    }
}
