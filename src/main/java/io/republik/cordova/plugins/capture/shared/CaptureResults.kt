package io.republik.cordova.plugins.capture.shared

import android.net.Uri

/** A photo the capture screen took or picked. */
data class PhotoCaptureResult(val uri: Uri)

/** A video the capture screen recorded or picked. */
data class VideoCaptureResult(val uri: Uri)
