/*
 * Drives PhotoViewModel and RecordingViewModel directly through onEvent, then reads their state
 * flows and the effects they emit. Each model's effects are gathered by a coroutine launched on
 * its own viewModelScope when the test instance is built. Effects therefore have to be flushed
 * with idle() before the lists are checked. State values are read right after each event. The
 * tests cover lens choice on camera init, flip and flash rules, file creation for capture and
 * recording, which images become results, and the recording status moves.
 */
package io.republik.cordova.plugins.capture

import android.net.Uri
import android.os.Looper
import androidx.camera.core.CameraSelector.LENS_FACING_BACK
import androidx.camera.core.CameraSelector.LENS_FACING_FRONT
import androidx.camera.core.ImageCapture
import androidx.lifecycle.viewModelScope
import io.republik.cordova.plugins.capture.CameraTestSupport.lensInfo
import io.republik.cordova.plugins.capture.photo.PhotoViewModel
import io.republik.cordova.plugins.capture.video.RecordingViewModel
import io.republik.cordova.plugins.capture.video.RecordingViewModel.RecordingStatus
import io.republik.cordova.plugins.utils.FileManager
import java.io.File
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The capture view models' rules: lens choice, flip and flash, files, results and recording states. */
@RunWith(RobolectricTestRunner::class)
class CaptureViewModelsTest {
    private val fileManager = FileManager(CameraTestSupport.app)
    private val photo = PhotoViewModel(fileManager)
    private val video = RecordingViewModel(fileManager)
    /**
     * The collector starts in the field initialiser, before any test sends an event, so no effect
     * is lost. It appends in emission order, and the list equality checks below depend on that
     * order.
     */
    private val photoEffects = mutableListOf<PhotoViewModel.Effect>().also { list ->
        photo.viewModelScope.launch { photo.effect.collect { list += it } }
    }
    private val videoEffects = mutableListOf<RecordingViewModel.Effect>().also { list ->
        video.viewModelScope.launch { video.effect.collect { list += it } }
    }

