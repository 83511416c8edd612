/*
 * Exposes the video editor to Capacitor JavaScript as the VideoEditor plugin: load creates one
 * VideoEditor bound to the host activity, and openWizard hands each call to it, which answers the
 * call later.
 */
package io.republik.cordova.plugins.videoeditor

import androidx.activity.result.ActivityResult

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "VideoEditor")
class VideoEditorPlugin : Plugin() {

    /**
     * Null until load runs, so openWizard does nothing before then.
     */
    private var implementation: VideoEditor? = null
    /** Create an instance of the implementation.  */
    override fun load() {
        implementation = VideoEditor(activity)
    }

    @PluginMethod
    fun openWizard(call: PluginCall) {
        implementation?.openWizard(call)
    }

    @ActivityCallback
    private fun pickVideoResult(call: PluginCall, result: ActivityResult) {
        println("video result")
        val videoUri = result.data?.data
        println(videoUri)
    }
}
