/*
 * Defers one ScreenCaptureService.runServiceCall with a callback, text, tag and count. The
 * constructor takes text before tag, and run passes them in that same order.
 */
package com.tordefen.yunxing.mahjong_realtime_bridge;

public final class ServiceCallTask implements Runnable {
    public final kotlin.jvm.functions.Function0<?> callback;
    public final String tag;
    public final int count;
    public final String text;

    public ServiceCallTask(kotlin.jvm.functions.Function0<?> callback, String text, String tag, int count) {
        this.callback = callback;
        this.tag = tag;
        this.text = text;
        this.count = count;
    }

    @Override
    public void run() {
        ScreenCaptureService.runServiceCall(callback, text, tag, count);
    }
}
