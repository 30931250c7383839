package com.tordefen.yunxing.mahjong_realtime_bridge;

import io.flutter.plugin.common.MethodChannel;

/** Runnable whose work is selected by {@code kind}. */
public final class PluginDispatchTask implements Runnable {
    /**
     * 0 expects target to be a MethodChannel.Result. A mismatched target throws
     * ClassCastException in run.
     */
    public final int kind;
    public final int arg;
    public final Object target;

    public PluginDispatchTask(int arg, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MahjongRealtimeBridgePlugin.reportWarmupResult((MethodChannel.Result) target, arg);
                break;
        }
    }
}