    /**
     * Runs the tasks waiting on Robolectric's main looper so that effects sent through the flows
     * reach the collecting lists before they are asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun initPrefersTheBackLensAndKeepsAChosenOne() {
        // When only a front lens is reported, that lens is chosen.
        photo.onEvent(PhotoViewModel.Event.CameraInitialized(hashMapOf(LENS_FACING_FRONT to lensInfo(false))))
        assertEquals(LENS_FACING_FRONT, photo.state.value.lens)
        // A later init that adds a back lens keeps the front lens already chosen instead of moving
        // to the preferred back one.
        photo.onEvent(PhotoViewModel.Event.CameraInitialized(hashMapOf(LENS_FACING_BACK to lensInfo(true), LENS_FACING_FRONT to lensInfo(false))))
        assertEquals(LENS_FACING_FRONT, photo.state.value.lens)
        // A fresh model offered both lenses picks the back lens.
        video.onEvent(RecordingViewModel.Event.CameraInitialized(hashMapOf(LENS_FACING_BACK to lensInfo(true), LENS_FACING_FRONT to lensInfo(false))))
        assertEquals(LENS_FACING_BACK, video.state.value.lens)
        // An empty map leaves the known lens info in place: both entries from the earlier init
        // remain.
        video.onEvent(RecordingViewModel.Event.CameraInitialized(hashMapOf()))
        assertEquals(2, video.state.value.lensInfo.size)
    }

    @Test
    fun flipGoesOnlyToAKnownLensAndKeepsFlashOnlyWhereThereIsAUnit() {
        // With only a back lens that has a flash unit, a flash tap turns flash on. The flip then
        // has no other lens to go to, so the lens stays back and the flash stays on.
        photo.onEvent(PhotoViewModel.Event.CameraInitialized(hashMapOf(LENS_FACING_BACK to lensInfo(true))))
        photo.onEvent(PhotoViewModel.Event.FlashTapped)
        photo.onEvent(PhotoViewModel.Event.FlipTapped)
        assertEquals(LENS_FACING_BACK, photo.state.value.lens)
        assertEquals(ImageCapture.FLASH_MODE_ON, photo.state.value.flashMode)

        // A re-init adds a front lens without a flash unit. The flip now moves to it, and the
        // flash mode falls back to OFF.
        photo.onEvent(PhotoViewModel.Event.CameraInitialized(hashMapOf(LENS_FACING_BACK to lensInfo(true), LENS_FACING_FRONT to lensInfo(false))))
        photo.onEvent(PhotoViewModel.Event.FlipTapped)
        assertEquals(LENS_FACING_FRONT, photo.state.value.lens)
        assertEquals(ImageCapture.FLASH_MODE_OFF, photo.state.value.flashMode)

        // The video model follows the same rule: with a single known lens, a flip does nothing.
        video.onEvent(RecordingViewModel.Event.CameraInitialized(hashMapOf(LENS_FACING_BACK to lensInfo(true))))
        video.onEvent(RecordingViewModel.Event.FlipTapped)
        assertEquals(LENS_FACING_BACK, video.state.value.lens)
    }

    @Test
    fun captureAndRecordAskFileManagerForNewFiles() {
        // Each tap emits exactly one effect. That effect carries a path to a file already created
        // on disk: a .jpeg under "photos" for capture and an .mp4 under "videos" for recording.
        photo.onEvent(PhotoViewModel.Event.CaptureTapped)
        video.onEvent(RecordingViewModel.Event.RecordTapped)
        idle()
        val photoPath = (photoEffects.single() as PhotoViewModel.Effect.CaptureImage).filePath
        val videoPath = (videoEffects.single() as RecordingViewModel.Effect.RecordVideo).filePath
        assertTrue(File(photoPath).isFile && photoPath.endsWith(".jpeg") && File(photoPath).parentFile!!.name == "photos")
        assertTrue(File(videoPath).isFile && videoPath.endsWith(".mp4") && File(videoPath).parentFile!!.name == "videos")
    }

    @Test
    fun onlyAnImageWithAPathIsAResultAndCloseGivesTheEmptyResult() {
        // A mailto URI has no path, so it produces no ReturnResult and the effect list stays
        // empty.
        photo.onEvent(PhotoViewModel.Event.ImageCaptured(Uri.parse("mailto:nobody")))
        idle()
        assertEquals(emptyList<PhotoViewModel.Effect>(), photoEffects)
        // A file URI becomes a ReturnResult. Close then adds CloseCapturing after it, in that
        // order.
        photo.onEvent(PhotoViewModel.Event.ImageCaptured(Uri.parse("file:///data/photo.jpeg")))
        photo.onEvent(PhotoViewModel.Event.CloseTapped)
        idle()
        assertEquals(listOf(PhotoViewModel.Effect.ReturnResult(Uri.parse("file:///data/photo.jpeg")), PhotoViewModel.Effect.CloseCapturing), photoEffects)
    }

    @Test
    fun recordingMovesThroughProgressPauseEndAndError() {
        // The first progress report of 3 moves the status from Idle to InProgress and stores 3 as
        // the recorded length.
        video.onEvent(RecordingViewModel.Event.OnProgress(3))
        assertEquals(RecordingStatus.InProgress, video.state.value.recordingStatus)
        assertEquals(3, video.state.value.recordedLength)
        video.onEvent(RecordingViewModel.Event.RecordingPaused)
        assertEquals(RecordingStatus.Paused, video.state.value.recordingStatus)
        // A progress report while paused, then an error, returns the status to Idle and resets the
        // length to 0.
        video.onEvent(RecordingViewModel.Event.OnProgress(4))
        video.onEvent(RecordingViewModel.Event.Error(RuntimeException("camera gone")))
        assertEquals(RecordingStatus.Idle, video.state.value.recordingStatus)
        assertEquals(0, video.state.value.recordedLength)
        // Progress and error emit no effects. Only StopTapped (StopRecording) and RecordingEnded
        // (ReturnResult) add to the list, and the status ends Idle.
        video.onEvent(RecordingViewModel.Event.OnProgress(5))
        video.onEvent(RecordingViewModel.Event.StopTapped)
        video.onEvent(RecordingViewModel.Event.RecordingEnded(Uri.parse("file:///data/video.mp4")))
        idle()
        assertEquals(RecordingStatus.Idle, video.state.value.recordingStatus)
        assertEquals(listOf(RecordingViewModel.Effect.StopRecording, RecordingViewModel.Effect.ReturnResult(Uri.parse("file:///data/video.mp4"))), videoEffects)
    }
}
