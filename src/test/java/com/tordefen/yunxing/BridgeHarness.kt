package com.tordefen.yunxing

import android.app.Activity
import com.tordefen.yunxing.mahjong_realtime_bridge.MahjongRealtimeBridgePlugin
import com.tordefen.yunxing.mahjong_realtime_bridge.MediaProjectionHolder
import com.tordefen.yunxing.mahjong_realtime_bridge.RealtimeHintStore
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.AndroidHost
import standin.CaptureToken
import standin.DartSide

/** The app as Flutter and Android join it: MainActivity launched, the plugin attached to it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class BridgeHarness {
    val store: RealtimeHintStore = RealtimeHintStore.INSTANCE
    val host = AndroidHost().install()
    val dart = DartSide(host)
    val plugin = MahjongRealtimeBridgePlugin()
    lateinit var activity: MainActivity

    @Before
    fun launch() {
        store.clear()
        store.serviceRunning = false
        MediaProjectionHolder.INSTANCE.clear()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart.attach(plugin, activity)
    }

    @After
    fun stopCapture() {
        call("stopCapture")
    }

    fun call(method: String, arguments: Any? = null): DartSide.Reply = dart.call(CHANNEL, method, arguments)

    /** Asks for the capture grant and answers the system dialog; returns the plugin's reply. */
    fun grant(resultCode: Int = Activity.RESULT_OK, token: CaptureToken = CaptureToken()): DartSide.Reply {
        val reply = dart.send(CHANNEL, "prepareMediaProjection", null)
        host.answerCaptureDialog(activity, resultCode, token.grantIntent())
        return reply
    }

    /** Grants, starts capture with inference on, and waits for the worker to run. */
    fun startCapture(token: CaptureToken = CaptureToken()) {
        grant(token = token)
        call("startCaptureService", mapOf("modelPath" to "", "optsJson" to """{"intervalMs":100}"""))
        call("setInferenceEnabled", true)
        host.runUntil({ store.serviceRunning }, 5000)
    }

    /** Shows one screen and waits until the engine's answer has been applied. */
    fun pushFrame(): Boolean {
        val epoch = store.inferenceApplyEpoch
        host.showScreen(activity)
        return host.runUntil({ store.inferenceApplyEpoch > epoch }, 3000)
    }

    companion object {
        const val CHANNEL = "com.tordefen.yunxing/mahjong_realtime"
    }
}
