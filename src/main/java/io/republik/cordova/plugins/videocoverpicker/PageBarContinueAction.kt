/*
 * Function object forwarding each invocation directly to the onContinue callback.
 */
package io.republik.cordova.plugins.videocoverpicker

class PageBarContinueAction(private val onContinue: () -> Unit) : () -> Unit {
  override fun invoke() {
    onContinue()
  }
}
