// Stand-in for the parts of Android that Robolectric leaves to its caller: installing the APK,
// starting and stopping the services that the app asked for with the intents that it sent, and the
// screen compositor that mirrors the display into a capture's virtual display.
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.os.Looper;
import android.view.Surface;

import com.tordefen.yunxing.mahjong_realtime_bridge.ScreenCaptureService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    /** Installs the app as the package manager would: the built APK is its sourceDir. */
    public AndroidHost install() {
        app.getApplicationInfo().sourceDir = new File("target/app.apk").getAbsolutePath();
        return this;
    }

    /** Runs the service starts and stops that the app asked for, and ends a service that stopped itself. */
    public void deliverServiceIntents() throws ClassNotFoundException {
        ShadowApplication shadow = Shadows.shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            ServiceController<? extends Service> controller = services.get(component);
            if (controller == null) {
                Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                controller = Robolectric.buildService(type, intent).create();
                services.put(component, controller);
            }
            // Start ids here count across all services, while Android numbers them per service.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // A stop request destroys the service even if clients are bound, while Android keeps a
        // bound service running.
        while ((intent = shadow.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent());
            if (controller != null) controller.destroy();
        }
        services.values().removeIf(controller -> {
            boolean stopped = Shadows.shadowOf(controller.get()).isStoppedBySelf();
            if (stopped) controller.destroy();
            return stopped;
        });
    }

    /** Answers the screen-capture dialog that the activity started, as the system does. */
    public void answerCaptureDialog(Activity activity, int resultCode, Intent data) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
    }

    /** The running capture service, or null. */
    public ScreenCaptureService captureService() {
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof ScreenCaptureService) return (ScreenCaptureService) controller.get();
        }
        return null;
    }

    /** Composites the activity's window into the capture's virtual display, as one screen refresh. */
    public void showScreen(Activity activity) {
        ScreenCaptureService service = captureService();
        VirtualDisplay display = service == null ? null : service.getVirtualDisplay();
        if (display == null) return;
        Surface surface = display.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        activity.getWindow().getDecorView().draw(canvas);
        surface.unlockCanvasAndPost(canvas);
    }

    /**
     * Lets Android run in steps, the main looper and its clock and the service starts and stops,
     * until the condition holds or the time is up.
     */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            deliverServiceIntents();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > deadline) return false;
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
