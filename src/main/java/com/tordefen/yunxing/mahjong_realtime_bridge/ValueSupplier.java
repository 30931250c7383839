/*
 * Supplies a deferred per-session call: invoke runs resetSession for opcode 0 and destroySession
 * for any other value, passes the stored session id to both, and returns their result.
 */
package com.tordefen.yunxing.mahjong_realtime_bridge;

public final class ValueSupplier implements kotlin.jvm.functions.Function0<Object> {
    public final int opcode;
    public final long sessionId;

    public ValueSupplier(long sessionId, int kind) {
        this.opcode = kind;
        this.sessionId = sessionId;
    }

    @Override
    public Object invoke() {
        return opcode == 0
            ? ScreenCaptureService.resetSession(sessionId)
            : ScreenCaptureService.destroySession(sessionId);
    }
}
