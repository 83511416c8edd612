package io.republik.cordova.plugins.capture.video

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import io.republik.cordova.plugins.capture.shared.MediaType
import io.republik.cordova.plugins.capture.shared.VideoCaptureResult
import io.republik.cordova.plugins.utils.Permission

@Composable
fun MainView(
    viewModelFactory: ViewModelProvider.Factory,
    modifier: Modifier = Modifier
) {
    // Null when the context is not an Activity; setResult and finish below are then skipped.
    val context = LocalContext.current as? Activity

    Permission(
        rationale = "We need your permission to do camera and audio recording",
        permissionNotAvailableContent = { },
        onAllGranted = {
            VideoCaptureScreen(
                viewModelFactory = viewModelFactory,
                onVideoCaptureFinished = { capturedVideo: VideoCaptureResult? ->
                    if (capturedVideo != null) {
                        Intent().let { intent ->
                            intent.data = capturedVideo.uri
                            // The extra carries the enum constant's name, so renaming
                            // MediaType.Video changes what the caller receives.
                            intent.putExtra("mediaType", MediaType.Video.name)
                            // Lets the receiving activity read the captured video's URI without
                            // holding storage permission itself.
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
