/*
 * A static Java entry point that passes a class token to Koin's global container and returns the
 * instance it resolves.
 */
package di;

import org.koin.java.KoinJavaComponent;

/** Koin's lookup by class, for the Java screens. */
public final class ServiceLocator {

    private ServiceLocator() {
    }

    public static <T> T get(Class<T> type) {
        return KoinJavaComponent.get(type);
    }
}
