package com.tordefen.yunxing.mahjong_realtime_bridge;

import android.os.Looper;

import dispatch.DispatchRunnable;

import io.flutter.plugin.common.MethodChannel;

import handlers.Constants;
import handlers.HandlerWrapper;

import sessions.SessionHolder;

import playback.IndexedTask;
import playback.PlaybackEngine;
import playback.SessionState;

/** Runnable whose work is selected by {@code kind}. */
public final class PluginDispatchTask implements Runnable {
    /**
     * 0 expects target to be a MethodChannel.Result, 1 a PlaybackEngine, and any other value a
     * SessionHolder. A mismatched target throws ClassCastException in run.
     */
    public final int kind;
    public final int arg;
    public final Object target;

    public PluginDispatchTask(int arg, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    /**
     * Always kind 1; flag is not stored.
     */
    public PluginDispatchTask(PlaybackEngine engine, int arg, boolean flag) {
        this.kind = 1;
        this.target = engine;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MahjongRealtimeBridgePlugin.reportWarmupResult((MethodChannel.Result) target, arg);
                break;
            case 1: {
                PlaybackEngine wm = (PlaybackEngine) target;
                events.EventDispatcher dispatcher = wm.eventDispatcher;
                // arg must be a valid index into slots, and that slot's owner must be a
                // TrackTarget, or this throws.
                int id = ((playback.TrackTarget) wm.slots[arg].owner).id;
                dispatcher.dispatch(
                    dispatcher.eventTime(),
                    1033,
                    new callbacks.EventAction(27));
                break;
            }
            default: {
                SessionState state = ((SessionHolder) target).state;
                String value = Constants.VALUE;
                queue.TaskQueue taskQueue = state.host.taskQueue;
                IndexedTask task = new IndexedTask(arg, 2);
                // Compares the current thread's looper with the looper of the queue's handler.
                checks.StateChecks.checkState(
                    Looper.myLooper() == ((HandlerWrapper) taskQueue.looperOwner).handler.getLooper());
                // pendingCount is raised before the task is enqueued.
                taskQueue.pendingCount++;
                taskQueue.enqueue(new DispatchRunnable(taskQueue, 11, task));
                Integer current = (Integer) taskQueue.currentValue;
                taskQueue.applyValue(arg);
                break;
            }
        }
    }
}
