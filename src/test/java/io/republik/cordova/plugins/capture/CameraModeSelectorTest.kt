/*
 * Shows CameraModeSelector in a Robolectric activity and records every MediaType its callback
 * reports. With no media type both choices show and tapping one reports it. With a given type only
 * that choice shows, and tapping it reports nothing.
 */
package io.republik.cordova.plugins.capture

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.republik.cordova.plugins.capture.shared.CameraModeSelector
import io.republik.cordova.plugins.capture.shared.MediaType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Video/Photo selector reports what is tapped, and nothing when the type is given. */
@RunWith(RobolectricTestRunner::class)
class CameraModeSelectorTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit makes a new test instance for each test, so every test starts with an empty list.
     */
    private val reported = mutableListOf<MediaType>()

    private fun show(mediaType: MediaType?) {
        // An empty compose rule needs an activity supplied by the test; setContent on a
        // Robolectric-built ComponentActivity gives it one.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            CameraModeSelector(onItemSelected = { reported += it }, mediaType = mediaType)
        }
        compose.waitForIdle()
    }

    @Test
    fun tappingPhotoReportsPhoto() {
        show(null)
        compose.onNodeWithText("Video").assertExists()
        // Cleared just before the tap, so only the tap's report is counted and not any made while
        // the selector first showed.
        reported.clear()
        compose.onNodeWithText("Photo").performClick()
        compose.waitForIdle()
        // first() fails the test with NoSuchElementException when the tap reported nothing.
        assertEquals(MediaType.Photo, reported.first())
    }

    @Test
    fun aGivenTypeShowsAloneAndReportsNothing() {
        show(MediaType.Video)
        compose.onNodeWithText("Photo").assertDoesNotExist()
        compose.onNodeWithText("Video").performClick()
        compose.waitForIdle()
        // Comparing against an empty list also fails if the selector reported the given type on
        // its own while showing.
        assertEquals(emptyList<MediaType>(), reported)
    }
}
