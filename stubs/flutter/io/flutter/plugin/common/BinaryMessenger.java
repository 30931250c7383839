// Stand-in for Flutter's embedding: where a channel registers its handler by name (no codec here).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
