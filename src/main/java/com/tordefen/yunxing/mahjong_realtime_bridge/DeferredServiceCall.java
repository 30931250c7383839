/*
 * Packs the arguments of a projection start so that ScreenCaptureService.startProjection can run
 * later on whatever thread receives this Runnable. The only constructor sets opcode 0, so run
 * always forwards those five values.
 */
package com.tordefen.yunxing.mahjong_realtime_bridge;

import android.content.Intent;

/**
 * Opcode 0 holds a projection start: result code, Intent and two strings.
 */
public final class DeferredServiceCall implements Runnable {
    public final int opcode;
    public final Object owner;
    public final int code;
    public final Object payload;
    public final String modelPath;
    public final String optsJson;

    public DeferredServiceCall(ScreenCaptureService owner, int code, Intent intent, String modelPath, String optsJson) {
        this.opcode = 0;
        this.owner = owner;
        this.code = code;
        this.payload = intent;
        this.modelPath = modelPath;
        this.optsJson = optsJson;
    }

    @Override
    public void run() {
        if (this.opcode == 0) {
            ScreenCaptureService.startProjection(
                (ScreenCaptureService) this.owner, this.code, (Intent) this.payload, this.modelPath, this.optsJson);
        }
    }
}
