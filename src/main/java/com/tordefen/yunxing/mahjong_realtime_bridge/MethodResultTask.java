/*
 * Carries a method-channel result and one string into a deferred plugin call. The argument order
 * chooses the kind: (result, arg) gives kind 0 and reportCopyModelResult, while (path, result)
 * gives kind 1 and runWarmupModelBackend.
 */
package com.tordefen.yunxing.mahjong_realtime_bridge;

import io.flutter.plugin.common.MethodChannel;

/**
 * Runs a {@link MahjongRealtimeBridgePlugin} call with a method-channel result and a string argument.
 */
public final class MethodResultTask implements Runnable {
    public final MethodChannel.Result result;
    public final String arg;
    public final int kind;

    public MethodResultTask(MethodChannel.Result result, String arg) {
        this.kind = 0;
        this.result = result;
        this.arg = arg;
    }

    public MethodResultTask(String warmupModelPath, MethodChannel.Result result) {
        this.kind = 1;
        this.arg = warmupModelPath;
        this.result = result;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MahjongRealtimeBridgePlugin.reportCopyModelResult(result, arg);
                break;
            case 1:
                MahjongRealtimeBridgePlugin.runWarmupModelBackend(result, arg);
                break;
            // Neither constructor sets a value other than 0 or 1.
            default:
                break;
        }
    }
}
