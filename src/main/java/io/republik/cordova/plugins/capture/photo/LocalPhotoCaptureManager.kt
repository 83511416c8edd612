/*
 * Supplies composables with a PhotoCaptureManager through the composition; reading it where none
 * is provided throws IllegalStateException.
 */
package io.republik.cordova.plugins.capture.photo

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

val LocalPhotoCaptureManager: ProvidableCompositionLocal<PhotoCaptureManager> = compositionLocalOf {
    throw IllegalStateException("No capture manager found!")
}
