/*
 * Gathers one-line static wrappers around newer Android platform APIs so that these calls sit in
 * one class. Each method passes fixed or given arguments to a single platform call and keeps no
 * state.
 */
package com.tordefen.yunxing.mahjong_realtime_bridge;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Static wrappers around newer platform APIs.
 */
public abstract class ApiCompat {

    /**
     * Returns {@link PackageManager.ApplicationInfoFlags#of(long)} {@code (GET_META_DATA)}.
     */
    public static PackageManager.ApplicationInfoFlags getApplicationInfoFlags128() {
        // Widens GET_META_DATA to long because ApplicationInfoFlags.of takes a long.
        return PackageManager.ApplicationInfoFlags.of((long) PackageManager.GET_META_DATA);
    }

    /**
     * Returns {@link PackageManager.ResolveInfoFlags#of(long)} {@code (0)}.
     */
    public static PackageManager.ResolveInfoFlags getResolveInfoFlagsDefault() {
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    /**
     * Returns the {@code projectionData} extra of {@code data} as an {@link Intent}.
     */
    public static Object getProjectionDataExtra(Intent data) {
        // Uses the typed getParcelableExtra, which returns null when the extra is missing or is
        // not an Intent.
        return data.getParcelableExtra("projectionData", Intent.class);
    }

    public static ImageReader.Builder createImageReaderBuilder(int w, int h) {
        return new ImageReader.Builder(w, h);
    }

    public static void configureReaderUsage(ImageReader.Builder builder) {
        // GPU-sampled usage lets the images be read as textures, which suits the PRIVATE format
        // set below, whose contents the CPU cannot read.
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static void configureReaderMaxImagesFour(ImageReader.Builder builder) {
        // The builder keeps only the last setMaxImages value, so if both this and the seven-image
        // variant run, the one called last decides the limit.
        builder.setMaxImages(4);
    }

    public static void configureReaderImageFormat(ImageReader.Builder builder) {
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static void configureReaderMaxImagesSeven(ImageReader.Builder builder) {
        builder.setMaxImages(7);
    }

    public static void configureSurfaceControlHidden(SurfaceControl.Builder builder) {
        // Passes false, so the surface is built visible.
        builder.setHidden(false);
    }

    public static void disableAutoHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static void registerBackCallback(
        OnBackInvokedDispatcher dispatcher,
        OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static void applySurfaceCrop(
        SurfaceControl.Transaction tx,
        SurfaceControl control,
        Rect rect) {
        tx.setCrop(control, rect);
    }

    /** Blocks until {@code fence} signals. */
    public static void awaitSyncFence(SyncFence fence) {
        // Waits with no timeout, so the calling thread stays blocked until the fence signals.
        fence.awaitForever();
    }

    /** Intentionally empty. */
    public static void doNothing() {}
}
