/*
 * Launches UgcComposerActivity under Robolectric with capture permissions granted and fake back
 * and front cameras added. Its Compose UI is then driven through content descriptions and visible
 * texts. Every launch waits until the "Close Camera" node is composed, and CameraX is shut down
 * after each test. The first test switches the selectors to Photo and Conversation, taps the one
 * unlabelled control, and answers the activity it starts with a picked image. It then checks the
 * finishing result's data and extras. The second test passes the types as extras and checks that
 * the selectors are hidden and the title is shown.
 */
package io.republik.cordova.plugins.capture

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import io.republik.cordova.plugins.capture.CameraTestSupport.pumpUntil
import io.republik.cordova.plugins.capture.ugc.UgcComposerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The composer switches between the video and photo screens and returns media, media type and target. */
@RunWith(RobolectricTestRunner::class)
class UgcComposerActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Releases the CameraX setup a launch created, so the next test begins without it.
     */
    @After
    fun tearDown() = CameraTestSupport.shutDownCameraX()

    /**
     * Permissions and cameras are put in place before launching, so the activity finds them as it
     * starts.
     */
    private fun launch(intent: Intent): ActivityScenario<UgcComposerActivity> {
        CameraTestSupport.grantCapturePermissions()
        CameraTestSupport.addBackAndFrontCameras()
        return ActivityScenario.launchActivityForResult<UgcComposerActivity>(intent).also {
            // The close button appearing marks the camera screen as composed. Tests query nodes
            // only after that point.
            compose.pumpUntil { compose.onAllNodesWithContentDescription("Close Camera").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun selectorsSwitchToPhotoAndTheResultCarriesTheTarget() {
        val scenario = launch(Intent(CameraTestSupport.app, UgcComposerActivity::class.java))
        compose.onNodeWithContentDescription("Start Recording").assertExists()
        for (label in listOf("Video", "Photo", "Post", "Conversation")) compose.onNodeWithText(label).assertExists()

        compose.onNodeWithText("Photo").performClick()
        // The photo screen counts as shown once the record button has left the tree. The flash
        // button then confirms it.
        compose.pumpUntil { compose.onAllNodesWithContentDescription("Start Recording").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Flash").assertExists()
        compose.onNodeWithText("Conversation").performClick()
        compose.waitForIdle()

        lateinit var activity: UgcComposerActivity
        scenario.onActivity { activity = it }
        // Index 0 of the clickable nodes that carry neither a description nor a text is the
        // control that starts another activity for a result, and that result is answered below.
        compose.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
            and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))[0].performClick()
        val picked = Uri.parse("file:///sdcard/Pictures/picked.jpg")
        // nextStartedActivityForResult returns the launched intent. receiveResult feeds RESULT_OK
        // with the picked URI back to that launch, which makes the activity finish.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        compose.pumpUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals(picked, scenario.result.resultData.data)
        // Both extras carry the selector labels exactly as shown, "Photo" and "Conversation".
        assertEquals("Photo", scenario.result.resultData.getStringExtra("mediaType"))
        assertEquals("Conversation", scenario.result.resultData.getStringExtra("contentType"))
    }

    @Test
    fun givenTypesHideTheSelectorsAndShowTheTitle() {
        // Given extras preselect the content and media types, and contentTitle supplies the
        // heading text.
        launch(Intent(CameraTestSupport.app, UgcComposerActivity::class.java)
            .putExtra("contentType", "reply").putExtra("mediaType", "photo").putExtra("contentTitle", "Reply to Anna"))
        compose.pumpUntil { compose.onAllNodesWithContentDescription("Start Recording").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Reply to Anna").assertExists()
        // With both types given, no selector label is rendered, including the "Reply" label that
        // matches the given content type.
        for (label in listOf("Video", "Photo", "Post", "Conversation", "Reply")) compose.onNodeWithText(label).assertDoesNotExist()
        compose.onNodeWithContentDescription("Flash").assertExists()
    }
}
