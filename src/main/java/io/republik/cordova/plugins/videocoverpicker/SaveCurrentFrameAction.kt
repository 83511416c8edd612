/*
 * Asks the model to save its current frame, with a SaveFrameCallback that forwards the saved Uri
 * and details to closeActivity.
 */
package io.republik.cordova.plugins.videocoverpicker

import android.content.Context
import android.net.Uri

class SaveCurrentFrameAction(private val videoViewModel: VideoPlayerModel, private val context: Context, private val closeActivity: (Uri, VideoDetails) -> Unit) :
  () -> Unit {
  override fun invoke() {
    videoViewModel.saveCurrentFrame(context, SaveFrameCallback(videoViewModel, closeActivity))
  }
}
