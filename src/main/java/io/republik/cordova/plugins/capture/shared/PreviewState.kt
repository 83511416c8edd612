package io.republik.cordova.plugins.capture.shared

import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.TorchState

/** What a camera preview shows: which lens, with which flash mode or torch state, at what size. */
data class PreviewState(
    @ImageCapture.FlashMode val flashMode: Int = ImageCapture.FLASH_MODE_OFF,
    val lensFacing: Int = CameraSelector.LENS_FACING_BACK,
    val torchState: Int = TorchState.OFF,
    val targetSize: Size? = null,
)
