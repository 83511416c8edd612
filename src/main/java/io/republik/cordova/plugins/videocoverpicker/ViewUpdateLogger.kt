/*
 * AndroidView update callback that only logs the TextureView's current height in pixels.
 */
package io.republik.cordova.plugins.videocoverpicker

import android.util.Log
import android.view.TextureView

object ViewUpdateLogger: (TextureView) -> Unit {
  override fun invoke(view: TextureView) {
    Log.d("VideoPlayer", "AndroidView update: ${view.height}")
  }
}
