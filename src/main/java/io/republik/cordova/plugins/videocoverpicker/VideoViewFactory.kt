/*
 * AndroidView factory that ignores the Context and returns the existing TextureView;
 * scrubPositionMs is used only in its log line.
 */
package io.republik.cordova.plugins.videocoverpicker

import android.content.Context
import android.util.Log
import android.view.TextureView

class VideoViewFactory(private val scrubPositionMs: Long, private val videoView: TextureView) :
  (Context) -> TextureView {
  override fun invoke(context: Context): TextureView {
    Log.d("VideoPlayer", "render view $scrubPositionMs")
    return videoView
  }
}
