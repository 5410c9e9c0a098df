package resources;

import android.content.Context;

/**
 * Finds a resource of the app by its name.
 */
public final class ResourceLookup {

    private ResourceLookup() {
    }

    /** The id of the resource of the given type and name in the app's package, or 0 if there is none. */
    public static int getIdentifier(Context context, String name, String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }
}
