package com.tordefen.yunxing.mahjong_realtime_bridge;

import android.content.Intent;
import android.util.Pair;

import items.EventInfo;
import items.ItemKey;

import playback.EventForwarder;

import records.EventData;

/**
 * Two layouts share these fields. Opcode 0 holds a projection start: result code, Intent and two
 * strings. Opcode 1 holds an event for an EventForwarder, whose Pair carries an Integer and an
 * ItemKey.
 */
public final class DeferredServiceCall implements Runnable {
    public final int opcode;
    public final Object owner;
    public final int code;
    public final Object payload;
    public final Object extraA;
    public final Object extraB;

    public DeferredServiceCall(ScreenCaptureService owner, int code, Intent intent, String arg2, String arg3) {
        this.opcode = 0;
        this.owner = owner;
        this.code = code;
        this.payload = intent;
        this.extraA = arg2;
        this.extraB = arg3;
    }

    public DeferredServiceCall(EventForwarder owner,
                               Pair pair,
                               EventInfo info,
                               EventData data,
                               int code) {
        this.opcode = 1;
        this.owner = owner;
        this.payload = pair;
        this.extraA = info;
        this.extraB = data;
        this.code = code;
    }

    @Override
    public void run() {
        if (this.opcode == 0) {
            ScreenCaptureService.startProjection(
                (ScreenCaptureService) this.owner, this.code, (Intent) this.payload, (String) this.extraA, (String) this.extraB);
            return;
        }

        // first must be an Integer and second an ItemKey, or the casts throw.
        Pair boxed = (Pair) this.payload;
        ((EventForwarder) this.owner).parent.listener.onEvent(
            (Integer) boxed.first, (ItemKey) boxed.second, (EventInfo) this.extraA, (EventData) this.extraB, this.code);
    }
}
