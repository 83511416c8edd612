/*
 * Holds the state of a video recording screen and turns UI and camera events into state changes or
 * one-shot commands. Callers pass an Event to onEvent, which dispatches it to a private handler.
 * Each handler either replaces the immutable State through update and copy, or emits an Effect
 * from viewModelScope for the camera code to act on. Lens flips only take effect once
 * CameraInitialized has filled lensInfo. After that, progress, pause, end and error events move
 * recordingStatus and recordedLength.
 */
package io.republik.cordova.plugins.capture.video

import android.net.Uri
import android.util.Log
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector.LENS_FACING_BACK
import androidx.camera.core.CameraSelector.LENS_FACING_FRONT
import androidx.camera.core.ImageCapture
import androidx.camera.core.TorchState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.republik.cordova.plugins.utils.FileManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RecordingViewModel(
    private val fileManager: FileManager
) : ViewModel() {

    /**
     * Snapshot observed through state; lens stays null until a camera report names a usable back
     * or front lens.
     */
    data class State(
        val lens: Int? = null,
        val torchState: Int = TorchState.OFF,
        val flashMode: Int = ImageCapture.FLASH_MODE_OFF,
        val lensInfo: MutableMap<Int, CameraInfo> = mutableMapOf(),
        val recordedLength: Int = 0,
        val recordingStatus: RecordingStatus = RecordingStatus.Idle
    )

    private val _state = MutableStateFlow(State())

    val state: StateFlow<State>
        get() = _state

    sealed class Effect {
        data class RecordVideo(val filePath: String): Effect()
        data class ReturnResult(val videoUri: Uri): Effect()
        object ResumeRecording: Effect()
        object PauseRecording: Effect()
        object StopRecording: Effect()
    }

    /**
     * Created with no replay and no extra buffer, so an effect emitted while nothing collects is
     * dropped, and emit suspends until collectors take it.
     */
    private val _effect = MutableSharedFlow<Effect>()

    val effect: SharedFlow<Effect>
        get() = _effect

    sealed class Event {
        data class CameraInitialized(val cameraLensInfo: HashMap<Int, CameraInfo>): Event()
        data class OnProgress(val progress: Int): Event()
        object RecordingPaused: Event()
        data class RecordingEnded(val outputUri: Uri): Event()
        data class Error(val throwable: Throwable?): Event()
        object RecordTapped: Event()
        object StopTapped: Event()
        object FlipTapped: Event()
        object FlashTapped: Event()
    }

    fun onEvent(event: Event) {
        when(event) {
            is Event.CameraInitialized ->
                onCameraInitialized(event.cameraLensInfo)
            Event.FlashTapped -> onFlashTapped()
            Event.RecordTapped -> onRecordTapped()
            Event.StopTapped -> onStopTapped()
            Event.FlipTapped -> onFlipTapped()
            is Event.OnProgress -> onProgress(event.progress)
            Event.RecordingPaused -> onPaused()
            is Event.RecordingEnded -> onRecordingFinished(event.outputUri)
            is Event.Error -> onError()
        }
    }

    private fun onCameraInitialized(cameraLensInfo: HashMap<Int, CameraInfo>) {
        // An empty map leaves state untouched, so lens stays null and flipping has nothing to look
        // up.
        if (cameraLensInfo.isNotEmpty()) {
            // Prefer the back camera, fall back to the front one
            var initialLens: Int? = null
            when {
                cameraLensInfo[LENS_FACING_BACK] != null -> initialLens = LENS_FACING_BACK
                cameraLensInfo[LENS_FACING_FRONT] != null -> initialLens = LENS_FACING_FRONT
            }
            _state.update {
                it.copy(
                    lens = it.lens ?: initialLens,
                    lensInfo = cameraLensInfo
                )
            }
        }
    }

    private fun onRecordTapped() {
        viewModelScope.launch {
            try {
                // Only IllegalArgumentException is caught. In that case it is logged and no
                // RecordVideo is emitted, so recording never starts.
                val filePath = fileManager.createFile("videos", "mp4")
                _effect.emit(Effect.RecordVideo(filePath))
            } catch (e: IllegalArgumentException) {
                Log.e("RecordingViewModel", "onRecordTapped", e)
            }
        }
    }

    private fun onStopTapped() {
        viewModelScope.launch {
            _effect.emit(Effect.StopRecording)
        }
    }

    private fun onFlipTapped() {
        // Any lens other than front, including null, flips to back. For example, null gives BACK,
        // while FRONT gives BACK.
        val newLensFacing = if (_state.value.lens == LENS_FACING_FRONT) {
            LENS_FACING_BACK
        } else {
            LENS_FACING_FRONT
        }

        val newLensInfo = _state.value.lensInfo[newLensFacing]
        // Keeps the current flash mode only when the target lens reports a flash unit. For
        // example, flipping to a front lens without flash sets FLASH_MODE_OFF.
        val newFlashMode = if (newLensInfo?.hasFlashUnit() == true) {
            _state.value.flashMode
        } else {
            ImageCapture.FLASH_MODE_OFF
        }
        // If the target lens is missing from lensInfo, nothing changes, including flashMode.
        newLensInfo?.let {
            _state.update {
                it.copy(
                    lens = newLensFacing,
                    flashMode = newFlashMode,
                )
            }
        }
    }

    private fun onFlashTapped() {
        _state.update {
            // Any torchState other than OFF becomes OFF. No flash unit check is made here.
            if (it.torchState == TorchState.OFF) {
                it.copy(torchState = TorchState.ON)
            } else {
                it.copy(torchState = TorchState.OFF)
            }
        }
    }

    private fun onRecordingFinished(uri: Uri) {
        // The emit runs in a launched coroutine, while the state reset below runs at once in this
        // call.
        viewModelScope.launch {
            _effect.emit(Effect.ReturnResult(uri))
        }
        _state.update {
            it.copy(recordingStatus = RecordingStatus.Idle, recordedLength = 0)
        }
    }

    private fun onProgress(progress: Int) {
        _state.update {
            // Every progress tick also sets InProgress, which is what moves status back from
            // Paused after a resume.
            it.copy(recordingStatus = RecordingStatus.InProgress, recordedLength = progress)
        }
    }

    private fun onPaused() {
        _state.update {
            it.copy(recordingStatus = RecordingStatus.Paused)
        }
    }

    private fun onError() {
        _state.update {
            // The throwable is ignored. State resets the same way as a finished recording, but no
            // ReturnResult is emitted.
            it.copy(recordingStatus = RecordingStatus.Idle, recordedLength = 0)
        }
    }

    sealed class RecordingStatus {
        object Idle: RecordingStatus()
        object InProgress: RecordingStatus()
        object Paused: RecordingStatus()
    }
}
