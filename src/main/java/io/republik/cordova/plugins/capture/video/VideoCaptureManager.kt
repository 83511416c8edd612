/*
 * Wraps CameraX video recording for one lifecycle owner and hands it to Compose through
 * LocalVideoCaptureManager. Construction starts the provider lookup. Once the lenses are reported,
 * updatePreview binds a preview plus the manager's single VideoCapture for the requested lens and
 * keeps the torch in step with the state. startRecording opens a recording into a file and turns
 * its events into listener calls. pause, resume and stop act on that recording until its Finalize
 * event clears it.
 */
package io.republik.cordova.plugins.capture.video

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import io.republik.cordova.plugins.capture.shared.PreviewState
import io.republik.cordova.plugins.capture.shared.loadCameraLenses
import java.io.File
import java.util.HashMap
import java.util.concurrent.TimeUnit

/** Reading this with no provider above in the tree throws. */
val LocalVideoCaptureManager: ProvidableCompositionLocal<VideoCaptureManager> = compositionLocalOf {
    // A screen has to provide a manager for this local before any composable under it reads it.
    throw IllegalStateException("No capture manager found!")
}

/** Binds CameraX's preview and video capture to a lifecycle owner and records into files. */
class VideoCaptureManager private constructor(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
) {
    /**
     * Start reports progress 0, Pause calls recordingPaused, Status reports whole seconds, and
     * Finalize gives either recordingCompleted or onError; onError also carries a failed bind.
     */
    interface Listener {
        fun onInitialized(cameraLensInfo: HashMap<Int, CameraInfo>)
        fun recordingPaused()
        /** Seconds recorded so far. */
        fun onProgress(progress: Int)
        fun recordingCompleted(outputUri: Uri)
        fun onError(e: Throwable)
    }

    class Builder(private val context: Context) {
        private var lifecycleOwner: LifecycleOwner? = null

        fun registerLifecycleOwner(owner: LifecycleOwner): Builder = apply { lifecycleOwner = owner }

        /**
         * Throws IllegalArgumentException when registerLifecycleOwner was not called first.
         */
        fun create(): VideoCaptureManager = VideoCaptureManager(context, requireNotNull(lifecycleOwner))
    }

    private var listener: Listener? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * The camera from the last successful bind; its control drives the torch.
     */
    private var camera: Camera? = null
    private var boundLens: Int? = null
    /**
     * One VideoCapture with its Recorder lives as long as the manager and is rebound on every lens
     * change, so every recording goes through the same output.
     */
    private val videoCapture = VideoCapture.withOutput(Recorder.Builder().build())
    /**
     * The active recording, cleared by its Finalize event; pause, resume and stop do nothing while
     * it is null.
     */
    private var recording: Recording? = null

    init {
        // onInitialized reaches only a listener that was set before this callback runs on the main
        // thread.
        loadCameraLenses(context) { provider, lenses ->
            cameraProvider = provider
            listener?.onInitialized(lenses)
        }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun showPreview(state: PreviewState): View = PreviewView(context).also { updatePreview(state, it) }

    /** Rebinds the camera when the lens changes; the torch follows the state either way. */
    fun updatePreview(previewState: PreviewState, previewView: View) {
        // Before the provider has loaded the call is dropped, torch included, and has to be made
        // again after onInitialized.
        val provider = cameraProvider ?: return
        // A change of torch or size alone does not rebind. targetSize is read only when the lens
        // changes, which includes the first bind, when boundLens is still null.
        if (boundLens != previewState.lensFacing) {
            val preview = Preview.Builder().apply {
                // A size with a zero or negative side is ignored and CameraX picks the resolution;
                // 1280x720 asks for that size, else the closest higher, then the closest lower.
                previewState.targetSize?.takeIf { it.width > 0 && it.height > 0 }?.let {
                    setResolutionSelector(ResolutionSelector.Builder().setResolutionStrategy(
                        ResolutionStrategy(it, ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)).build())
                }
            }.build().also { it.surfaceProvider = (previewView as PreviewView).surfaceProvider }
            // Unbinding first frees the camera from the earlier lens's use cases before the new
            // lens is bound.
            provider.unbindAll()
            try {
                val selector = CameraSelector.Builder().requireLensFacing(previewState.lensFacing).build()
                camera = provider.bindToLifecycle(lifecycleOwner, selector, preview, videoCapture)
                boundLens = previewState.lensFacing
            } catch (e: Exception) {
                // A failed bind is reported and returns before the torch step; boundLens stays as
                // it was, so the next call for this lens binds again.
                return listener?.onError(e) ?: Unit
            }
        }
        // Runs on every call. The torch turns on only for TorchState.ON and only on a lens that
        // has a flash unit; a lens without one ignores the request.
        camera?.takeIf { it.cameraInfo.hasFlashUnit() }?.cameraControl?.enableTorch(previewState.torchState == TorchState.ON)
    }

    /**
     * withAudioEnabled is reached only when RECORD_AUDIO is granted; without that permission the
     * file is recorded without sound.
     */
    @SuppressLint("MissingPermission")
    fun startRecording(filePath: String) {
        val pending = videoCapture.output.prepareRecording(context, FileOutputOptions.Builder(File(filePath)).build())
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            pending.withAudioEnabled()
        }
        // Events arrive on the main thread. The returned Recording is kept so that pause, resume
        // and stop can reach it.
        recording = pending.start(ContextCompat.getMainExecutor(context)) { event ->
            when (event) {
                is VideoRecordEvent.Start -> listener?.onProgress(0)
                is VideoRecordEvent.Pause -> listener?.recordingPaused()
                is VideoRecordEvent.Finalize -> {
                    // Cleared before the listener runs, so a startRecording made from
                    // recordingCompleted or onError is not wiped out afterwards.
                    recording = null
                    if (event.hasError()) {
                        // When CameraX gives no cause, an IllegalStateException carries the
                        // numeric error code instead.
                        listener?.onError(event.cause ?: IllegalStateException("Recording failed: ${event.error}"))
                    } else {
                        listener?.recordingCompleted(event.outputResults.outputUri)
                    }
                }
                is VideoRecordEvent.Status ->
                    listener?.onProgress(TimeUnit.NANOSECONDS.toSeconds(event.recordingStats.recordedDurationNanos).toInt())
                else -> Unit
            }
        }
    }

    fun pauseRecording() {
        recording?.pause()
    }

    fun resumeRecording() {
        recording?.resume()
    }

    /**
     * Each of these forwards to the active recording and does nothing when none is running; stop
     * leads to the Finalize branch above.
     */
    fun stopRecording() {
        recording?.stop()
    }
}
