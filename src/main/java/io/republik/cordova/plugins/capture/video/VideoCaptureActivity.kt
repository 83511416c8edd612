/*
 * Hosts a Compose video capture flow behind a camera and audio permission gate and hands the
 * outcome back to the calling activity. The activity builds a factory that injects its FileManager
 * into RecordingViewModel. onCreate passes that factory through MainView to VideoCaptureScreen.
 * When the screen reports a result, MainView sets RESULT_OK with the video uri and a media type
 * extra, or RESULT_CANCELED on null, and then finishes the activity.
 */
package io.republik.cordova.plugins.capture.video

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.republik.cordova.plugins.capture.shared.MediaType
import io.republik.cordova.plugins.capture.shared.VideoCaptureResult
import io.republik.cordova.plugins.ui.theme.AndroidTheme
import io.republik.cordova.plugins.utils.FileManager
import io.republik.cordova.plugins.utils.Permission

@Composable
fun MainView(
    viewModelFactory: ViewModelProvider.Factory,
    modifier: Modifier = Modifier
) {
    // The as? cast yields null when the context is not an Activity, and the setResult and finish
    // calls are then skipped.
    val context = LocalContext.current as? Activity

    Permission(
        rationale = "We need your permission to do camera and audio recording",
        permissionNotAvailableContent = { },
        content = {
            VideoCaptureScreen(
                factory = viewModelFactory,
                onResult = { capturedVideo: VideoCaptureResult? ->
                    if (capturedVideo != null) {
                        Intent().let { intent ->
                            intent.data = capturedVideo.uri
                            intent.putExtra("mediaType", MediaType.Video.name)
                            // Lets the caller read the returned uri without holding its own
                            // permission on it.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            context?.setResult(Activity.RESULT_OK, intent)
                        }
                    } else {
                        context?.setResult(Activity.RESULT_CANCELED)
                    }

                    context?.finish()
                }
            )
        }
    )
}

/** The video capture screen: returns the recorded or picked video's uri, or CANCELED. */
class VideoCaptureActivity : ComponentActivity() {
    /**
     * Created when the activity is constructed, before onCreate; the factory passes this same
     * instance to each RecordingViewModel it makes.
     */
    private val fileManager = FileManager(this)

    @Suppress("UNCHECKED_CAST")
    private val viewModelFactory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(RecordingViewModel::class.java))
                return RecordingViewModel(fileManager) as T
            // Any view model type other than RecordingViewModel is rejected.
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AndroidTheme { MainView(viewModelFactory) } }
    }
}
