/*
 * Runs a full-screen activity in which the user scrubs through a video to pick a cover frame, then
 * returns the choice to the caller as an activity result. The activity reads the video location
 * from its launch intent and passes it to VideoPreviewPlayer. VideoPreviewPlayer starts playback
 * and frame extraction on a VideoPlayerModel and renders the video into a TextureView whose
 * surface it gives to the model. Each frame the view renders is copied into state that the slider
 * thumb shows, and each slider move seeks the model. closeActivity is handed to both top-bar
 * actions; it sets the result and finishes the activity.
 */
package io.republik.cordova.plugins.videocoverpicker

import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import io.republik.cordova.plugins.ui.theme.AndroidTheme

/**
 * Builds the cover picker screen: a video preview, a filmstrip with a scrubbing slider, and a top
 * bar. The model defaults to the ViewModel scoped to the hosting activity, so it survives
 * recomposition. The effects that start work are keyed on model and videoUri, so they rerun only
 * when either changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoPreviewPlayer(videoUri: Uri, model: VideoPlayerModel = viewModel()) {
    val localContext = LocalContext.current
    // The cast assumes the composable is hosted directly by an Activity, as VideoCoverPicker does;
    // closeActivity needs it to set the result and finish.
    val activity = localContext as Activity
    // Null details mean nothing was picked, so the caller gets RESULT_CANCELED with no data.
    // Otherwise the intent carries thumbnailOffset, ratio and duration extras plus the video uri
    // as data, under RESULT_OK. In both cases the activity finishes right after.
    val closeActivity: (Uri?, VideoDetails?) -> Unit = { uri, videoDetails ->
        Log.d("VideoPlayerDetails", "VideoPreviewPlayer: $videoDetails")
        val intent = Intent()
        when(videoDetails) {
            null -> {
                activity.setResult(Activity.RESULT_CANCELED)
            }
            else -> {
                Log.d("VIDEO", "callback thumbnail offset = ${videoDetails.thumbnailOffset}")
                intent.putExtra("thumbnailOffset", videoDetails.thumbnailOffset)
                intent.putExtra("ratio", videoDetails.ratio)
                intent.putExtra("duration", videoDetails.duration)
                intent.data = uri
                activity.setResult(Activity.RESULT_OK, intent)
            }
        }
        activity.finish()
    }
    // Holds the latest frame copied off the TextureView. It stays null until the first frame
    // renders, and the slider thumb draws nothing while it is null.
    val bitmapState = remember {
        mutableStateOf<ImageBitmap?>(null)
    }
    // Remembered per context, so the same TextureView and listener survive recomposition; a new
    // view would not be the one whose surface the model was given.
    val view = remember(localContext) {
        TextureView(localContext).apply {
            // TextureView only renders with hardware acceleration, so the view gets a hardware
            // layer.
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            surfaceTextureListener =
                object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                        Log.d("VideoPlayer", "onSurfaceTextureAvailable: ")
                        // The wrapper is released as soon as setSurface returns; the
                        // SurfaceTexture it wraps stays owned by the view.
                        val playerSurface = Surface(surface)
                        model.setSurface(playerSurface)
                        playerSurface.release()
                    }

                    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                        Log.d("VideoPlayer", "onSurfaceTextureSizeChanged: ")
                    }

                    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                        Log.d("VideoPlayer", "onSurfaceTextureDestroyed: ")
                        // Detaches the player before the texture goes away. Returning true lets
                        // the view release the SurfaceTexture itself.
                        model.setSurface(null)
                        return true
                    }

                    // Copies every rendered frame into the state shown by the slider thumb
                    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                        // Runs once per rendered frame, so work here is repeated at the video's
                        // frame rate. The player keeps the surface it was given when the texture
                        // became available.
                        // getBitmap() copies the current frame and returns null when none is
                        // available yet.
                        bitmapState.value = bitmap?.asImageBitmap()
                        Log.d("VideoPlayer", "onSurfaceTextureUpdated: ")
                    }
                }
        }
    }


    // Slider position in milliseconds. It lives in composition rather than in the model, so it
    // starts again at 0 if this composable leaves composition.
    var scrubPositionMs by remember { mutableStateOf(0L) }

    // Starts playback once per model and uri pair; the callback asks the TextureView for a new
    // layout pass.
    LaunchedEffect(model, videoUri) {
        Log.d("VideoPlayer", "VideoPlayLaunchedEffect: ")
        model.playVideo(localContext, videoUri) { view.requestLayout() }
    }

    LaunchedEffect(view) {
        Log.d("VideoPlayer", "surface texture: ")
    }

    // Loads the filmstrip frames into model.bitmaps, which the canvas below reads on each draw.
    LaunchedEffect(model, videoUri) {
        Log.d("VIDEO", "Launch bitmaps effect")
        model.getFrames(localContext, videoUri)
    }

    // The close action is remembered per closeActivity, while the continue action is rebuilt on
    // every recomposition.
    Scaffold(

        topBar = {
            PageBar(
                "Video Cover",
                onClose = remember(closeActivity) { CloseWithEmptyResult(closeActivity) },
                onContinue = SaveCurrentFrameAction(model, localContext, closeActivity)
            )
        },
    ) { paddingValues ->
        Box(
            modifier = Modifier.fillMaxSize().padding(paddingValues).padding(horizontal = 64.dp),
        ) {

            BoxWithConstraints(
                modifier = Modifier.padding(vertical = 64.dp),
            ) {
                // VideoPreviewBoxContent returns content for this scope, which is run here with
                // the BoxWithConstraints receiver. It gets the scrub position and the TextureView.
                VideoPreviewBoxContent(model, scrubPositionMs, view).invoke(this)
            }


            // The strip and slider appear only once the model reports a positive duration. This
            // also keeps the slider range below from being reversed, as a duration of 0 would give
            // 1..0.
            if (model.videoDurationMs.value > 0) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .padding(vertical = 32.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color.Black),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Box(
                        modifier = Modifier
                            .padding(0.dp)
                            .align(Alignment.End),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        val bitmaps = model.bitmaps.value
                        // Strip height is the first frame's pixel height read as dp, or 80 before
                        // any frame has loaded.
                        val height = bitmaps?.firstOrNull()?.height ?: 80
                        Canvas(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(height.dp)
                                .blur(1.dp),
                            onDraw = {
                                model.bitmaps.value?.forEachIndexed { index, frame ->
                                    if (frame != null) {
                                        // Frames are laid edge to edge at index times that frame's
                                        // width. With 100-pixel frames, frame 3 starts at x = 300.
                                        // Null entries leave a gap.
                                        drawImage(
                                            frame.asImageBitmap(),
                                            topLeft = Offset(index * frame.width.toFloat(), 0f)
                                        )
                                    }
                                }
                            }
                        )
                        // Each drag updates the position and seeks the model at once, so the
                        // preview and the thumb frame follow the finger. steps splits the range
                        // about every 100 ms. For example, a 12000 ms video gives 120 steps, so
                        // 122 allowed values from 1 to 12000, roughly 99 ms apart.
                        Slider(
                            value = scrubPositionMs.toFloat(),
                            onValueChange = { position ->
                                scrubPositionMs = position.toLong()
                                model.seekTo(position.toInt())
                            },
                            onValueChangeFinished = { },
                            modifier = Modifier.fillMaxWidth(),
                            valueRange = 1f..model.videoDurationMs.value.toFloat(),
                            steps = (model.videoDurationMs.value.toFloat() / 100).toInt(),
                            thumb = {
                                bitmapState.value?.let { frame ->
                                    Image(bitmap = frame, contentDescription = null)
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}



/**
 * Top bar with a close icon and a continue button. The cover picker's continue action saves the
 * current frame and closes with it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PageBar(
    title: String,
    onClose: () -> Unit,
    onContinue: () -> Unit
) {
    // Each callback is wrapped in its action type and remembered per callback, so a new wrapper is
    // built only when the callback changes.
    TopAppBar(
        title = { Text(text = title, color = Color.White) },
        navigationIcon = {
            IconButton(onClick = remember(onClose) { PageBarCloseAction(onClose) }, content = ComposableSingletons.closeIcon)
        },
        actions = {
            Button(onClick = remember(onContinue) { PageBarContinueAction(onContinue) }, content = ComposableSingletons.selectLabel)
        }
    )
}

/** Picks a cover frame of the video named by the extra "videoUrl"; see VideoPreviewPlayer for the result. */
class VideoCoverPicker : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The video location arrives as the string extra videoUrl and is parsed into the Uri the
        // player screen receives.
        val videoUri = Uri.parse(intent.getStringExtra("videoUrl"))
        setContent { AndroidTheme { VideoPreviewPlayer(videoUri) } }
    }
}
