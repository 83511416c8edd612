/*
 * Hosts a Compose photo-capture flow inside an activity and turns its outcome into an activity
 * result. PhotoCaptureActivity builds a FileManager and a factory that creates PhotoViewModel with
 * it, then shows MainView. MainView wraps PhotoCaptureScreen in Permission. When the screen
 * reports a result or null, MainView sets RESULT_OK with the uri or RESULT_CANCELED and then
 * finishes the activity.
 */
package io.republik.cordova.plugins.capture.photo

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
import io.republik.cordova.plugins.ui.theme.AndroidTheme
import io.republik.cordova.plugins.utils.FileManager
import io.republik.cordova.plugins.utils.Permission

@Composable
fun MainView(
    viewModelFactory: ViewModelProvider.Factory,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // as? yields null when the context is not an Activity, and every activity?. call below then
    // does nothing.
    val activity = context as? Activity
    Permission(
        rationale = "We need your permission to do camera and audio recording",
        permissionNotAvailableContent = { }
    ) {
        // Hands the captured photo back to the calling activity and closes this one
        PhotoCaptureScreen(viewModelFactory) { result ->
            if (result != null) {
                val data = Intent()
                data.setData(result.uri)
                data.putExtra("mediaType", MediaType.Photo.name)
                // The flag lets the receiving activity read the returned uri through the intent's
                // read-permission grant.
                data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity?.setResult(Activity.RESULT_OK, data)
            } else {
                activity?.setResult(Activity.RESULT_CANCELED)
            }
            activity?.finish()
        }
    }
}

/** The photo capture screen: returns the taken or picked image's uri, or CANCELED. */
class PhotoCaptureActivity : ComponentActivity() {
    /**
     * Created with this activity at construction and passed into each PhotoViewModel the factory
     * creates.
     */
    private val fileManager = FileManager(this)

    @Suppress("UNCHECKED_CAST")
    private val viewModelFactory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any other ViewModel class requested through this factory ends in the exception
            // below.
            if (modelClass.isAssignableFrom(PhotoViewModel::class.java))
                return PhotoViewModel(fileManager) as T
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AndroidTheme { MainView(viewModelFactory) } }
    }
}
