/*
 * Composable content that sizes a box to the video's aspect ratio inside the BoxWithConstraints
 * limits and hosts the caller's TextureView there through AndroidView, with VideoViewFactory
 * supplying the view and ViewUpdateLogger logging updates.
 */
package io.republik.cordova.plugins.videocoverpicker

import android.util.Log
import android.view.TextureView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

class VideoPreviewBoxContent(
  private val videoViewModel: VideoPlayerModel,
  private val scrubPositionMs: Long,
  private val videoView: TextureView
) {
  @Composable
  fun invoke(scope: BoxWithConstraintsScope) {
    val maxWidth = scope.maxWidth
    val maxHeight = scope.maxHeight

    Log.d("VideoPlayer", "VideoPreviewPlayer: ${videoViewModel.videoSize.value}")

    val aspectRatio =  videoViewModel.videoSize.value.width.toFloat() / videoViewModel.videoSize.value.height.toFloat()
    // Fit the video into the available space along its limiting dimension
    val boxModifier = Modifier
      .aspectRatio(aspectRatio)
      .let {
        // For example, a 16:9 video (ratio ≈ 1.78) in a 360×640 dp space is narrower than tall, so
        // it gets height 360 / 1.78 ≈ 202 dp at full width; in an 800×400 dp space it gets width
        // 400 × 1.78 ≈ 711 dp.
        if (maxWidth < maxHeight) {
          it.height(maxWidth / aspectRatio)
            .fillMaxWidth()
        } else {
          it.width(maxHeight * aspectRatio)
            .fillMaxHeight()
        }
      }

    Box (
      modifier = boxModifier,
      contentAlignment = Alignment.TopStart
    ) {
      // The factory returns the TextureView that was passed in, so no new view is built from the
      // context.
      AndroidView(
        factory = VideoViewFactory(scrubPositionMs, videoView),
        update = ViewUpdateLogger
      )
    }
  }
}
