/*
 * Hosts a Compose screen that captures either a photo or a video and returns it to the launching
 * caller as an activity result. onCreate parses the optional contentType, mediaType and
 * contentTitle extras and hands them to UgcMainView. UgcMainView keeps the selected media and
 * content type in state, navigates between the photo and video capture destinations, and overlays
 * selectors for whichever of the two the caller left open. When a capture screen reports back, the
 * URI and both type names are packed into the result intent and the activity finishes. Both view
 * models are built by one shared factory around a single FileManager.
 */
package io.republik.cordova.plugins.capture.ugc

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import io.republik.cordova.plugins.capture.photo.PhotoCaptureScreen
import io.republik.cordova.plugins.capture.photo.PhotoViewModel
import io.republik.cordova.plugins.capture.shared.ItemSelector
import io.republik.cordova.plugins.capture.shared.MediaType
import io.republik.cordova.plugins.capture.shared.PhotoCaptureResult
import io.republik.cordova.plugins.capture.shared.VideoCaptureResult
import io.republik.cordova.plugins.capture.video.RecordingViewModel
import io.republik.cordova.plugins.capture.video.VideoCaptureScreen
import io.republik.cordova.plugins.ui.theme.AndroidTheme
import io.republik.cordova.plugins.utils.FileManager
import io.republik.cordova.plugins.utils.Permission

class UgcComposerActivity : ComponentActivity() {
    /**
     * Built with the activity as its argument during construction, and passed to every view model
     * the factory creates, so photo and video capture share this one instance.
     */
    private val fileManager = FileManager(this)

