/*
 * Launches VideoCoverPicker for a cache file whose duration, size, frames and playback are
 * supplied by Robolectric's MediaPlayer and MediaMetadataRetriever shadows. A create listener
 * gathers every player the picker makes, so tests can read playback positions. The video size is
 * delivered by calling the player's registered size listener through reflection. Compose semantics
 * then drive the slider and the Select and close buttons. The tests check the returned frame file,
 * offset, duration and ratio, the cancel path, and the model's filmstrip count and seek rounding.
 */
package io.republik.cordova.plugins.videocoverpicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.republik.cordova.plugins.capture.CameraTestSupport.pumpUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The cover picker plays the video, shows its filmstrip and scrubber, and returns the chosen frame. */
@RunWith(RobolectricTestRunner::class)
class VideoCoverPickerTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val video = Uri.fromFile(File(context.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(16)) })
    private val players = mutableListOf<MediaPlayer>()
    /**
     * The scrubber is the only node offering SetProgress. The close button is the clickable node
     * that is neither "Select" nor the slider.
     */
    private val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)
    private val closeButton = hasClickAction() and hasText("Select").not() and slider.not()

    /** What the device's decoders would report: a 1280x720 video of [durationMs], its frames and filmstrip frames. */
    private fun registerVideo(durationMs: Int) {
        val source = DataSource.toDataSource(context, video)
        // MediaInfo takes the duration and a preparation delay of 0, so the shadow player prepares
        // at once.
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(durationMs, 0))
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "$durationMs")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720")
        val frame = Bitmap.createBitmap(128, 72, Bitmap.Config.ARGB_8888)
        // Full frames are registered every 100 ms, keyed in microseconds. For 6000 ms that gives
        // 61 frames, from 0 to 6,000,000 µs, so any seek rounded to a tenth of a second finds a
        // frame.
        for (ms in 0L..durationMs step 100) ShadowMediaMetadataRetriever.addFrame(source, ms * 1000, frame)
        // Scaled 45x25 filmstrip frames are registered at 1, 1001, … 5001 ms, which is six for
        // 6000 ms. For 0 ms the range 1..0 is empty, so no frames are registered.
        for (ms in 1L..durationMs step 1000) {
            ShadowMediaMetadataRetriever.addScaledFrame(source, ms * 1000, 45, 25, Bitmap.createScaledBitmap(frame, 45, 25, false))
        }
    }

    private fun reportVideoSize(player: MediaPlayer) {
        // Reads the private listener the picker set on the player and calls it with 1280x720. The
        // returned ratio is derived from this size.
        val listener = MediaPlayer::class.java.getDeclaredField("mOnVideoSizeChangedListener").apply { isAccessible = true }
        (listener.get(player) as MediaPlayer.OnVideoSizeChangedListener).onVideoSizeChanged(player, 1280, 720)
    }

    private fun launch(): ActivityScenario<VideoCoverPicker> {
        registerVideo(6000)
        val intent = Intent(context, VideoCoverPicker::class.java).putExtra("videoUrl", video.toString())
        return ActivityScenario.launchActivityForResult<VideoCoverPicker>(intent).also {
            // Waits until the picker creates its player, then reports the size to the newest
            // player.
            compose.pumpUntil { players.isNotEmpty() }
            reportVideoSize(players.last())
        }
    }

    @Test
    fun selectReturnsTheSavedFrameWithOffsetDurationAndRatio() {
        val scenario = launch()
        lateinit var model: VideoPlayerModel
        scenario.onActivity { model = ViewModelProvider(it)[VideoPlayerModel::class.java] }
        compose.onNodeWithText("Select").assertExists()
        compose.onNode(closeButton).assertExists()
        // The 6000 ms video yields the six scaled frames registered above.
        assertEquals(6, model.bitmaps.value!!.size)

        // The slider is set to 3050 ms. The seek rounds down to a tenth of a second, so the player
        // lands on 3000.
        compose.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(3050f) }
        compose.pumpUntil { model.scrubPositionMs.value > 0 }
        assertEquals(3000, players.last().currentPosition)

        compose.onNodeWithText("Select").performClick()
        var finished = false
        compose.pumpUntil { scenario.onActivity { finished = it.isFinishing }; finished }
        val result = scenario.result
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertTrue(File(result.resultData.data!!.path!!).length() > 0)
        // The offset is the rounded 3000 ms, the duration is the registered 6000 ms, and the ratio
        // is 1280 / 720 ≈ 1.778.
        assertEquals(3000, result.resultData.getIntExtra("thumbnailOffset", -1))
        assertEquals(6000, result.resultData.getIntExtra("duration", -1))
        assertEquals(1280f / 720, result.resultData.getFloatExtra("ratio", 0f), 0.001f)
    }

    @Test
    fun closeReturnsCanceled() {
        val scenario = launch()
        compose.onNode(closeButton).performClick()
        var finished = false
        compose.pumpUntil { scenario.onActivity { finished = it.isFinishing }; finished }
        assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
    }

    @Test
    fun framesFollowTheDurationAndSeeksRoundDownToATenthOfASecond() {
        // The model is used on its own, outside any activity. A 0 ms video yields no filmstrip
        // bitmaps.
        val model = VideoPlayerModel()
        registerVideo(6000)
        model.getFrames(context, video)
        assertEquals(6, model.bitmaps.value!!.size)
        registerVideo(0)
        model.getFrames(context, video)
        assertEquals(0, model.bitmaps.value!!.size)

        registerVideo(6000)
        model.playVideo(context, video) { }
        // A seek to 1299 ms rounds down to 1200 once the main looper has run the pending work.
        model.seekTo(1299)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1200, players.last().currentPosition)
    }
}
