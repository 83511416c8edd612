/*
 * Given a MediaPlayer, wraps the TextureView's SurfaceTexture in a Surface, sets it as the output,
 * releases this Surface handle afterward, then seeks to 1 ms.
 */
package io.republik.cordova.plugins.videocoverpicker

import android.media.MediaPlayer
import android.util.Log
import android.view.Surface
import android.view.TextureView

class VideoReadyListener(private val videoView: TextureView) : (MediaPlayer) -> Unit {
  override fun invoke(mp: MediaPlayer) {
    Log.d("VideoPlayer", "VideoReady: ")
    val surfaceTexture = videoView.surfaceTexture
    Log.d("VideoPlayer", "surface texture: ")
    val surface = Surface(surfaceTexture)
    mp.setSurface(surface)
    surface.release()
    mp.seekTo(1)
  }
}
