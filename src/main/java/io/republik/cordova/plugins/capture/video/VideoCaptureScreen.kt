/*
 * Draws a video capture screen with Compose and connects a RecordingViewModel to a
 * VideoCaptureManager in both directions. The listener turns the manager's callbacks into model
 * events. The model's effect stream turns into manager calls such as start, pause, resume and
 * stop. The model's state flows down into VideoScreenContent, which draws the preview and the
 * controls. CameraPreview gets the manager through LocalVideoCaptureManager, so it only works
 * inside the provider set up by VideoCaptureScreen. The final video reaches the caller through
 * onResult, which receives null when the screen was closed.
 */
package io.republik.cordova.plugins.capture.video

import android.content.Context
import android.net.Uri
import android.text.format.DateUtils
import android.util.Log
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraInfo
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FlashOn
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import io.republik.cordova.plugins.capture.shared.MediaType
import io.republik.cordova.plugins.capture.shared.PreviewState
import io.republik.cordova.plugins.capture.shared.RecentMediaButton
import io.republik.cordova.plugins.capture.shared.VideoCaptureResult
import java.util.HashMap

/**
 * The factory is used only when the caller does not pass a model, because it only feeds the
 * default viewModel(factory = factory) call.
 */
@Composable
fun VideoCaptureScreen(
    factory: ViewModelProvider.Factory,
    model: RecordingViewModel = viewModel(factory = factory),
    onResult: (VideoCaptureResult?) -> Unit,
) {
    val state by model.state.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Both remember blocks are keyed on model, so the listener and the manager are rebuilt only
    // when the model instance changes. The listener is built first because the manager's creation
    // attaches it at once with setListener.
    val captureListener = remember(model) {
        object : VideoCaptureManager.Listener {
            override fun onInitialized(cameraLensInfo: HashMap<Int, CameraInfo>) {
                model.onEvent(RecordingViewModel.Event.CameraInitialized(cameraLensInfo))
            }

            override fun recordingPaused() {
                model.onEvent(RecordingViewModel.Event.RecordingPaused)
            }

            override fun onProgress(progress: Int) {
                model.onEvent(RecordingViewModel.Event.OnProgress(progress))
            }

            override fun recordingCompleted(outputUri: Uri) {
                Log.d("RecordingScreen", "recorded video uri = $outputUri")
                model.onEvent(RecordingViewModel.Event.RecordingEnded(outputUri))
            }

            override fun onError(e: Throwable) {
                model.onEvent(RecordingViewModel.Event.Error(e))
            }
        }
    }
    // The context and lifecycleOwner are captured at first composition for this model. If they
    // change while the model stays the same, this manager keeps the old ones.
    val captureManager = remember(model) {
        VideoCaptureManager.Builder(context).registerLifecycleOwner(lifecycleOwner)
            .create().also { it.setListener(captureListener) }
    }
    // The manager is provided through a CompositionLocal so that CameraPreview, several layers
    // down, can reach it without threading a parameter through VideoScreenContent. hasFlashUnit
    // stays false until a CameraInitialized event has filled lensInfo for the current lens, which
    // keeps the flash button hidden until then.
    CompositionLocalProvider(LocalVideoCaptureManager provides captureManager) {
        Log.d("RecordingScreen", "state ${state.lens}")
        VideoScreenContent(
            cameraLens = state.lens,
            torchState = state.torchState,
            recordingStatus = state.recordingStatus,
            recordedLength = state.recordedLength,
            onEvent = model::onEvent,
            hasFlashUnit = state.lensInfo[state.lens]?.hasFlashUnit() ?: false,
        )
    }

    // Keyed on model, this effect collects effects for as long as the screen stays in composition.
    // Leaving composition cancels the collection, so effects sent after that are not handled here.
    LaunchedEffect(model) {
        model.effect.collect { effect ->
            when (effect) {
                is RecordingViewModel.Effect.RecordVideo -> captureManager.startRecording(effect.filePath)
                is RecordingViewModel.Effect.ReturnResult -> {
                    Log.d("RecordingScreen", "recorded video uri = ${effect.videoUri}")
                    // Uri.EMPTY marks a close without a video, as sent by the close button, and it
                    // becomes a null result. Any other uri becomes a VideoCaptureResult, whether
                    // it was recorded or picked from files.
                    onResult(if (effect.videoUri != Uri.EMPTY) VideoCaptureResult(effect.videoUri) else null)
                }

                RecordingViewModel.Effect.PauseRecording -> captureManager.pauseRecording()
                RecordingViewModel.Effect.ResumeRecording -> captureManager.resumeRecording()
                RecordingViewModel.Effect.StopRecording -> captureManager.stopRecording()
            }
        }
    }
}

/**
 * Holds no state of its own: everything it shows comes from its parameters, and every user action
 * goes out through onEvent.
 */