    @Suppress("UNCHECKED_CAST")
    private val viewModelFactory = object : ViewModelProvider.Factory {
        // Each call builds a fresh view model around fileManager; a class that is neither
        // PhotoViewModel nor RecordingViewModel, nor a supertype of them, makes it throw.
        override fun <T : ViewModel> create(modelClass: Class<T>): T {

            if(modelClass.isAssignableFrom(PhotoViewModel::class.java))
                return PhotoViewModel(fileManager) as T

            if(modelClass.isAssignableFrom(RecordingViewModel::class.java))
                return RecordingViewModel(fileManager) as T

            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the first letter is upper-cased before valueOf, so an extra of "photo" becomes
        // "Photo" and maps to MediaType.Photo. A value matching no constant makes valueOf throw
        // here, and a missing extra leaves the type null.
        val contentType = intent.getStringExtra("contentType")?.replaceFirstChar { it.uppercaseChar() }
            ?.let(ContentType::valueOf)
        val mediaType = intent.getStringExtra("mediaType")?.replaceFirstChar { it.uppercaseChar() }
            ?.let(MediaType::valueOf)
        // Used only when contentType is fixed, where it replaces the content-type selector with a
        // text label.
        val contentTitle = intent.getStringExtra("contentTitle")

        Log.d(TAG, "contentType = $contentType, mediaType = $mediaType, contentTitle = $contentTitle")

        setContent {
            AndroidTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    UgcMainView(
                        contentType = contentType,
                        contentTitle = contentTitle,
                        mediaType = mediaType
                    )
                }
            }
        }
    }

    /**
     * Nullable parameters mean the caller left that choice to the user. selectedContentType falls
     * back to Post and selectedMediaType to Video. targets holds only the given content type, or
     * Post and Conversation when none was given. The selectors write these states, and the capture
     * callbacks read selectedContentType when they build the result.
     */
    @Composable
    fun UgcMainView(
        modifier: Modifier = Modifier,
        contentType: ContentType? = null,
        contentTitle: String? = null,
        mediaType: MediaType? = null
    ) {
        val navController = rememberNavController()

        // remember seeds the state from the parameters only on the first composition; later
        // changes come only from the selectors.
        val selectedContentType: MutableState<ContentType> = remember {
            mutableStateOf(contentType ?: ContentType.Post)
        }

        val selectedMediaType: MutableState<MediaType> = remember {
            mutableStateOf(mediaType ?: MediaType.Video)
        }

        // The spread passes the chosen array as varargs, for example contentType = Conversation
        // gives [Conversation], and null gives [Post, Conversation].
        val targets = remember {
            mutableStateListOf<ContentType>(*(contentType?.let { arrayOf(it) } ?: arrayOf(ContentType.Post, ContentType.Conversation)))
        }

        val activity = (LocalContext.current as? Activity)

        // Reruns whenever the selected media type changes and passes the enum constant's name to
        // navigate as the route. Anything navigate throws is only logged, so the current
        // destination stays on screen.
        LaunchedEffect(selectedMediaType.value, navController) {
            Log.d(
                TAG,
                "current media type = ${selectedMediaType.value}, content type = ${selectedContentType.value}"
            )
            try {
                navController.navigate(selectedMediaType.value.name)
            } catch (e: Throwable) {
                Log.d(TAG, "error $e")
            }
        }

        // targets is a remembered list object, so this key stays the same and the effect runs
        // once. It sets the content type to the list's first entry, which matches the value seeded
        // above.
        LaunchedEffect(targets) {
            selectedContentType.value = targets.first()
        }

        // Capture UI is shown inside Permission's content; when the permission is not available
        // only an empty full-size box is drawn.
        Permission(
            rationale = "We need your permission to do camera and audio recording",
            permissionNotAvailableContent = {
                Box(modifier = Modifier.fillMaxSize())
            }
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // The start destination "video" agrees with the default media type Video.
                NavHost(navController, startDestination = "video") {
                    composable("photo") {
                        // A non-null result becomes RESULT_OK with its URI as the intent data. A
                        // null result becomes RESULT_CANCELED, and the activity finishes in both
                        // cases.
                        PhotoCaptureScreen(viewModelFactory) { result: PhotoCaptureResult? ->
                            if (null != result) {
                                val intent = Intent()
                                intent.data = result.uri
                                intent.putExtra("mediaType", MediaType.Photo.name)
                                // Read when the callback fires, so the result carries the content
                                // type selected at capture time, not the initial one.
                                intent.putExtra("contentType", selectedContentType.value.name)
                                // Lets the receiving activity read the returned URI through the
                                // result intent.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                Log.d(TAG, "photo content type = ${selectedContentType.value.name}")
                                // activity is null when the composition's context is not an
                                // Activity, and then no result is set and finish is skipped.
                                activity?.setResult(RESULT_OK, intent)
                            } else {
                                activity?.setResult(RESULT_CANCELED)
                            }
                            activity?.finish()
                        }
                    }

                    composable("video") {
                        // Mirrors the photo branch, but tags the result with MediaType.Video.
                        VideoCaptureScreen(viewModelFactory) { result: VideoCaptureResult? ->
                            if (null != result) {
                                val intent = Intent()
                                intent.data = result.uri
                                intent.putExtra("mediaType", MediaType.Video.name)
                                intent.putExtra("contentType", selectedContentType.value.name)
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                Log.d(TAG, "video content type = ${selectedContentType.value.name}")
                                activity?.setResult(RESULT_OK, intent)
                            } else {
                                activity?.setResult(RESULT_CANCELED)
                            }
                            activity?.finish()
                        }
                    }
                }

                // Declared after NavHost inside the same Box, so this 240dp bottom panel is drawn
                // over the capture screen.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(240.dp)
                        .padding(vertical = 16.dp)
                        .align(Alignment.BottomCenter),
                    contentAlignment = Alignment.TopStart
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The media selector appears only when the caller did not fix a media
                        // type. Choosing an item changes selectedMediaType, which triggers the
                        // navigation effect above.
                        if (null == mediaType) {
                            ItemSelector(
                                backgroundColor = Color.Black.copy(alpha = 0.6f),
                                activeElementColor = Color.DarkGray,
                                activeTextColor = Color.White,
                                inactiveTextColor = Color.White,
                                onSelect = { selectedMediaType.value = it },
                                targets = listOf(MediaType.Video, MediaType.Photo),
                                currentValue = selectedMediaType.value
                            )
                        }
                    }
                    // With no fixed content type the user picks among targets. Otherwise the
                    // optional contentTitle is shown in that spot, and nothing is shown if it is
                    // null.
                    if (null == contentType) {
                        ItemSelector(
                            modifier = Modifier
                                .align(Alignment.BottomCenter),
                            backgroundColor = Color.LightGray,
                            activeElementColor = Color.White,
                            activeTextColor = Color(0xFFCCFF00),
                            onSelect = {
                                Log.d(TAG, "target clicked = ${it.name}")
                                selectedContentType.value = it
                            },
                            targets = targets,
                            currentValue = selectedContentType.value
                        )
                    } else {
                        contentTitle?.let {
                            Text(
                                text = it,
                                modifier = Modifier.align(Alignment.BottomCenter)
                            )
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Log tag used for every Log.d call in this activity.
         */
        const val TAG = "UgcComposerActivity"
    }
}
