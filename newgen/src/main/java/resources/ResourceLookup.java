/*
 * Static helpers on an Android context: find a resource id by name, run a block on the main thread
 * while the caller waits, and tell whether the audio mode belongs to a call.
 */
package resources;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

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

    /** Runs the block on the main thread and returns when it has run. */
    public static void runSync(Runnable block) {
        // Runs inline on the main thread, because posting and then waiting there would block the
        // very looper that must run the block.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                block.run();
            } finally {
                // Counting down in finally releases the waiting thread even when the block throws.
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, though the block may still run later; the
            // interrupt flag is set again for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /** True while a call holds the audio, when a player must not start again on its own. */
    public static boolean shouldStayPaused(Context context) {
        int mode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode();
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }
}
