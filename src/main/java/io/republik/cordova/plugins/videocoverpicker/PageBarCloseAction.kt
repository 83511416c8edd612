/*
 * Function object forwarding each invocation directly to the onClose callback.
 */
package io.republik.cordova.plugins.videocoverpicker

class PageBarCloseAction(private val onClose: () -> Unit) : () -> Unit {
  override fun invoke() {
    onClose()
  }
}
