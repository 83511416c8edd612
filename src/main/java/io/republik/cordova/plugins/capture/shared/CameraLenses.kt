/*
 * Shared by the photo and video managers: it waits for CameraX's process-wide provider and reports
 * which of the back and front lenses exist.
 */
package io.republik.cordova.plugins.capture.shared

import android.content.Context
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat

/**
 * Gets the process camera provider, then hands it and the CameraInfo of the back and front lenses
 * (keyed by CameraSelector lens facing; a missing lens has no entry) to [onReady] on the main thread.
 */
fun loadCameraLenses(context: Context, onReady: (ProcessCameraProvider, HashMap<Int, CameraInfo>) -> Unit) {
    val future = ProcessCameraProvider.getInstance(context)
    future.addListener({
        // The listener runs only after the future has completed, so get() returns at once; if the
        // provider lookup failed, the exception is thrown here on the main thread.
        val provider = future.get()
        val lenses = HashMap<Int, CameraInfo>()
        for (lens in listOf(CameraSelector.LENS_FACING_BACK, CameraSelector.LENS_FACING_FRONT)) {
            val selector = CameraSelector.Builder().requireLensFacing(lens).build()
            // Of the cameras matching this facing only the first is kept, so a device with two
            // back cameras still gives one entry.
            selector.filter(provider.availableCameraInfos).firstOrNull()?.let { lenses[lens] = it }
        }
        onReady(provider, lenses)
    }, ContextCompat.getMainExecutor(context))
}
