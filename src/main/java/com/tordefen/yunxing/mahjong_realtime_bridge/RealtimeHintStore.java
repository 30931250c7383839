package com.tordefen.yunxing.mahjong_realtime_bridge;

import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.collections.ArraysKt;

/**
 * In-memory store for the latest realtime hint and native error.
 */
public final class RealtimeHintStore {
    private RealtimeHintStore() {}

    public static final RealtimeHintStore INSTANCE = new RealtimeHintStore();

    /**
     * Static volatile fields, so every thread using INSTANCE sees the latest single write.
     */
    private static volatile String latestHintJson;
    private static volatile String lastNativeError;
    private static volatile boolean serviceRunningFlag;

    /** Increments after each hint / error update from a push. */
    private static final AtomicLong inferenceApplyEpoch = new AtomicLong(0);

    /**
     * Round id that a push must match to be applied. Starts at 1.
     */
    private static final AtomicLong activeRoundId = new AtomicLong(1);

    private static volatile boolean inferenceEnabledFlag;

    private static final String TAG = "RealtimeHintStore";

    public long getActiveRoundId() {
        return activeRoundId.get();
    }

    public synchronized void setActiveRoundId(long roundId, String reason) {
        activeRoundId.set(roundId);
        Log.i(TAG, "rtFlow roundId set=" + roundId + " reason=" + reason);
    }

    public void setInferenceEnabled(boolean enabled) {
        inferenceEnabledFlag = enabled;
    }

    public boolean getInferenceEnabled() {
        return inferenceEnabledFlag;
    }

    public String getLatestHintJson() {
        return latestHintJson;
    }

    public String getLastNativeError() {
        return lastNativeError;
    }

    public boolean getServiceRunning() {
        return serviceRunningFlag;
    }

    /**
     * Stopping the service also turns inference off. Starting it leaves the inference flag as it
     * was.
     */
    public void setServiceRunning(boolean running) {
        serviceRunningFlag = running;
        if (!running) {
            inferenceEnabledFlag = false;
        }
    }

    public long getInferenceApplyEpoch() {
        return inferenceApplyEpoch.get();
    }

    /** Returns the new epoch. */
    public long bumpInferenceApplyEpoch() {
        return inferenceApplyEpoch.incrementAndGet();
    }

    /**
     * Only the hint and error are cleared; the round id, epoch and flags are left unchanged.
     */
    public synchronized void clear() {
        Log.i(TAG, "rtFlow RealtimeHintStore.clear()");
        latestHintJson = null;
        lastNativeError = null;
    }

    public void setLatestHintJson(String json) {
        latestHintJson = json;
    }

    public void setLastNativeError(String err) {
        lastNativeError = err;
    }

    /**
     * @param packed status code at index 0, hint JSON or error text at index 1.
     * @param myRoundId ignored unless it matches {@link #activeRoundId}.
     */
    public synchronized void updateFromPush(Object[] packed, long myRoundId) {
        // A push for any round other than the active one is dropped silently, so a late result
        // from an earlier round cannot overwrite the current hint.
        // The lock keeps a new round or a clear from landing between this check and the write.
        if (packed == null || activeRoundId.get() != myRoundId) {
            return;
        }
        final Object errObj = ArraysKt.getOrNull(packed, 0);
        final Number errNum = errObj instanceof Number ? (Number) errObj : null;
        // A missing or non-numeric status becomes -1 and is treated as an error.
        final int code = errNum != null ? errNum.intValue() : -1;
        final Object hintObj = ArraysKt.getOrNull(packed, 1);
        final String str = hintObj instanceof String ? (String) hintObj : null;
        // An empty string counts as no payload.
        final String hint = (str != null && str.length() > 0) ? str : null;
        // Status 0 with text stores a hint; any other status with text stores an error. Without
        // text nothing changes and the epoch is not bumped. For example, {0, "{...}"} sets the
        // hint, {3, "fail"} sets the error, and {0, ""} is ignored.
        if (code == 0 && hint != null) {
            latestHintJson = hint;
            bumpInferenceApplyEpoch();
        } else if (hint != null) {
            lastNativeError = hint;
            bumpInferenceApplyEpoch();
        }
    }
}
