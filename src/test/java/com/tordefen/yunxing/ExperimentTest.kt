package com.tordefen.yunxing

import android.app.Activity
import com.tordefen.yunxing.mahjong_realtime_bridge.MahjongRealtimeBridgePlugin
import com.tordefen.yunxing.mahjong_realtime_bridge.RealtimeHintStore
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.AndroidHost
import standin.CaptureToken
import standin.DartSide

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExperimentTest {
    @Test
    fun flow() {
        val host = AndroidHost().install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("insets " + activity.insetsApplied)
        val dart = DartSide()
        val plugin = MahjongRealtimeBridgePlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), dart))
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        val ch = "com.tordefen.yunxing/mahjong_realtime"
        fun call(m: String, a: Any?): DartSide.Reply {
            val r = dart.call(ch, m, a)
            AndroidHost.runUntil({ r.done }, 5000)
            host.deliverServiceIntents()
            println("$m -> $r")
            return r
        }
        call("nativeVersion", null)
        call("listPlaystyles", null)
        val path = call("copyModelFromAssets", "mahjong_model.bin").value as String
        call("warmupModelBackend", path)
        call("getOverlayWindowLayoutDp", null)
        val prep = dart.call(ch, "prepareMediaProjection", null)
        val req = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, CaptureToken.grantIntent())
        println("prepare -> $prep")
        call("startCaptureService", mapOf("modelPath" to path, "optsJson" to "{}"))
        call("setInferenceEnabled", true)
        AndroidHost.runUntil({ RealtimeHintStore.INSTANCE.serviceRunning }, 5000)
        repeat(5) {
            host.showScreen(activity)
            val e = RealtimeHintStore.INSTANCE.inferenceApplyEpoch
            println("ok=" + AndroidHost.runUntil({ RealtimeHintStore.INSTANCE.inferenceApplyEpoch > e }, 3000))
        }
        call("getRealtimeSnapshot", null)
        call("stopCapture", null)
        call("getRealtimeSnapshot", null)
        call("moveTaskToBack", null)
    }
}
