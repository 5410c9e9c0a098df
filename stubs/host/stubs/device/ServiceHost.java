// Stand-in for the device's service manager, which Robolectric leaves out: it binds the program's
// IntentService (one instance, as long as the try runs) for bindService and hands each Intent the
// program starts it with to the service's own worker thread, as Android does, until nothing more is
// pending.
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final IntentService service;
    private final Looper worker;
    private int startId;

    public ServiceHost(Class<? extends IntentService> type) {
        service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        worker = ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Runs what the program asked of the service, and what that leads to, until all is quiet. */
    public void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                service.onStartCommand(next, 0, ++startId);
            }
            shadowOf(worker).idle();
            busy = next != null || !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /** Settles again and again (other threads may still be at work) until done, for up to 30 seconds. */
    public void settleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            settle();
            Thread.sleep(20);
        }
        settle();
    }
}
