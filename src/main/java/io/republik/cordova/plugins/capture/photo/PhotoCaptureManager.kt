/*
 * Wraps CameraX still capture for one lifecycle owner. Construction starts the provider lookup,
 * and its callback stores the provider and reports the available lenses to the listener.
 * showPreview makes a PreviewView and binds it. updatePreview rebinds preview and capture when the
 * lens changes and otherwise only sets the flash mode. takePhoto writes through the last capture
 * use case that bound successfully.
 */
package io.republik.cordova.plugins.capture.photo

import android.content.Context
import android.view.View
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import io.republik.cordova.plugins.capture.shared.PreviewState
import io.republik.cordova.plugins.capture.shared.loadCameraLenses
import java.io.File
import java.util.HashMap

/** Binds CameraX's preview and still capture to a lifecycle owner and takes photos into files. */
class PhotoCaptureManager private constructor(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
) {
    interface Listener {
        fun onInitialized(cameraLensInfo: HashMap<Int, CameraInfo>)
        fun onSuccess(imageResult: ImageCapture.OutputFileResults)
        fun onError(exception: Exception)
    }

    class Builder(private val context: Context) {
        private var lifecycleOwner: LifecycleOwner? = null

        fun registerLifecycleOwner(owner: LifecycleOwner): Builder = apply { lifecycleOwner = owner }

        /**
         * Throws IllegalArgumentException when registerLifecycleOwner was not called first.
         */
        fun create(): PhotoCaptureManager = PhotoCaptureManager(context, requireNotNull(lifecycleOwner))
    }

    private var listener: Listener? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    /**
     * Lens facing of the last successful bind; together with imageCapture it decides whether
     * updatePreview can skip rebinding.
     */
    private var boundLens: Int? = null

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

    /** Rebinds the camera when the lens changes; a flash change only reaches the capture use case. */
    fun updatePreview(state: PreviewState, view: View) {
        // Before the provider has loaded there is nothing to bind, so the call is dropped and has
        // to be made again after onInitialized.
        val provider = cameraProvider ?: return
        // Same lens as the bound capture: the flash mode goes onto the live use case and the
        // preview keeps running without a rebind, for example toggling the back lens from
        // FLASH_MODE_OFF to FLASH_MODE_ON.
        imageCapture?.takeIf { boundLens == state.lensFacing }?.let {
            it.flashMode = state.flashMode
            return
        }
        // The view has to be a PreviewView, such as the one showPreview makes; any other View
        // throws ClassCastException here.
        val preview = Preview.Builder().build().also { it.surfaceProvider = (view as PreviewView).surfaceProvider }
        val capture = ImageCapture.Builder().setFlashMode(state.flashMode).build()
        provider.unbindAll()
        try {
            val selector = CameraSelector.Builder().requireLensFacing(state.lensFacing).build()
            provider.bindToLifecycle(lifecycleOwner, selector, preview, capture)
            // Only a successful bind records the new capture and lens, so after a failed lens
            // change the next call for that lens tries to bind again.
            imageCapture = capture
            boundLens = state.lensFacing
        } catch (e: Exception) {
            listener?.onError(e)
        }
    }

    fun takePhoto(filePath: String) {
        // With nothing bound, the failure goes to the listener instead of being thrown; the elvis
        // to Unit keeps the early return typed when no listener is set.
        val capture = imageCapture ?: return listener?.onError(IllegalStateException("Camera is not bound")) ?: Unit
        val options = ImageCapture.OutputFileOptions.Builder(File(filePath)).build()
        capture.takePicture(options, ContextCompat.getMainExecutor(context), object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                listener?.onSuccess(outputFileResults)
            }

            override fun onError(exception: ImageCaptureException) {
                listener?.onError(exception)
            }
        })
    }
}
