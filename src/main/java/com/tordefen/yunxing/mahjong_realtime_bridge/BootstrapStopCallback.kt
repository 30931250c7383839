/*
 * Handles the end of a screen-capture projection by recording an error message and marking the
 * service stopped in RealtimeHintStore, then posts a ServiceTask to the service's handler;
 * runStopService only calls stopSelf on the given service.
 */
package com.tordefen.yunxing.mahjong_realtime_bridge

import android.media.projection.MediaProjection

import com.tordefen.yunxing.mahjong_realtime_bridge.RealtimeHintStore.INSTANCE as RealtimeHintStore

class BootstrapStopCallback(private val service: ScreenCaptureService) : MediaProjection.Callback() {
    override fun onStop() {
        RealtimeHintStore.lastNativeError = "录屏授权已结束"
        RealtimeHintStore.serviceRunning = false
        val handler = service.mainHandler
        handler.post(ServiceTask(service, 6))
    }

    companion object {
        @JvmStatic
        fun runStopService(svc: ScreenCaptureService) {
            svc.stopSelf()
        }
    }
}
