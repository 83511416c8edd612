package com.brabedex.app.dev

import android.content.pm.PackageInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.facebook.internal.FacebookInitProvider
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** Launches MainActivity as the start command does and plays the page's JavaScript side of the bridge. */
class BridgeHarness {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity

    init {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.0.0" })
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "${ApplicationProvider.getApplicationContext<CustomApplicationClass>().packageName}.FacebookInitProvider")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    private val webView get() = activity.bridge.webView

    /** Posts `{pluginId, methodName, options}` as the page does and runs the plugin thread and the main thread. */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()) {
        val message = JSONObject().put("type", "message").put("callbackId", "cb-$methodName").put("pluginId", pluginId)
            .put("methodName", methodName).put("options", options)
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        idle()
    }

    fun idle() {
        repeat(3) {
            ShadowLooper.getAllLoopers().filter { it.thread.name == "CapacitorPlugins" }.forEach { shadowOf(it).idle() }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The object the bridge last sent back to the WebView, or null when it sent nothing. */
    fun lastAnswer(): JSONObject? {
        val script = shadowOf(webView).lastEvaluatedJavascript ?: return null
        return JSONObject(script.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
    }
}
