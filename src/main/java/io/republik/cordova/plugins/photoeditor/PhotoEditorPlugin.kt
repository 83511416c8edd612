/*
 * Exposes openWizard to JavaScript as PhotoEditor and forwards each call to a PhotoEditor built in
 * load from the host activity.
 */
package io.republik.cordova.plugins.photoeditor

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "PhotoEditor")
class PhotoEditorPlugin : Plugin() {
  private var implementation: PhotoEditor? = null

  override fun load() {
    implementation = PhotoEditor(getActivity()!!)
  }

  @PluginMethod
  fun openWizard(call: PluginCall) {
    implementation?.openWizard(call)
  }

}