@Composable
private fun VideoScreenContent(
    cameraLens: Int?,
    torchState: Int,
    recordingStatus: RecordingViewModel.RecordingStatus,
    recordedLength: Int,
    onEvent: (RecordingViewModel.Event) -> Unit,
    hasFlashUnit: Boolean,
) {
    // A file picked here is reported as RecordingEnded, the same event as a finished recording, so
    // the model treats both alike. If the picker is cancelled it returns a null uri, which sends
    // nothing.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        Log.d("VideoScreen", "video from file system picked: $uri")
        uri?.also { onEvent(RecordingViewModel.Event.RecordingEnded(it)) }
    }
    // This single accent colour is applied to the three top-bar icons.
    val iconColor = Color(0xFFCCFF00)
    Box(
        modifier = Modifier
            .fillMaxSize()
    ) {
        // Until the model sets a lens, nothing is drawn at all, neither the preview nor any
        // button.
        cameraLens?.also { lens ->
            CameraPreview(lens, torchState)
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Closing sends RecordingEnded(Uri.EMPTY), which comes back as a ReturnResult
                // effect and is turned into a null result.
                IconButton(
                    onClick = { onEvent(RecordingViewModel.Event.RecordingEnded(Uri.EMPTY)) },
                    modifier = Modifier
                        .size(32.dp),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "Close Camera",
                        modifier = Modifier
                            .size(32.dp),
                        tint = iconColor,
                    )
                }
                // The flash button is hidden whenever the current lens reports no flash unit.
                if (hasFlashUnit) {
                    IconButton(
                        onClick = { onEvent(RecordingViewModel.Event.FlashTapped) },
                        modifier = Modifier.size(32.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.FlashOn,
                            contentDescription = "Flash",
                            modifier = Modifier.size(32.dp),
                            tint = iconColor,
                        )
                    }
                }
                IconButton(
                    onClick = { onEvent(RecordingViewModel.Event.FlipTapped) },
                    modifier = Modifier.size(32.dp),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Cameraswitch,
                        contentDescription = "Switch Camera",
                        modifier = Modifier.size(32.dp),
                        tint = iconColor,
                    )
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // At zero seconds nothing is shown. Timer checks seconds > 0 itself as well, so
                // both checks hide it.
                if (recordedLength > 0) Timer(
                    seconds = recordedLength,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.8f))
                        .padding(
                            start = 32.dp,
                            top = 16.dp,
                            end = 32.dp,
                            bottom = 60.dp
                        ),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The picker is limited to the MIME type video/mp4.
                    RecentMediaButton(
                        MediaType.Video,
                        onClick = { launcher.launch("video/mp4") },
                    )
                    // Only the InProgress status shows the stop button. Every other status shows
                    // the record button, and switching between the two cross-fades inside a fixed
                    // 96.dp box.
                    Crossfade(
                        recordingStatus == RecordingViewModel.RecordingStatus.InProgress,
                        modifier = Modifier
                            .size(96.dp),
                    ) {
                        if (it) {
                            IconButton(
                                onClick = { onEvent(RecordingViewModel.Event.StopTapped) },
                                modifier = Modifier.fillMaxSize(),
                            ) {
                                Icon(
                                    imageVector = Icons.Outlined.StopCircle,
                                    contentDescription = "Stop Recording",
                                    modifier = Modifier.fillMaxSize(),
                                    tint = Color.White,
                                )
                            }
                        } else {
                            IconButton(
                                onClick = { onEvent(RecordingViewModel.Event.RecordTapped) },
                                modifier = Modifier.fillMaxSize(),
                            ) {
                                Icon(
                                    imageVector = Icons.Outlined.RadioButtonChecked,
                                    contentDescription = "Start Recording",
                                    modifier = Modifier.fillMaxSize(),
                                    tint = Color.White,
                                )
                            }
                        }
                    }
                    // This gap fills the third slot of the SpaceBetween row, so the record button
                    // sits between the media button and this space.
                    Spacer(modifier = Modifier.width(64.dp))
                }
            }
        }
    }
}

/**
 * The factory block runs once, when the view is created, and builds the view with showPreview
 * using the full PreviewState including targetSize. The update block runs again whenever lens or
 * torchState change and passes a PreviewState without targetSize together with the existing view.
 */
@Composable
private fun CameraPreview(lens: Int, torchState: Int) {
    val captureManager = LocalVideoCaptureManager.current
    BoxWithConstraints {
        // The target size is built from the Dp values of the constraints, not from pixels. For
        // example, a 411.dp by 891.dp box gives a Size of 411 by 891.
        AndroidView(
            factory = { context: Context ->
                captureManager.showPreview(
                    PreviewState(
                        lensFacing = lens,
                        torchState = torchState,
                        targetSize = Size(
                            maxWidth.value.toInt(),
                            maxHeight.value.toInt()
                        ),
                    )
                )
            },
            modifier = Modifier.fillMaxSize(),
            update = {
                captureManager.updatePreview(
                    previewState = PreviewState(
                        lensFacing = lens,
                        torchState = torchState
                    ), previewView = it
                )
            }
        )
    }
}

/**
 * Draws nothing when seconds is zero or negative. The caller's modifier is applied to both the Box
 * and the Text, so any padding it carries is applied twice.
 */
@Composable
fun Timer(
    modifier: Modifier = Modifier,
    seconds: Int,
) {
    if (seconds > 0) {
        Box(
            modifier = Modifier
                .padding(vertical = 48.dp)
                .then(modifier)
        ) {
            // formatElapsedTime writes minutes and seconds, adding hours when needed: 75 gives
            // "01:15" and 3725 gives "1:02:05".
            Text(
                text = DateUtils.formatElapsedTime(seconds.toLong()),
                modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .then(modifier),
                color = Color.White
            )
        }
    }

}
