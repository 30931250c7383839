package com.tordefen.yunxing

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.CaptureToken
import java.io.File

/** The rules with branches of their own that the jobs rest on. */
class RulesTest : BridgeHarness() {
    @Test
    fun updateFromPushAppliesOnlyTheActiveRoundsTextAndMovesTheEpoch() {
        val round = store.activeRoundId
        val epoch = store.inferenceApplyEpoch
        store.updateFromPush(arrayOf<Any>(0, "{\"late\":true}"), round - 1)
        store.updateFromPush(arrayOf<Any>(0, ""), round)
        store.updateFromPush(arrayOf<Any>(0), round)
        assertNull(store.latestHintJson)
        assertEquals(epoch, store.inferenceApplyEpoch)

        store.updateFromPush(arrayOf<Any>(0, "{\"frame\":1}"), round)
        assertEquals("{\"frame\":1}", store.latestHintJson)
        store.updateFromPush(arrayOf<Any>(3, "fail"), round)
        store.updateFromPush(arrayOf<Any>("?", "no status"), round)
        assertEquals("{\"frame\":1}", store.latestHintJson)
        assertEquals("no status", store.lastNativeError)
        assertEquals(epoch + 3, store.inferenceApplyEpoch)
    }

    @Test
    fun aStoredModelIsReusedWhileItMatchesTheApkEntryAndCopiedAgainOtherwise() {
        val model = File(call("copyModelFromAssets", JobsTest.MODEL).value as String)
        val original = model.readBytes()
        model.setLastModified(1_000L)
        call("copyModelFromAssets", JobsTest.MODEL)
        assertEquals(1_000L, model.lastModified())

        model.writeBytes(original.copyOf().also { it[0] = (it[0] + 1).toByte() })
        call("copyModelFromAssets", JobsTest.MODEL)
        assertTrue(original.contentEquals(model.readBytes()))
        model.writeBytes(original + original)
        call("copyModelFromAssets", JobsTest.MODEL)
        assertTrue(original.contentEquals(model.readBytes()))
    }

    @Test
    fun aGrantStartsCaptureOnlyOnce() {
        grant()
        assertEquals(true, call("startCaptureService", mapOf("modelPath" to "")).value)
        assertEquals("NO_PROJECTION", call("startCaptureService", mapOf("modelPath" to "")).errorCode)
    }

    @Test
    fun aCaptureThatFailsToStartStoresItsErrorAndStops() {
        grant()
        call("startCaptureService", mapOf("modelPath" to "", "optsJson" to "not json"))
        assertTrue(host.runUntil({ host.captureService() == null }, 3000))
        assertTrue(store.lastNativeError.isNotEmpty())
        assertFalse(store.serviceRunning)
    }

    @Test
    fun otherRequestCodesAreLeftToOtherListeners() {
        val pending = dart.send(BridgeHarness.CHANNEL, "prepareMediaProjection", null)
        assertFalse(plugin.onActivityResult(1, Activity.RESULT_OK, CaptureToken().grantIntent()))
        assertFalse(pending.done)
        host.answerCaptureDialog(activity, Activity.RESULT_OK, CaptureToken().grantIntent())
        assertEquals(true, pending.value)
    }
}
