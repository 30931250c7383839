/*
 * Binds a ScreenCaptureService to an opcode so that one Runnable class can post any of several
 * steps for that service. run maps opcodes 0 to 5 onto the service's static frame-loop, display,
 * reader and projection methods.
 */
package com.tordefen.yunxing.mahjong_realtime_bridge;

public final class ServiceTask implements Runnable {
    public final int opcode;
    public final ScreenCaptureService service;

    public ServiceTask(ScreenCaptureService service, int opcode) {
        this.opcode = opcode;
        this.service = service;
    }

    @Override
    public void run() {
        ScreenCaptureService svc = service;

        switch (opcode) {
            case 0:
                ScreenCaptureService.startFrameLoop(svc);
                break;
            case 1:
                ScreenCaptureService.stopFrameLoop(svc);
                break;
            case 2:
                ScreenCaptureService.releaseVirtualDisplay(svc);
                break;
            case 3:
                ScreenCaptureService.closeReader(svc);
                break;
            case 4:
                ScreenCaptureService.endProjection(svc);
                break;
            case 5:
                ScreenCaptureService.tickFrameLoop(svc);
                break;
            case 6:
            // Opcode 6 and every unknown value share this branch, so an unexpected opcode reaches
            // runStopService instead of being ignored.
            default:
                BootstrapStopCallback.runStopService(svc);
                break;
        }
    }
}
