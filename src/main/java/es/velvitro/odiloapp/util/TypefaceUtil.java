/*
 * Swaps one of Typeface's static default fields for a font from the assets, using reflection on
 * the field whose name is given.
 */
package es.velvitro.odiloapp.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class TypefaceUtil {

    private final static String TAG = TypefaceUtil.class.getName();

    /**
     * Replaces one of the default typefaces (e.g. "SERIF") by a font from the assets, so every view
     * that uses that default family shows the custom font. Failures are logged only.
     */
    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
        try {
            // The font is loaded first, so a missing asset throws before any field is touched.
            final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);

            // The name must match a static field declared in Typeface; otherwise getDeclaredField
            // throws NoSuchFieldException and nothing is replaced.
            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            Log.e(TAG, "Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride, e);
        }
    }
}
