/*
 * Declares the Java side of a native mahjong engine as a singleton whose methods are implemented
 * in the library loaded below. Every nativeRt call after nativeRtStart takes the long handle that
 * nativeRtStart returned, including the push, interval, reset, log-dir and destroy calls.
 */
package com.tordefen.yunxing.mahjong;

import android.graphics.Bitmap;

/**
 * JNI bridge to {@code libmahjong_engine_jni.so}.
 */
public final class MahjongNative {

    static {
        System.loadLibrary("mahjong_engine_jni");
    }

    private MahjongNative() {}

    public static final MahjongNative INSTANCE = new MahjongNative();

    public native String nativeVersion();
    public native String nativeDescribePlaystyle(String playstyleID);
    public native String nativeListPlaystyles();

    public native long nativeRtStart(String configUtf8Json);

    public native Object[] nativeRtPushBitmapArgb8888V2(
        long handle,
        Bitmap bitmap,
        double tGlobalMs);

    public native double nativeRtGetCurrentIntervalMs(long handle);

    public native void nativeRtReset(long handle);

    public native void nativeRtDestroy(long handle);

    public native int nativeRtSetHostLogDir(long handle, String rawDirPathUtf8);

    public native int nativeWarmupModelBackend(String specUtf8Json);
}
