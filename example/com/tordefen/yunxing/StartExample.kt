package com.tordefen.yunxing

import android.app.Activity
import com.tordefen.yunxing.mahjong_realtime_bridge.MahjongRealtimeBridgePlugin
import com.tordefen.yunxing.mahjong_realtime_bridge.RealtimeHintStore
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.AndroidHost
import standin.CaptureToken
import standin.DartSide

/**
 * Starts the app as Flutter and Android would, under Robolectric, and sends the calls that the
 * Dart UI makes, printing each with its reply. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    private val host = AndroidHost().install()
    private val dart = DartSide(host)

    private fun call(method: String, arguments: Any? = null): Any? {
        val reply = dart.call(CHANNEL, method, arguments)
        println("$method(${arguments ?: ""}) -> $reply")
        return reply.value
    }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity launched; insets handling installed on its FlutterView: ${activity.insetsApplied}")
        dart.attach(MahjongRealtimeBridgePlugin(), activity)

        call("nativeVersion")
        val styles = call("listPlaystyles") as String
        call("describePlaystyle", JSONArray(styles).getString(0))
        val modelPath = call("copyModelFromAssets", "mahjong_model.bin")
        call("warmupModelBackend", modelPath)
        call("getOverlayWindowLayoutDp")

        val grant = dart.send(CHANNEL, "prepareMediaProjection", null)
        host.answerCaptureDialog(activity, Activity.RESULT_OK, CaptureToken().grantIntent())
        println("prepareMediaProjection() -> $grant")
        call("startCaptureService", mapOf("modelPath" to modelPath, "optsJson" to """{"intervalMs":200}"""))
        call("setInferenceEnabled", true)
        host.runUntil({ RealtimeHintStore.INSTANCE.serviceRunning }, 5000)
        repeat(3) {
            val epoch = RealtimeHintStore.INSTANCE.inferenceApplyEpoch
            host.showScreen(activity)
            host.runUntil({ RealtimeHintStore.INSTANCE.inferenceApplyEpoch > epoch }, 5000)
        }
        call("getRealtimeSnapshot")
        call("getLatestHintJson")
        call("stopCapture")
        call("getRealtimeSnapshot")
        call("moveTaskToBack")
    }

    companion object {
        private const val CHANNEL = "com.tordefen.yunxing/mahjong_realtime"
    }
}
