/*
 * Answers Dart calls on one MethodChannel by calling into MahjongNative, starting or commanding
 * ScreenCaptureService, and reading RealtimeHintStore. Screen capture needs two calls in order:
 * prepareMediaProjection opens the system consent dialog, and onActivityResult stores the grant in
 * MediaProjectionHolder. startCaptureService then takes that grant and passes it to the foreground
 * service in Intent extras. Model warmup and model copying run on their own threads, and their
 * Results are answered through tasks posted to the main looper. The overlay layout and snapshot
 * calls answer at once from display metrics and the shared store.
 */
package com.tordefen.yunxing.mahjong_realtime_bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager

// The Java singletons are called through their INSTANCE.
import com.tordefen.yunxing.mahjong.MahjongNative.INSTANCE as MahjongNative
import com.tordefen.yunxing.mahjong_realtime_bridge.MediaProjectionHolder.INSTANCE as MediaProjectionHolder
import com.tordefen.yunxing.mahjong_realtime_bridge.RealtimeHintStore.INSTANCE as RealtimeHintStore

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.CRC32
import java.util.zip.CheckedInputStream
import java.util.zip.ZipFile

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 通过单一 MethodChannel 向 Dart 提供录屏授权、模型拷贝与实时提示等原生能力。
 */
class MahjongRealtimeBridgePlugin : FlutterPlugin, MethodCallHandler, ActivityAware, ActivityResultListener {
    /**
     * Set in onAttachedToEngine; onDetachedFromEngine dereferences it, so attach must come first.
     */
    private lateinit var channel: MethodChannel
    /**
     * Application context; null after detaching from the engine, and each handler that needs it
     * then answers with a fallback such as null or false.
     */
    private var context: Context? = null
    /**
     * Needed for the consent dialog and moveTaskToBack; cleared on every activity detach,
     * including configuration changes.
     */
    private var activity: Activity? = null
    /**
     * Result of the prepareMediaProjection call that is waiting for the dialog; onActivityResult
     * consumes it and sets it back to null.
     */
    private var pendingMediaResult: Result? = null
    private var pendingMode = MODE_NONE

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        context = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // The listener must be registered so the consent dialog's answer reaches onActivityResult.
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        // A recreated activity comes with a new binding, so the listener is registered again.
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Any throwable from a branch is logged and answered as BRIDGE_ERROR with its message, or
        // its class name when the message is null.
        try {
            when (call.method) {
                "nativeVersion" -> result.success(MahjongNative.nativeVersion())
                "listPlaystyles" -> result.success(MahjongNative.nativeListPlaystyles())
                "describePlaystyle" -> {
                    // A missing or non-string argument is passed on as an empty id.
                    val id = call.arguments as? String ?: ""
                    result.success(MahjongNative.nativeDescribePlaystyle(id))
                }
                "warmupModelBackend" -> {
                    val path = call.arguments as? String
                    if (path.isNullOrEmpty()) {
                        result.error("BAD_ARG", "modelPath required", null)
                    } else {
                        // Warmup runs on a named background thread so the platform thread is not
                        // blocked while the native backend loads.
                        Thread(MethodResultTask(path, result), "mahjong-warmup").start()
                    }
                }
                "moveTaskToBack" -> {
                    // Answers false when no activity is attached.
                    result.success(activity?.moveTaskToBack(true) ?: false)
                }
                "copyModelFromAssets" -> {
                    val name = call.arguments as? String
                    val ctx = context
                    if (name.isNullOrEmpty() || ctx == null) {
                        // A missing name or a detached engine answers null, the same value a
                        // failed copy gives.
                        result.success(null)
                    } else {
                        Thread({
                            // Any copy failure is logged and turned into a null path rather than
                            // an error.
                            val path = try {
                                copyModelFromAssetsImpl(ctx, name)
                            } catch (t: Throwable) {
                                Log.e(TAG, "copyModelFromAssets", t)
                                null
                            }
                            // The worker thread hands the answer to the main looper, since Flutter
                            // expects Results on the platform thread.
                            Handler(Looper.getMainLooper()).post(MethodResultTask(result, path))
                        }, "mahjong-copy-model").start()
                    }
                }
                "prepareMediaProjection" -> {
                    val act = activity
                    val ctx = context
                    if (act == null || ctx == null) {
                        result.success(false)
                        return
                    }
                    // The Result stays open until the system dialog returns to onActivityResult.
                    // pendingMode tells that callback which flow started it.
                    // A call still waiting is answered false, and the latest call takes the
                    // dialog's answer.
                    pendingMediaResult?.success(false)
                    pendingMediaResult = result
                    pendingMode = MODE_PREPARE
                    // The dialog's outcome arrives later in onActivityResult under
                    // REQ_MEDIA_PROJECTION.
                    val mpm = ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                    act.startActivityForResult(mpm.createScreenCaptureIntent(), REQ_MEDIA_PROJECTION)
                }
                "setInferenceEnabled" -> {
                    val ctx = context
                    // A missing or non-Boolean argument counts as false.
                    val on = (call.arguments as? Boolean) ?: false
                    if (ctx == null) {
                        result.success(null)
                        return
                    }
                    // The command goes to the service as a "cmd" extra; the call answers null at
                    // once, without waiting for the service to act.
                    val i = Intent(ctx, ScreenCaptureService::class.java).apply {
                        putExtra("cmd", "setInferenceEnabled")
                        putExtra("enable", on)
                    }
                    ctx.startService(i)
                    result.success(null)
                }
                "startCaptureService" -> {
                    // Answers false and returns from onMethodCall when the engine is detached.
                    val ctx = context ?: return result.success(false)
                    val mapArgs = call.arguments as? Map<*, *>
                    // A missing modelPath becomes an empty string, and a missing optsJson becomes
                    // an empty JSON object.
                    val modelPath = mapArgs?.get("modelPath") as? String ?: ""
                    val optsJson = mapArgs?.get("optsJson") as? String ?: "{}"
                    // Null when the holder has no grant, for example when prepareMediaProjection
                    // was never answered with true.
                    val proj = MediaProjectionHolder.take()
                    if (proj == null) {
                        result.error(
                            "NO_PROJECTION",
                            "MediaProjection permission not granted; call prepareMediaProjection first",
                            null,
                        )
                        return
                    }
                    val rc = proj.first
                    val data = proj.second
                    val i = Intent(ctx, ScreenCaptureService::class.java).apply {
                        putExtra("resultCode", rc)
                        putExtra("projectionData", data)
                        putExtra("modelPath", modelPath)
                        putExtra("optsJson", optsJson)
                    }
                    // Answers true as soon as the Intent is sent, not once capture is running.
                    ctx.startForegroundService(i)
                    result.success(true)
                }
                "stopCapture" -> {
                    val ctx = context
                    if (ctx != null) {
                        ctx.stopService(Intent(ctx, ScreenCaptureService::class.java))
                    }
                    // The hint store is cleared even when there is no context to stop the service
                    // with.
                    RealtimeHintStore.clear()
                    result.success(null)
                }
                "getLatestHintJson" -> result.success(RealtimeHintStore.latestHintJson)
                "getLastNativeError" -> result.success(RealtimeHintStore.lastNativeError)
                "getOverlayWindowLayoutDp" -> handleGetOverlayWindowLayoutDp(result)
                "getRealtimeSnapshot" -> handleGetRealtimeSnapshot(result)
                else -> result.notImplemented()
            }
        } catch (t: Throwable) {
            Log.e(TAG, "onMethodCall(${call.method}) failed", t)
            result.error("BRIDGE_ERROR", t.message ?: t.javaClass.simpleName, null)
        }
    }

    /** 悬浮窗期望宽高：宽固定 70dp，高为屏幕短边（dp）的 80%，同时返回对应像素值与屏幕 dp 尺寸。 */
    private fun handleGetOverlayWindowLayoutDp(result: Result) {
        // Prefers the activity context and falls back to the application context; with neither, it
        // answers null.
        val ctx = activity ?: context ?: run {
            result.success(null)
            return
        }
        try {
            val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val res = ctx.resources
            val hostHeightFraction = 0.8f
            // A zero or negative density falls back to 1 so the divisions below can't divide by
            // zero.
            val dens = res.displayMetrics.density.takeIf { it > 0f } ?: 1f
            val screenWPx: Int
            val screenHPx: Int
            // Both branches measure the whole display in pixels rather than the app's window area.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val b = wm.maximumWindowMetrics.bounds
                screenWPx = b.width()
                screenHPx = b.height()
            } else {
                val dm = DisplayMetrics()
                @Suppress("DEPRECATION")
                wm.defaultDisplay.getRealMetrics(dm)
                screenWPx = dm.widthPixels
                screenHPx = dm.heightPixels
            }
            if (screenWPx <= 0 || screenHPx <= 0) {
                result.success(null)
                return
            }
            // Example: 1080x2400 px at density 2.75 gives 393x873 dp; the short side 393 times 0.8
            // is 314 dp, so widthPx 70×2.75=192.5→193 and heightPx 314×2.75=863.5→864.
            val wDp = (screenWPx / dens).roundToInt()
            val hDp = (screenHPx / dens).roundToInt()
            // Using the short side keeps the height the same in portrait and landscape.
            val hDpHost = (min(wDp, hDp) * hostHeightFraction).roundToInt()
            val wPx = (OVERLAY_WIDTH_DP * dens).roundToInt()
            val hPx = (hDpHost * dens).roundToInt()
            result.success(
                mapOf(
                    "widthDp" to OVERLAY_WIDTH_DP,
                    "heightDp" to hDpHost,
                    "widthPx" to wPx,
                    "heightPx" to hPx,
                    "screenWidthDp" to wDp,
                    "screenHeightDp" to hDp,
                ),
            )
        } catch (t: Throwable) {
            // Any failure answers null instead of an error, matching the no-context case.
            Log.e(TAG, "getOverlayWindowLayoutDp", t)
            result.success(null)
        }
    }

    /** 一次性返回 RealtimeHintStore 的当前状态。 */
    private fun handleGetRealtimeSnapshot(result: Result) {
        // Keys differ from the store's names: hintJson is latestHintJson and nativeError is
        // lastNativeError.
        result.success(
            mapOf(
                "activeRoundId" to RealtimeHintStore.activeRoundId,
                "hintJson" to RealtimeHintStore.latestHintJson,
                "inferenceApplyEpoch" to RealtimeHintStore.inferenceApplyEpoch,
                "nativeError" to RealtimeHintStore.lastNativeError,
                "serviceRunning" to RealtimeHintStore.serviceRunning,
                "inferenceEnabled" to RealtimeHintStore.inferenceEnabled,
            ),
        )
    }

    /** 将 Flutter 资源中的模型拷贝到 filesDir/models；本地文件与 APK 内条目一致时直接返回。 */
    private fun copyModelFromAssetsImpl(context: Context, name: String): String {
        val dir = File(context.filesDir, "models")
        dir.mkdirs()
        val target = File(dir, name)
        // When the local file already matches the APK entry in size and CRC, the copy is skipped.
        if (isLocalModelUpToDate(context, name, target)) {
            return target.absolutePath
        }
        val key: String = try {
            // If the Flutter loader throws, the default flutter_assets prefix is assumed.
            FlutterInjector.instance().flutterLoader().getLookupKeyForAsset("assets/models/$name")
        } catch (t: Throwable) {
            "flutter_assets/assets/models/$name"
        }
        val input: InputStream = try {
            // The second path is tried only when the first fails; if both fail, the first error is
            // rethrown.
            context.assets.open(key)
        } catch (e: Throwable) {
            try {
                context.assets.open("models/$name")
            } catch (fallbackError: Throwable) {
                throw e
            }
        }
        input.use { src ->
            FileOutputStream(target).use { dst -> src.copyTo(dst) }
        }
        return target.absolutePath
    }

    /** 从 APK 的 zip 条目读取模型资源的大小与 CRC；条目缺失、值无效或读取失败时返回 null。 */
    private fun getAssetZipMeta(context: Context, name: String): AssetZipMeta? {
        // Only the base APK is searched; if the entry is not there, the metadata is null and the
        // model is copied again on every call.
        val apkPath = context.applicationInfo?.sourceDir ?: return null
        val entryName = "assets/flutter_assets/assets/models/$name"
        return try {
            ZipFile(apkPath).use { zip ->
                val entry = zip.getEntry(entryName) ?: return null
                val size = entry.size
                val crc = entry.crc
                // The zip API reports unknown values as -1, so anything not positive counts as
                // unknown and forces a fresh copy.
                if (size > 0L && crc > 0L) AssetZipMeta(size, crc) else null
            }
        } catch (t: Throwable) {
            null
        }
    }

    private fun isLocalModelUpToDate(context: Context, name: String, file: File): Boolean {
        if (!file.isFile) return false
        val meta = getAssetZipMeta(context, name) ?: return false
        // Length is compared first, so the whole file is read for its CRC only when the sizes
        // already match.
        return file.length() == meta.size && calcFileCrc32(file) == meta.crc32
    }

    private fun calcFileCrc32(file: File): Long {
        val crc = CRC32()
        // Each read passes through CheckedInputStream and updates crc; the loop ends when read
        // returns -1 at end of file.
        CheckedInputStream(FileInputStream(file), crc).use { stream ->
            val buf = ByteArray(8192)
            while (stream.read(buf) >= 0) {
                // 读取过程中 CheckedInputStream 累积校验值
            }
        }
        return crc.value
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Other request codes return false so other listeners on the activity can handle them.
        if (requestCode != REQ_MEDIA_PROJECTION) return false
        val r = pendingMediaResult
        pendingMediaResult = null
        // With no call waiting, the request is still claimed but there is nothing to answer.
        if (r == null) return true
        // Only RESULT_OK with non-null data is treated as a grant.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (pendingMode) {
                MODE_PREPARE -> {
                    MediaProjectionHolder.set(resultCode, data)
                    r.success(true)
                }
                else -> {
                    Log.w(TAG, "Unexpected projection mode ${pendingMode}")
                    r.success(false)
                }
            }
            pendingMode = MODE_NONE
        } else {
            // A denied or cancelled dialog clears the holder before answering false.
            MediaProjectionHolder.clear()
            r.success(false)
        }
        return true
    }

    /**
     * Size and CRC-32 of a model entry as recorded in the APK's zip directory.
     */
    data class AssetZipMeta(val size: Long, val crc32: Long)

    companion object {
        private const val CHANNEL_NAME = "com.tordefen.yunxing/mahjong_realtime"
        /**
         * Every listener on the host activity sees this code, so it must not match any other
         * request code that activity uses.
         */
        private const val REQ_MEDIA_PROJECTION = 19777
        private const val TAG = "MahjongRealtime"
        private const val MODE_NONE = 0
        private const val MODE_PREPARE = 1
        private const val OVERLAY_WIDTH_DP = 70

        @JvmStatic
        fun reportCopyModelResult(result: Result, path: String?) {
            result.success(path)
        }

        @JvmStatic
        fun runWarmupModelBackend(result: Result, path: String) {
            try {
                val code = MahjongNative.nativeWarmupModelBackend(path)
                Handler(Looper.getMainLooper()).post(PluginDispatchTask(code, 0, result))
            } catch (t: Throwable) {
                Log.e(TAG, "warmupModelBackend", t)
                Handler(Looper.getMainLooper()).post { result.error("WARMUP", t.message, null) }
            }
        }

        @JvmStatic
        fun reportWarmupResult(result: Result, code: Int) {
            result.success(code == 0)
        }
    }
}
