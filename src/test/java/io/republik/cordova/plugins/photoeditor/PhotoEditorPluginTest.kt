/*
 * Calls the PhotoEditor plugin's openWizard through BridgeHarness. It answers the capture activity
 * the plugin starts with a 1200x900 image, runs the editor, and then reads the plugin's answer or
 * rejection message.
 */
package io.republik.cordova.plugins.photoeditor

import android.app.Activity
import android.content.Intent
import com.brabedex.app.dev.BridgeHarness
import io.republik.cordova.plugins.capture.photo.PhotoCaptureActivity
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PhotoEditor.openWizard from the page's message to the object sent back. */
@RunWith(RobolectricTestRunner::class)
class PhotoEditorPluginTest {
    private val harness = BridgeHarness()

    /**
     * Asserts that the first activity started is PhotoCaptureActivity. Returns the answer's "data"
     * object, or null if nothing was answered.
     */
    private fun openWizard(options: JSONObject): JSONObject? {
        harness.call("PhotoEditor", "openWizard", options)
        val capture = harness.answerStarted(Activity.RESULT_OK, Intent().setData(harness.imageFile(1200, 900)))
        assertEquals(PhotoCaptureActivity::class.java.name, capture.component!!.className)
        harness.runEditor(export = true)
        return harness.lastAnswer()?.getJSONObject("data")
    }

    @Test
    fun exportResolvesThePathTypeAndForcedRatio() {
        val answer = openWizard(JSONObject())!!
        assertEquals("android", answer.getString("platform"))
        assertEquals("image/jpeg", answer.getString("mimeType"))
        assertTrue(File(android.net.Uri.parse(answer.getString("path")).path!!).isFile)
        // With no ratio option, the ratio follows the image: 900 / 1200 = 0.75.
        assertEquals(0.75, answer.getDouble("ratio"), 0.01)

        // A ratio option of 0.5 overrides the image's own 0.75.
        assertEquals(0.5, openWizard(JSONObject().put("ratio", 0.5))!!.getDouble("ratio"), 0.01)
    }

    @Test
    fun aCancelledCaptureOrEditorRejectsTheCall() {
        // A cancelled capture rejects before any editor runs. An editor closed without export
        // rejects with a different message.
        harness.call("PhotoEditor", "openWizard")
        harness.answerStarted(Activity.RESULT_CANCELED)
        assertEquals("User cancelled selection", harness.lastRejection())
        harness.call("PhotoEditor", "openWizard")
        harness.answerStarted(Activity.RESULT_OK, Intent().setData(harness.imageFile(1200, 900)))
        harness.runEditor(export = false)
        assertEquals("Editor cancelled", harness.lastRejection())
    }
}
