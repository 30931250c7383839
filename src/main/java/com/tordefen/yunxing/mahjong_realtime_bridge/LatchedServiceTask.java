/*
 * Pairs a ServiceCallTask with a CountDownLatch so that a caller can post the work to another
 * thread and wait on the latch. Opcode 0 goes to runCallAndCountDown, and any other value goes to
 * completeCallAndCountDown, both with the same task and latch.
 */
package com.tordefen.yunxing.mahjong_realtime_bridge;

import java.util.concurrent.CountDownLatch;

public final class LatchedServiceTask implements Runnable {
    public final int opcode;
    public final CountDownLatch latch;
    public final ServiceCallTask task;

    public LatchedServiceTask(ServiceCallTask task, CountDownLatch latch, int opcode) {
        this.opcode = opcode;
        this.task = task;
        this.latch = latch;
    }

    @Override
    public void run() {
        switch (opcode) {
            case 0:
                ScreenCaptureService.runCallAndCountDown(task, latch);
                return;
            default:
                ScreenCaptureService.completeCallAndCountDown(task, latch);
                return;
        }
    }
}
