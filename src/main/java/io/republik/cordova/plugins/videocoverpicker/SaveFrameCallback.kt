/*
 * Receives the saved frame's Uri and closes with it plus VideoDetails: the model's scrub position
 * and duration via toInt(), and width divided by height.
 */
package io.republik.cordova.plugins.videocoverpicker

import android.net.Uri

class SaveFrameCallback(private val videoViewModel: VideoPlayerModel, private val closeActivity: (Uri, VideoDetails) -> Unit) : (Uri) -> Unit {
  override fun invoke(uri: Uri) {
    val size = videoViewModel.videoSize.value;
    closeActivity(
      uri,
      VideoDetails(
        videoViewModel.scrubPositionMs.value.toInt(),
        videoViewModel.videoDurationMs.value.toInt(),
        size.width.toFloat() / size.height
      )
    )
  }
}
