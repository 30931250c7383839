// Stand-in for Flutter's engine and the Dart UI on the other end of the channels: it keeps each
// channel's handler by name and delivers a Dart call to it, with no codec in between.
package standin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public final class DartSide implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final AndroidHost host;

    public DartSide(AndroidHost host) {
        this.host = host;
    }

    /** Registers a plugin as the engine does: with the application, and with the activity if it follows one. */
    public void attach(FlutterPlugin plugin, FlutterActivity activity) {
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), this));
        if (plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(new ActivityPluginBinding(activity));
        }
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** Sends one call and lets Android run until it is answered, for at most five seconds. */
    public Reply call(String channel, String method, Object arguments) throws Exception {
        Reply reply = send(channel, method, arguments);
        host.runUntil(() -> reply.done, 5000);
        return reply;
    }

    /** Sends one call; the reply may come later, from the main looper. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // A channel with no handler throws NullPointerException here, while Flutter answers Dart
        // with an empty reply.
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** What Dart receives: a value, an error or notImplemented. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public Object value;
        public String errorCode;
        public boolean notImplemented;

        @Override public void success(Object result) { value = result; done = true; }
        /**
         * Details are dropped, and the message goes into value.
         */
        @Override public void error(String code, String message, Object details) { errorCode = code; value = message; done = true; }
        @Override public void notImplemented() { notImplemented = true; done = true; }

        @Override
        public String toString() {
            if (!done) return "(no reply yet)";
            if (notImplemented) return "notImplemented";
            return errorCode != null ? "error " + errorCode + ": " + value : String.valueOf(value);
        }
    }
}
