/*
 * Helpers for tests that run CameraX under Robolectric. They grant the capture permissions,
 * register a back and a front camera with the camera2 shadows, shut CameraX's process-wide
 * provider down between tests, and pump the main looper while CameraX's background threads work.
 * lensInfo gives view model tests a CameraInfo without a real camera.
 */
package io.republik.cordova.plugins.capture

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import androidx.camera.core.CameraInfo
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** Cameras through Robolectric's camera2 shadows, permissions, and pumping the main looper for CameraX. */
object CameraTestSupport {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Grants camera, audio recording and video media read access together, so capture screens pass
     * their permission checks and recordings include audio.
     */
    fun grantCapturePermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_VIDEO)

    /** A back camera with a flash unit and a front camera without. */
    fun addBackAndFrontCameras() {
        // Ids 0 and 1 are the camera2 ids. The back camera has a flash unit and the front one does
        // not, which is what makes the flash control disappear after a lens switch.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true)
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, false)
    }

    private fun addCamera(id: String, facing: Int, flash: Boolean) {
        // Facing and flash follow the arguments; every camera gets a 90 degree sensor orientation,
        // LIMITED hardware level and the backward compatible capability.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        val map = StreamConfigurationMapBuilder.newBuilder()
        // internal formats: BLOB, PRIVATE, YUV_420_888
        for (format in listOf(0x21, 0x22, 0x23)) {
            // Each of the three formats offers the same three sizes, from 320x240 up to 1280x720.
            for (size in listOf(Size(320, 240), Size(640, 480), Size(1280, 720))) map.addOutputSize(format, size)
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        // Registering with the shadowed CameraManager lists the camera under its id for camera2
        // lookups.
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera(id, characteristics)
    }

    /** CameraX keeps its provider for the process: shut it down between tests. */
    fun shutDownCameraX() {
        // pump runs the main looper until the provider future is done, so get() returns at once
        // before shutdownAsync is called.
        ProcessCameraProvider.getInstance(app).also { pump { it.isDone } }.get().shutdownAsync()
        // Drains what the shutdown queued on the main looper before the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper (and lets CameraX's threads work) until [done] or about five seconds passed. */
    fun pump(done: () -> Boolean) {
        // 100 rounds with a 50 ms sleep cap the wait at about five seconds. The loop returns as
        // soon as done holds; otherwise it ends silently and leaves the caller's asserts to fail.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The sleep gives CameraX's own threads time to advance between looper drains.
            Thread.sleep(50)
        }
    }

    /**
     * Each round waits for Compose to settle before the condition is read.
     */
    fun ComposeTestRule.pumpUntil(done: () -> Boolean) = pump { waitForIdle(); done() }

    /** A lens's CameraInfo that answers only hasFlashUnit, for the view models. */
    fun lensInfo(flash: Boolean): CameraInfo = Proxy.newProxyInstance(CameraInfo::class.java.classLoader, arrayOf(CameraInfo::class.java)) { _, method, _ ->
        if (method.name == "hasFlashUnit") flash else null
    } as CameraInfo
}
