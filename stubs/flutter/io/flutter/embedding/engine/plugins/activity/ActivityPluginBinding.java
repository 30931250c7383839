// Stand-in for Flutter's embedding: the host activity as a plugin sees it.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.PluginRegistry;

public final class ActivityPluginBinding {
    private final FlutterActivity activity;

    public ActivityPluginBinding(FlutterActivity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        activity.resultListeners.add(listener);
    }
}
