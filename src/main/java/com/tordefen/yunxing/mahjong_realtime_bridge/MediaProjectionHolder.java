/*
 * Caches one capture-permission result, a result code and an Intent, in static fields that are
 * read and written under the singleton's lock.
 */
package com.tordefen.yunxing.mahjong_realtime_bridge;

import android.content.Intent;

import kotlin.Pair;

public final class MediaProjectionHolder {
    private MediaProjectionHolder() {}

    public static final MediaProjectionHolder INSTANCE = new MediaProjectionHolder();

    private static int resultCode;
    private static Intent data;

    public synchronized void set(int code, Intent projectionIntent) {
        resultCode = code;
        data = projectionIntent;
    }

    public synchronized Pair<Integer, Intent> peek() {
        // peek treats a zero result code as empty, while take hands back any non-null intent even
        // when the code is 0.
        if (data == null || resultCode == 0) return null;
        return new Pair<>(resultCode, data);
    }

    /** Consumes the cached result code and intent. */
    public synchronized Pair<Integer, Intent> take() {
        if (data == null) return null;
        int c = resultCode;
        Intent i = data;
        // Clearing before returning makes the result single-use, so a second take returns null.
        data = null;
        resultCode = 0;
        return new Pair<>(c, i);
    }

    public synchronized void clear() {
        data = null;
        resultCode = 0;
    }
}
