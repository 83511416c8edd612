/*
 * Exposes openWizard to JavaScript as UgcComposer and forwards each call to a UgcComposer built in
 * load. Before load runs, calls do nothing.
 */
package io.republik.cordova.plugins.ugccomposer

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "UgcComposer")
class UgcComposerPlugin : Plugin() {
  private var implementation: UgcComposer? = null

  override fun load() {
    implementation = UgcComposer(getActivity()!!)
  }

  @PluginMethod
  fun openWizard(call: PluginCall) {
    implementation?.openWizard(call)
  }

}
