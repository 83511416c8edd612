/*
 * Closes by calling closeActivity with null Uri and null VideoDetails.
 */
package io.republik.cordova.plugins.videocoverpicker

import android.net.Uri

class CloseWithEmptyResult(private val closeActivity: (Uri?, VideoDetails?) -> Unit) : () -> Unit {
  override fun invoke() {
    closeActivity(null, null)
  }
}
