/*
 * Hosts RepublikStickersFragment in a bare FragmentActivity, registers a selection listener, and
 * taps its button twice. Each tap must pass the splash drawable as an ImageSource, with no
 * deduplication, so two taps produce two selections.
 */
package io.republik.cordova.plugins.videoeditor

import android.widget.Button
import androidx.fragment.app.FragmentActivity
import gg.republik.app.R
import ly.img.android.pesdk.backend.decoder.ImageSource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The editor's custom sticker tab is one button that hands the splash image to the editor. */
@RunWith(RobolectricTestRunner::class)
class RepublikStickersFragmentTest {
    @Test
    fun eachTapHandsTheSplashStickerToTheEditor() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val selected = mutableListOf<ImageSource>()
        val fragment = RepublikStickersFragment().apply { setStickerSelectedListener { selected.add(it) } }
        // commitNow attaches the fragment synchronously, so requireView on the next line already
        // has a view.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        // The fragment's root view is the button itself.
        val button = fragment.requireView() as Button
        assertEquals("Add Sticker", button.text.toString())
        button.performClick()
        button.performClick()
        assertEquals(listOf(R.drawable.splash, R.drawable.splash), selected.map { it.resourceId })
    }
}
