/*
 * Runs the photo and video capture activities under Robolectric with shadowed cameras. It checks
 * the permission rationale, the flash and lens controls, capture into app files, recording state
 * and timer, gallery picks, and closing. launch grants permissions, adds cameras and waits for the
 * close button before a test touches the screen. tearDown shuts CameraX down so each test gets a
 * fresh provider. Results are read from the ActivityScenario once the activity is finishing.
 */
package io.republik.cordova.plugins.capture

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import io.republik.cordova.plugins.capture.CameraTestSupport.pumpUntil
import io.republik.cordova.plugins.capture.photo.PhotoCaptureActivity
import io.republik.cordova.plugins.capture.photo.PhotoViewModel
import io.republik.cordova.plugins.capture.video.RecordingViewModel
import io.republik.cordova.plugins.capture.video.VideoCaptureActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The photo and video capture screens as their activities show them. */
@RunWith(RobolectricTestRunner::class)
class CaptureScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = CameraTestSupport.shutDownCameraX()

    /**
     * Permissions and cameras are set before the activity exists, so its first check passes and
     * CameraX can find both lenses.
     */
    private fun <A : ComponentActivity> launch(type: Class<A>): ActivityScenario<A> {
        CameraTestSupport.grantCapturePermissions()
        CameraTestSupport.addBackAndFrontCameras()
        return ActivityScenario.launchActivityForResult(type).also {
            // The close button appearing marks the camera screen as shown; it does not show while
            // the rationale is up.
            compose.pumpUntil { compose.onAllNodesWithContentDescription("Close Camera").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /**
     * onActivity runs the block on the main thread before returning, so found is set by the time
     * it is read.
     */
    private fun <A : ComponentActivity> activity(scenario: ActivityScenario<A>): A {
        lateinit var found: A
        scenario.onActivity { found = it }
        return found
    }

    /** The clickable nodes without a description, in layout order: the recent-media button, then the shutter. */
    private fun unlabelledButtons() = compose.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription))

    /**
     * Checks that the screen asked for content through ACTION_GET_CONTENT, then answers with the
     * uri as the picked item.
     */
    private fun answerGalleryPick(activity: Activity, uri: Uri) {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun withoutPermissionsOnlyTheRationaleShowsUntilTheSystemNoLongerAsks() {
        // Cameras are added but no permission is granted, so the screen starts on the rationale.
        CameraTestSupport.addBackAndFrontCameras()
        val activity = activity(ActivityScenario.launch(PhotoCaptureActivity::class.java))
        compose.onNodeWithText("We need your permission to do camera and audio recording").assertExists()
        compose.onNodeWithContentDescription("Close Camera").assertDoesNotExist()

        // Answers the system's permission request as the permission controller does.
        val denyAll = {
            compose.onNodeWithText("Allow").performClick()
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { PackageManager.PERMISSION_DENIED }))
        }
        // Denied once, with a rationale to show: the system asks again.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        denyAll()
        compose.onNodeWithText("We need your permission to do camera and audio recording").assertExists()
        // Denied with no rationale to show: the system will not ask again.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        denyAll()
        // With no rationale to show and the permissions still denied, neither the rationale nor
        // the camera screen shows.
        compose.onNodeWithText("We need your permission to do camera and audio recording").assertDoesNotExist()
        compose.onNodeWithContentDescription("Close Camera").assertDoesNotExist()
    }

    @Test
    fun photoScreenTogglesFlashFlipsAndReturnsThePickedImage() {
        val scenario = launch(PhotoCaptureActivity::class.java)
        val activity = activity(scenario)
        // Asking the activity's ViewModelProvider returns the PhotoViewModel the screen already
        // uses, so the test reads live state.
        val model = ViewModelProvider(activity)[PhotoViewModel::class.java]
        assertEquals(CameraSelector.LENS_FACING_BACK, model.state.value.lens)

        // Each tap switches between FLASH_MODE_OFF and FLASH_MODE_ON, so two taps go from off to
        // on and back to off.
        compose.onNodeWithContentDescription("Flash").performClick()
        assertEquals(ImageCapture.FLASH_MODE_ON, model.state.value.flashMode)
        compose.onNodeWithContentDescription("Flash").performClick()
        assertEquals(ImageCapture.FLASH_MODE_OFF, model.state.value.flashMode)

        compose.onNodeWithContentDescription("Switch Camera").performClick()
        // Lets the lens change recompose before the flash control is checked; the front camera has
        // no flash unit, so the control is gone.
        compose.waitForIdle()
        assertEquals(CameraSelector.LENS_FACING_FRONT, model.state.value.lens)
        compose.onNodeWithContentDescription("Flash").assertDoesNotExist()

        val photos = File(activity.filesDir, "photos")
        // Index 1 is the shutter. A file appearing in files/photos shows that the shutter led to a
        // capture target there.
        unlabelledButtons()[1].performClick()
        compose.pumpUntil { photos.list()?.isNotEmpty() == true }
        assertEquals(1, photos.list()!!.size)

        // Index 0 is the recent-media button, which opens the gallery picker.
        unlabelledButtons()[0].performClick()
        answerGalleryPick(activity, Uri.parse("file:///sdcard/Pictures/picked.jpg"))
        compose.pumpUntil { activity.isFinishing }
        // A picked item comes back as it is: its uri as the result data and the MediaType name as
        // the mediaType extra.
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals(Uri.parse("file:///sdcard/Pictures/picked.jpg"), scenario.result.resultData.data)
        assertEquals("Photo", scenario.result.resultData.getStringExtra("mediaType"))
    }

    @Test
    fun photoScreenCloseReturnsCanceled() {
        val scenario = launch(PhotoCaptureActivity::class.java)
        compose.onNodeWithContentDescription("Close Camera").performClick()
        compose.pumpUntil { activity(scenario).isFinishing }
        assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
    }

    @Test
    fun videoScreenRecordsShowsStopAndTimerAndReturnsThePickedVideo() {
        val scenario = launch(VideoCaptureActivity::class.java)
        val activity = activity(scenario)
        val model = ViewModelProvider(activity)[RecordingViewModel::class.java]
        val videos = File(activity.filesDir, "videos")

        compose.onNodeWithContentDescription("Start Recording").performClick()
        // A file in files/videos shows that recording started into the app's own storage.
        compose.pumpUntil { videos.list()?.isNotEmpty() == true }
        assertEquals(1, videos.list()!!.size)
        // Progress is fed straight into the view model. 75 seconds has to show as 01:15, in
        // minutes and seconds.
        model.onEvent(RecordingViewModel.Event.OnProgress(75))
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Stop Recording").assertExists()
        compose.onNodeWithText("01:15").assertExists()

        // Recording is stopped before the pick, and the picked video is what the screen returns.
        compose.onNodeWithContentDescription("Stop Recording").performClick()
        unlabelledButtons()[0].performClick()
        answerGalleryPick(activity, Uri.parse("file:///sdcard/Movies/picked.mp4"))
        compose.pumpUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals(Uri.parse("file:///sdcard/Movies/picked.mp4"), scenario.result.resultData.data)
        assertEquals("Video", scenario.result.resultData.getStringExtra("mediaType"))
        // The videos folder is still there after a picked video has been returned.
        assertTrue(videos.isDirectory)
    }

    @Test
    fun videoScreenCloseReturnsCanceled() {
        val scenario = launch(VideoCaptureActivity::class.java)
        // Closing without capturing or picking finishes the activity with RESULT_CANCELED.
        compose.onNodeWithContentDescription("Close Camera").performClick()
        compose.pumpUntil { activity(scenario).isFinishing }
        assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
    }
}
