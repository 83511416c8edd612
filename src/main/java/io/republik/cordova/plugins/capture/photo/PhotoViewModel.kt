/*
 * Holds the photo capture state and turns UI events into state changes or one-shot effects. Each
 * Event goes to onEvent, which passes it to a handler. Lens and flash choices go into the state
 * flow, while closing, capturing and returning a result are emitted on the effect flow for a
 * collector to carry out. CameraInitialized must arrive before flipping can change the lens,
 * because flipping only selects lenses present in lensInfo. A capture round trip starts with
 * CaptureTapped, which emits a file path; the collector takes the photo there and reports back
 * with ImageCaptured or Error.
 */
package io.republik.cordova.plugins.capture.photo

import android.net.Uri
import android.util.Log
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.republik.cordova.plugins.utils.FileManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PhotoViewModel(private val fileManager: FileManager) : ViewModel() {

    companion object {
        const val TAG = "PhotoViewModel"
    }

    /**
     * lens is null until a camera is known, and lensInfo maps lens-facing constants to their
     * CameraInfo.
     */
    data class State(
        val lens: Int? = null,
        val flashMode: Int = ImageCapture.FLASH_MODE_OFF,
        val lensInfo: Map<Int, CameraInfo> = linkedMapOf()
    )

    sealed class Event {
        object FlashTapped : Event()
        object CloseTapped : Event()
        object FlipTapped : Event()
        object CaptureTapped : Event()
        data class CameraInitialized(val cameraLensInfo: HashMap<Int, CameraInfo>) : Event()
        data class ImageCaptured(val imageUri: Uri) : Event()
        data class Error(val exception: Exception) : Event()
    }

    sealed class Effect {
        object CloseCapturing : Effect()
        data class CaptureImage(val filePath: String) : Effect()
        data class ReturnResult(val uri: Uri) : Effect()
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * With no replay or buffer, an effect emitted while no collector is subscribed is dropped.
     */
    private val _effect = MutableSharedFlow<Effect>()
    val effect: SharedFlow<Effect> = _effect

    fun onEvent(event: Event) {
        when (event) {
            is Event.CaptureTapped -> onCaptureTapped()
            is Event.FlashTapped -> onFlashTapped()
            is Event.CameraInitialized -> onCameraInitialized(event.cameraLensInfo)
            is Event.CloseTapped -> onCloseTapped()
            is Event.FlipTapped -> onFlipTapped()
            is Event.ImageCaptured -> onImageCaptured(event.imageUri)
            is Event.Error -> onError()
        }
    }

    private fun onImageCaptured(savedUri: Uri?) {
        // A null URI, or a URI whose path is null, is only logged, so no result is returned.
        if (savedUri?.path != null) {
            viewModelScope.launch {
                _effect.emit(Effect.ReturnResult(savedUri))
            }
        } else {
            Log.d(TAG, "onImageCaptured: no image $savedUri")
        }
    }

    private fun onError() {
        Log.d(TAG, "onError: something went wrong")
    }

    private fun onCameraInitialized(cameraLensInfo: HashMap<Int, CameraInfo>) {
        if (cameraLensInfo.isNotEmpty()) {
            // Prefer the back camera, fall back to the front one
            val lens: Int? = when {
                cameraLensInfo[CameraSelector.LENS_FACING_BACK] != null -> CameraSelector.LENS_FACING_BACK
                cameraLensInfo[CameraSelector.LENS_FACING_FRONT] != null -> CameraSelector.LENS_FACING_FRONT
                else -> null
            }
            // An already chosen lens is kept, and the preferred lens only fills a null one;
            // lensInfo is always replaced with the new map.
            _state.update { it.copy(lens = it.lens ?: lens, lensInfo = cameraLensInfo) }
        }
    }

    private fun onCaptureTapped() {
        viewModelScope.launch {
            try {
                // Only IllegalArgumentException is caught here; when it is thrown, nothing is
                // emitted and no capture is requested.
                val filePath = fileManager.createFile("photos", "jpeg")
                _effect.emit(Effect.CaptureImage(filePath))
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "onCaptureTapped", e)
            }
        }
    }

    private fun onFlipTapped() {
        // Any lens other than front, including null, flips to front. For example, back goes to
        // front and front goes to back.
        val lens = when {
            _state.value.lens == CameraSelector.LENS_FACING_FRONT -> CameraSelector.LENS_FACING_BACK
            else -> CameraSelector.LENS_FACING_FRONT
        }
        // Flash is only kept when the target lens has a flash unit
        val flashMode =
            if (_state.value.lensInfo[lens]?.hasFlashUnit() != true) {
                ImageCapture.FLASH_MODE_OFF
            } else {
                _state.value.flashMode
            }
        // If the target lens is not in lensInfo, the state is left unchanged. With only a back
        // camera, for example, flipping does nothing.
        if (_state.value.lensInfo[lens] != null) {
            _state.update {
                it.copy(lens = lens, flashMode = flashMode)
            }
        }
    }

    private fun onCloseTapped() {
        viewModelScope.launch {
            _effect.emit(Effect.CloseCapturing)
        }
    }

    private fun onFlashTapped() {
        _state.update {
            it.copy(
                flashMode = when (_state.value.flashMode) {
                    ImageCapture.FLASH_MODE_ON -> ImageCapture.FLASH_MODE_OFF
                    ImageCapture.FLASH_MODE_OFF -> ImageCapture.FLASH_MODE_ON
                    else -> ImageCapture.FLASH_MODE_OFF
                }
            )
        }
    }
}
