package com.tordefen.yunxing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Insets
import android.view.WindowInsets
import com.tordefen.yunxing.mahjong.MahjongNative
import com.tordefen.yunxing.mahjong_realtime_bridge.MediaProjectionHolder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.CaptureToken
import java.io.File

/** One test a job, through the plugin's channel where the job is a channel method. */
class JobsTest : BridgeHarness() {
    @Test
    fun mainActivityPadsItsFlutterViewWithTheSystemInsets() {
        assertTrue(activity.insetsApplied)
        val view = MainActivity.findFlutterView(activity.window.decorView)
        val insets = WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build()
        assertTrue(view.dispatchApplyWindowInsets(insets).isConsumed)
        assertEquals(listOf(24, 48), listOf(view.paddingTop, view.paddingBottom))
        assertTrue(activity.tryApplyWindowInsets())
    }

    @Test
    fun nativeVersion() {
        assertEquals(MahjongNative.INSTANCE.nativeVersion(), call("nativeVersion").value)
    }

    @Test
    fun playstylesAreListedAndDescribed() {
        val first = JSONArray(call("listPlaystyles").value as String).getString(0)
        assertEquals(first, JSONObject(call("describePlaystyle", first).value as String).getString("id"))
        val missing = call("describePlaystyle", "no-such-style")
        assertTrue(missing.done)
        assertNull(missing.value)
    }

    @Test
    fun warmupAnswersTheEngineCodeAndRefusesAnEmptyPath() {
        val model = call("copyModelFromAssets", MODEL).value as String
        assertEquals(true, call("warmupModelBackend", model).value)
        assertEquals(false, call("warmupModelBackend", "$model.missing").value)
        assertEquals("BAD_ARG", call("warmupModelBackend", "").errorCode)
    }

    @Test
    fun copyModelFromAssetsPlacesTheModelInFilesDir() {
        val path = call("copyModelFromAssets", MODEL).value as String
        val app = RuntimeEnvironment.getApplication()
        assertEquals(File(app.filesDir, "models/$MODEL").absolutePath, path)
        val asset = app.assets.open("flutter_assets/assets/models/$MODEL").use { it.readBytes() }
        assertTrue(asset.contentEquals(File(path).readBytes()))
        val none = call("copyModelFromAssets", "")
        assertTrue(none.done)
        assertNull(none.value)
    }

    @Test
    fun moveTaskToBackNeedsTheActivity() {
        assertEquals(true, call("moveTaskToBack").value)
        plugin.onDetachedFromActivity()
        assertEquals(false, call("moveTaskToBack").value)
    }

    @Test
    fun aGrantIsStoredAndADenialDropsIt() {
        assertEquals(true, grant().value)
        assertNotNull(MediaProjectionHolder.INSTANCE.peek())
        assertEquals(false, grant(Activity.RESULT_CANCELED).value)
        assertNull(MediaProjectionHolder.INSTANCE.peek())
    }

    @Test
    fun startCaptureServiceNeedsAGrantThenFeedsFramesToTheEngine() {
        assertEquals("NO_PROJECTION", call("startCaptureService", mapOf("modelPath" to "")).errorCode)
        startCapture()
        val service = host.captureService()
        assertNotEquals(0L, service.handle)
        assertTrue(pushFrame())
        val hint = JSONObject(store.latestHintJson)
        val screen = activity.resources.displayMetrics
        assertEquals(listOf(screen.widthPixels, screen.heightPixels), listOf(hint.getInt("width"), hint.getInt("height")))
    }

    @Test
    fun framesArePushedOnlyWhileInferenceIsOnAndEnablingStartsANewRound() {
        startCapture()
        assertTrue(pushFrame())
        assertTrue(pushFrame())
        call("setInferenceEnabled", false)
        assertFalse(pushFrame())
        val round = store.activeRoundId
        call("setInferenceEnabled", true)
        assertEquals(round + 1, store.activeRoundId)
        assertTrue(pushFrame())
        assertEquals(1, JSONObject(store.latestHintJson).getInt("frame"))
    }

    @Test
    fun theStoreIsReportedOnTheChannel() {
        store.latestHintJson = "{\"frame\":7}"
        store.lastNativeError = "engine busy"
        assertEquals("{\"frame\":7}", call("getLatestHintJson").value)
        assertEquals("engine busy", call("getLastNativeError").value)
        val snapshot = call("getRealtimeSnapshot").value as Map<*, *>
        assertEquals(
            mapOf("activeRoundId" to store.activeRoundId, "hintJson" to "{\"frame\":7}",
                "inferenceApplyEpoch" to store.inferenceApplyEpoch, "nativeError" to "engine busy",
                "serviceRunning" to false, "inferenceEnabled" to false),
            snapshot)
    }

    @Test
    fun stopCaptureStopsTheServiceAndDestroysTheSession() {
        startCapture()
        assertTrue(pushFrame())
        val handle = host.captureService().handle
        store.lastNativeError = "old"
        call("stopCapture")
        assertNull(host.captureService())
        assertFalse(store.serviceRunning)
        assertNull(store.latestHintJson)
        assertNull(store.lastNativeError)
        val push = MahjongNative.INSTANCE.nativeRtPushBitmapArgb8888V2(handle, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 0.0)
        assertNotEquals(0, push[0])
    }

    @Test
    fun theSystemEndingCaptureStopsTheService() {
        val token = CaptureToken()
        startCapture(token)
        token.stop()
        assertTrue(host.runUntil({ host.captureService() == null }, 3000))
        assertEquals("录屏授权已结束", store.lastNativeError)
        assertFalse(store.serviceRunning)
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    fun overlaySizeFollowsTheScreen() {
        assertEquals(
            mapOf("widthDp" to 70, "heightDp" to 288, "widthPx" to 210, "heightPx" to 864,
                "screenWidthDp" to 360, "screenHeightDp" to 800),
            call("getOverlayWindowLayoutDp").value)
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        assertTrue(call("noSuchMethod").notImplemented)
    }

    companion object {
        const val MODEL = "mahjong_model.bin"
    }
}
