/*
 * Builds MainActivity through BridgeHarness and checks, in one test, three things: the six named
 * plugins are registered, the WebView's default video poster is a single transparent pixel, and a
 * new intent replaces the activity's intent.
 */
package com.brabedex.app.dev

import android.content.Intent
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity builds the bridge with its six plugins, a transparent video poster, and takes new intents. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun bridgeHoldsTheSixPluginsAndTheActivityTakesNewIntents() {
        val harness = BridgeHarness()
        val bridge = harness.activity.bridge
        // Prints which plugins loaded before the asserts run, so the test log shows the whole set
        // even when the first assert fails.
        println("Plugins loaded by the bridge: " + listOf("PhotoEditor", "VideoEditor", "UgcComposer", "BranchDeepLinks", "GoogleAuth", "FacebookLogin").filter { bridge.getPlugin(it) != null })
        for (name in listOf("PhotoEditor", "VideoEditor", "UgcComposer", "BranchDeepLinks", "GoogleAuth", "FacebookLogin")) {
            assertNotNull(name, bridge.getPlugin(name))
        }
        // The !! fails the test straight away when no poster is set.
        val poster = shadowOf(bridge.webView).webChromeClient.defaultVideoPoster!!
        assertEquals(1, poster.width)
        assertEquals(1, poster.height)
        assertEquals(0, Color.alpha(poster.getPixel(0, 0)))

        val intent = Intent(Intent.ACTION_VIEW).putExtra("branch", "https://example.test/link")
        // Delivers the intent through the activity's new-intent path; the activity must then hold
        // that very object as its intent.
        harness.controller.newIntent(intent)
        assertSame(intent, harness.activity.intent)
    }
}
