package com.tordefen.yunxing.mahjong_realtime_bridge

import android.media.projection.MediaProjection

class BootstrapStopCallback(private val service: ScreenCaptureService) : MediaProjection.Callback() {
    /**
     * When the projection ends, record why and stop the service on the main thread.
     */
    override fun onStop() {
        RealtimeHintStore.lastNativeError = "录屏授权已结束"
        RealtimeHintStore.serviceRunning = false
        val handler = service.mainHandler
        handler.post { service.stopSelf() }
    }
}
