/*
 * Plays a video with MediaPlayer and, separately, reads still frames from the same source with
 * MediaMetadataRetriever, exposing duration, size, scrub position and thumbnails as Compose State
 * for observers. playVideo creates the player used by setSurface, seekTo and saveCurrentFrame,
 * while getFrames creates the retriever that saveCurrentFrame also needs, so saveCurrentFrame
 * requires both to have run. release frees both native objects.
 */
package io.republik.cordova.plugins.videocoverpicker

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.Size
import android.view.Surface

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import io.republik.cordova.plugins.utils.FileManager

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoPlayerModel : ViewModel() {
    private var mediaPlayer: MediaPlayer? = null

    private var mediaRetriever: MediaMetadataRetriever? = null

    private val _bitmaps: MutableState<List<Bitmap>?> = mutableStateOf(null)
    val bitmaps: State<List<Bitmap>?> get() = _bitmaps

    private val _videoDurationMs: MutableState<Int> = mutableStateOf(0)
    val videoDurationMs: State<Int> get() = _videoDurationMs

    /**
     * Starts at 1x1 rather than 0x0 until the size listener reports the real video dimensions.
     */
    private val _videoSize: MutableState<Size> = mutableStateOf(Size(1, 1))
    val videoSize: State<Size> get() = _videoSize

    private val _scrubPositionMs: MutableState<Int> = mutableStateOf(0)
    val scrubPositionMs: State<Int> get() = _scrubPositionMs

    fun setSurface(surface: Surface?) {
        mediaPlayer?.setSurface(surface)
    }

    fun seekTo(positionMs: Int) {
        // round down to a multiple of 100 ms
        val roundedPosition = ((positionMs.toFloat() / 100).toLong() * 100)
        Log.d("VideoPlayerModel", "seekTo: $roundedPosition")
        // For example 1234 ms becomes 1200; scrubPositionMs is only updated once the seek-complete
        // listener fires.
        mediaPlayer?.seekTo(roundedPosition, MediaPlayer.SEEK_CLOSEST)
    }

    fun release() {
        mediaPlayer?.release()
        mediaRetriever?.release()
    }

    fun playVideo(context: Context, videoUri: Uri, onPrepared: (player: MediaPlayer) -> Unit) {
        mediaPlayer = MediaPlayer().apply {
            setDataSource(context, videoUri)

            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            // Listeners are registered before prepare() so the callbacks fired during preparation
            // are not missed.
            setOnPreparedListener { player ->
                Log.d("VideoPlayer", "MediaPlayer is prepared")
                _videoDurationMs.value = player.duration
                onPrepared(player)
            }
            setOnVideoSizeChangedListener { _, width, height ->
                Log.d("VideoPlayer", "onVideoSizeChanged: $width, $height")
                _videoSize.value = Size(width, height)
            }
            setOnSeekCompleteListener { player ->
                Log.d("VideoPlayer", "onSeekComplete:")
                // Records where the seek actually landed, which can differ from the requested
                // rounded position.
                _scrubPositionMs.value = player.currentPosition
            }
            setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
            prepare()
        }
    }

    fun getFrames(context: Context, videoUri: Uri) {
        mediaRetriever = MediaMetadataRetriever().apply {
            setDataSource(context, videoUri)
        }

        // Duration in milliseconds, or 0 when the metadata is missing; 0 makes the frame loop
        // below run zero times and publishes an empty list.
        val duration = mediaRetriever!!.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0

        val videoWidth = mediaRetriever!!.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
        val videoHeight = mediaRetriever!!.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()

        // Falls back to a square ratio when either dimension is unknown or the height is zero,
        // avoiding a division by zero.
        val aspectRatio = if (videoWidth != null && videoHeight != null && videoHeight != 0) {
            videoWidth.toFloat() / videoHeight
        } else {
            1f
        }

        val targetWidth = 45
        // For example 1920x1080 gives a ratio of about 1.78 and a height of 25.
        val targetHeight = (targetWidth / aspectRatio).toInt()

        val bitmaps = mutableListOf<Bitmap>()

        val frameNumber: Int = 6
        // at least 1 ms so that very short or unknown durations do not produce a zero step
        val frameStep = (duration / frameNumber).coerceAtLeast(1)
        Log.d("VideoPlayerModel", "getFrames: $targetWidth, $targetHeight")
        // Sample times start at 1 ms; a 6000 ms video gives a step of 1000 and six frames at 1,
        // 1001 … 5001, while 6005 ms also reaches 6001, giving seven.
        for (i in 1..duration step frameStep) {
            var scaledBitmap: Bitmap? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // Times are converted to microseconds; OPTION_CLOSEST_SYNC picks the nearest key
                // frame, and the scaled call is only available from API 27.
                scaledBitmap = mediaRetriever!!.getScaledFrameAtTime(i*1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, targetWidth, targetHeight)
            } else {
                // Older devices get full-size frames, since no scaled variant exists there.
                scaledBitmap = mediaRetriever!!.getFrameAtTime(i*1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            }

            if (scaledBitmap != null) {
                Log.d("VIDEO", "frame $i retrieved, ${scaledBitmap.width.toFloat()}")
                bitmaps.add(scaledBitmap)
            } else {
                Log.d("VIDEO", "no frame on specified position")
            }
        }
        // Positions that returned no frame are skipped, so the list may be shorter than the loop
        // count.
        _bitmaps.value = bitmaps
    }

    fun saveCurrentFrame(context: Context, onDone: (imageUri: Uri) -> Unit) {

        // The position is read on the calling thread, before the coroutine starts, so the saved
        // frame matches the moment of the call.
        val currentPosition = mediaPlayer!!.currentPosition

        val fileManager = FileManager(context)

        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val file = File(fileManager.createFile("images", "jpg"))
                val fileOutputStream = FileOutputStream(file)

                // Position in ms converted to microseconds; OPTION_CLOSEST takes the frame the player
                // shows, not the nearest key frame.
                val fullSizeBitmap: Bitmap? = mediaRetriever!!.getFrameAtTime(currentPosition.toLong() * 1000, MediaMetadataRetriever.OPTION_CLOSEST)
                // When no frame is returned, nothing is written and the empty file is still
                // reported to onDone.
                fullSizeBitmap?.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                fileOutputStream.close()

                val fileUri: Uri = Uri.fromFile(file)
                // onDone runs inside the IO context, not on the main thread.
                onDone(fileUri)
            }
        }
    }

}
