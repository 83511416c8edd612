/*
 * Calls the UgcComposer plugin's openWizard through BridgeHarness and answers the composer
 * activity as UgcComposerActivity would. It runs the editor, then reads both the EditorSettings
 * the plugin handed to the editor and the media object in its answer. The photo and video paths,
 * the duration limit and the ratio option are checked, along with rejections when the composer or
 * the editor is cancelled.
 */
package io.republik.cordova.plugins.ugccomposer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.brabedex.app.dev.BridgeHarness
import io.republik.cordova.plugins.capture.ugc.UgcComposerActivity
import java.io.File
import ly.img.android.pesdk.ui.activity.EditorSettings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** UgcComposer.openWizard through the composer and the photo or video editor to the object sent back. */
@RunWith(RobolectricTestRunner::class)
class UgcComposerPluginTest {
    private val harness = BridgeHarness()

    /** Answers the composer with [media] as it would, runs the editor; returns its settings and the media sent back. */
    private fun compose(options: JSONObject, media: Uri, mediaType: String): Pair<EditorSettings, JSONObject> {
        harness.call("UgcComposer", "openWizard", options)
        // The composer answer carries the selector labels "Photo" or "Video" and "Post". The
        // plugin's answer reports the content type as lowercase "post".
        val composer = harness.answerStarted(Activity.RESULT_OK, Intent().setData(media)
            .putExtra("mediaType", mediaType).putExtra("contentType", "Post"))
        assertEquals(UgcComposerActivity::class.java.name, composer.component!!.className)
        @Suppress("DEPRECATION")
        val settings = harness.runEditor(export = true).getSerializableExtra(EditorSettings.EXTRA) as EditorSettings
        val answer = harness.lastAnswer()!!.getJSONObject("data")
        assertEquals("android", answer.getString("platform"))
        assertEquals("post", answer.getString("contentType"))
        return settings to answer.getJSONObject("media")
    }

    @Test
    fun photoAndVideoComeBackAsMediaOfThePost() {
        // A 1200x900 photo comes back as an image/jpeg with ratio 0.75. Its editor opens with the
        // custom sticker category first, holding 11 stickers.
        val (photoSettings, photo) = compose(JSONObject().put("contentType", "post").put("mediaType", "image"), harness.imageFile(1200, 900), "Photo")
        assertEquals("image", photo.getString("mediaType"))
        assertEquals("image/jpeg", photo.getString("mimeType"))
        assertEquals(0.75, photo.getDouble("ratio"), 0.01)
        assertEquals("custom_sticker_category", photoSettings.stickerCategories.first().first)
        assertEquals(11, photoSettings.stickerCategories.first().second.size)

        val video = Uri.fromFile(File(harness.activity.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(32)) })
        // maximumDuration is given in seconds, so 20 becomes 20000 ms. Without the option the
        // limit is 30000 ms, as the following check shows.
        val (videoSettings, videoMedia) = compose(JSONObject().put("mediaType", "video").put("maximumDuration", 20), video, "Video")
        assertEquals("video", videoMedia.getString("mediaType"))
        assertEquals("video/mp4", videoMedia.getString("mimeType"))
        assertEquals(20000L, videoSettings.maximumVideoLengthMs)
        assertEquals("custom_sticker_category", videoSettings.stickerCategories.first().first)
        assertEquals(30000L, compose(JSONObject().put("mediaType", "video"), video, "Video").first.maximumVideoLengthMs)

        // The ratio option 0.5 replaces the photo's own 0.75 in the answered media.
        val (_, ratioPhoto) = compose(JSONObject().put("ratio", 0.5).put("mediaType", "image"), harness.imageFile(1200, 900), "Photo")
        assertEquals(0.5, ratioPhoto.getDouble("ratio"), 0.01)
    }

    @Test
    fun aCancelledComposerOrEditorRejectsTheCall() {
        harness.call("UgcComposer", "openWizard")
        harness.answerStarted(Activity.RESULT_CANCELED)
        assertEquals("User cancelled selection", harness.lastRejection())
        harness.call("UgcComposer", "openWizard")
        // The composer answer names the media type "Photo", so the photo editor runs. Closing it
        // without export rejects the call.
        harness.answerStarted(Activity.RESULT_OK, Intent().setData(harness.imageFile(1200, 900)).putExtra("mediaType", "Photo"))
        harness.runEditor(export = false)
        assertEquals("Editor cancelled", harness.lastRejection())
    }
}
