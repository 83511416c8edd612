/*
 * Tells the capture screens and their results whether a photo or a video is being made.
 */
package io.republik.cordova.plugins.capture.shared

/** What a capture screen makes; the names travel as result extras. */
enum class MediaType {
    Photo,
    Video
}
