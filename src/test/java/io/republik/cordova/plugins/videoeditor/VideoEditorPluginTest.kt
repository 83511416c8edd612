/*
 * Calls the VideoEditor plugin's openWizard through BridgeHarness. Capture is answered with a
 * 64-byte recorded file, the editor export runs, and the cover picker is answered with a cover URI
 * plus offset, duration and ratio extras. The tests check the editor's duration limits, the cover
 * picker launch, and every field of the answer, including the exported copy in Movies. The
 * cancellation test stops the flow at each of the three stages in turn.
 */
package io.republik.cordova.plugins.videoeditor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.brabedex.app.dev.BridgeHarness
import io.republik.cordova.plugins.capture.video.VideoCaptureActivity
import io.republik.cordova.plugins.videocoverpicker.VideoCoverPicker
import java.io.File
import ly.img.android.pesdk.ui.activity.EditorSettings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** VideoEditor.openWizard through capture, editor and cover picker to the object sent back. */
@RunWith(RobolectricTestRunner::class)
class VideoEditorPluginTest {
    private val harness = BridgeHarness()
    /**
     * The 64 bytes 0..63 give the file a known length, which lets the exported copy be compared
     * against it.
     */
    private val recorded = Uri.fromFile(File(harness.activity.cacheDir, "recorded.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) })

    /** Runs capture and editor; returns the editor's settings and the intent that started the cover picker. */
    private fun captureAndExport(options: JSONObject): Pair<EditorSettings, Intent> {
        harness.call("VideoEditor", "openWizard", options)
        val capture = harness.answerStarted(Activity.RESULT_OK, Intent().setData(recorded))
        assertEquals(VideoCaptureActivity::class.java.name, capture.component!!.className)
        @Suppress("DEPRECATION")
        val settings = harness.runEditor(export = true).getSerializableExtra(EditorSettings.EXTRA) as EditorSettings
        // Returns the intent that started the cover picker, answered with the extras
        // VideoCoverPicker sets on success.
        return settings to harness.answerStarted(Activity.RESULT_OK, Intent().setData(Uri.parse("file:///data/cover.jpg"))
            .putExtra("thumbnailOffset", 3000).putExtra("duration", 6000).putExtra("ratio", 1.5f))
    }

    @Test
    fun coverPickerOkResolvesTheExportedVideo() {
        val (settings, coverPicker) = captureAndExport(JSONObject().put("maximumDuration", 30))
        // The minimum length is always 5000 ms. maximumDuration 30 becomes 30000 ms, and without
        // it the limit is 10000 ms, as the last check shows.
        assertEquals(5000L, settings.minimumVideoLengthMs)
        assertEquals(30000L, settings.maximumVideoLengthMs)
        assertEquals(VideoCoverPicker::class.java.name, coverPicker.component!!.className)
        val answer = harness.lastAnswer()!!.getJSONObject("data")
        // The answered path is the same URL that was handed to the cover picker as videoUrl.
        assertEquals(coverPicker.getStringExtra("videoUrl"), answer.getString("path"))
        val exported = File(Uri.parse(answer.getString("path")).path!!)
        // The export lands in a directory named Movies as video_ followed by twelve digits and
        // .mp4, with the recorded 64 bytes.
        assertTrue(exported.name.matches(Regex("video_\\d{12}\\.mp4")) && exported.parentFile!!.name == "Movies")
        assertEquals(64L, exported.length())
        assertEquals("video/mp4", answer.getString("mimeType"))
        assertEquals("android", answer.getString("platform"))
        assertEquals(3000, answer.getInt("thumbnailOffset"))
        // The cover URI and the offset, duration and ratio extras pass into the answer unchanged.
        assertEquals("file:///data/cover.jpg", answer.getString("thumbnailPath"))
        assertEquals(6000, answer.getInt("duration"))
        assertEquals(1.5, answer.getDouble("ratio"), 0.001)

        assertEquals(10000L, captureAndExport(JSONObject()).first.maximumVideoLengthMs)
    }

    @Test
    fun aCancelledCaptureEditorOrCoverPickerRejectsTheCall() {
        harness.call("VideoEditor", "openWizard")
        harness.answerStarted(Activity.RESULT_CANCELED)
        assertEquals("User cancelled selection", harness.lastRejection())
        harness.call("VideoEditor", "openWizard")
        harness.answerStarted(Activity.RESULT_OK, Intent().setData(recorded))
        harness.runEditor(export = false)
        assertEquals("Editor cancelled", harness.lastRejection())
        harness.call("VideoEditor", "openWizard")
        harness.answerStarted(Activity.RESULT_OK, Intent().setData(recorded))
        harness.runEditor(export = true)
        // Cancelling the cover picker, even after a successful export, rejects the call.
        harness.answerStarted(Activity.RESULT_CANCELED)
        assertEquals("No cover selected", harness.lastRejection())
    }
}
