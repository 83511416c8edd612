/*
 * Drives MainActivity's Capacitor bridge from Robolectric tests. Construction sets a WebView
 * package, sets up the Facebook init provider and builds the activity through its lifecycle. call
 * posts a message the way the page's androidBridge interface receives it, and idle drains the
 * plugin and main loopers. answerStarted and runEditor complete activities the app started for a
 * result, imageFile makes input pictures, and lastAnswer and lastRejection read the reply the
 * bridge evaluated in the WebView.
 */
package com.brabedex.app.dev

import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.facebook.internal.FacebookInitProvider
import com.getcapacitor.MessageHandler
import java.io.File
import ly.img.android.pesdk.ui.activity.EditorActivity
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
        // Gives the shadowed WebView a current package before the activity creates its WebView.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.0.0" })
        // Sets up the Facebook init provider under the authority built from the app's package
        // name, before the activity is built.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "${ApplicationProvider.getApplicationContext<CustomApplicationClass>().packageName}.FacebookInitProvider")
        // setup runs the activity through create, start, resume and visible, so the bridge and its
        // WebView exist when the constructor returns.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    /**
     * Read again on every use, so it follows whatever WebView the bridge holds at that moment.
     */
    private val webView get() = activity.bridge.webView

    /** Posts `{pluginId, methodName, options}` as the page does and runs the plugin thread and the main thread. */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()) {
        // The callbackId is built from the method name, for example cb-open for open, so two calls
        // to the same method share an id.
        val message = JSONObject().put("type", "message").put("callbackId", "cb-$methodName").put("pluginId", pluginId)
            .put("methodName", methodName).put("options", options)
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        idle()
    }

    fun idle() {
        // Three passes over both loopers let work that each side posts to the other finish; a
        // chain of more hand-offs than that stays queued.
        repeat(3) {
            // Plugin calls run on the bridge's thread named CapacitorPlugins, which is found by
            // name among Robolectric's loopers.
            ShadowLooper.getAllLoopers().filter { it.thread.name == "CapacitorPlugins" }.forEach { shadowOf(it).idle() }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Answers the activity the app started last with [resultCode] and [data]; returns the intent that started it. */
    fun answerStarted(resultCode: Int, data: Intent? = null): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        idle()
        return started.intent
    }

    /** Runs the editor the app started last, presses Export or Cancel, and hands its answer back. */
    fun runEditor(export: Boolean): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        // The editor is built from the intent the app sent. In the first child of its content
        // view, index 0 is taken as Export and index 1 as Cancel.
        val editor = Robolectric.buildActivity(EditorActivity::class.java, started.intent).setup().get()
        ((editor.window.decorView.findViewById<ViewGroup>(android.R.id.content))!!.getChildAt(0) as ViewGroup)
            .getChildAt(if (export) 0 else 1).performClick()
        // The editor's own result code and intent go back to the starting activity, as the system
        // would deliver them.
        shadowOf(activity).receiveResult(started.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        idle()
        return started.intent
    }

    /** A JPEG of the given size in the app's cache, as a file uri. */
    fun imageFile(width: Int, height: Int): Uri {
        val file = File(activity.cacheDir, "picked_${width}x$height.jpg")
        // The bitmap is blank; only its width and height are chosen, and it is written as a JPEG
        // at quality 90.
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    /** The object the bridge last sent back to the WebView, or null when it sent nothing. */
    fun lastAnswer(): JSONObject? {
        val script = shadowOf(webView).lastEvaluatedJavascript ?: return null
        // The bridge answers by evaluating window.Capacitor.fromNative(...). Stripping that
        // wrapper leaves the JSON object, such as one with success false and an error message.
        return JSONObject(script.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
    }

    /** The message of the rejection the bridge last sent back, or null when it sent none. */
    fun lastRejection(): String? = lastAnswer()?.takeUnless { it.getBoolean("success") }?.getJSONObject("error")?.getString("message")
}
