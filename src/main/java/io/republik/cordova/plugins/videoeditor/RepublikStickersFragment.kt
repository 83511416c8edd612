/*
 * Shows a single button in place of the sticker list; pressing it passes the app's splash drawable
 * to the editor as the chosen sticker.
 */
package io.republik.cordova.plugins.videoeditor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import gg.republik.app.R

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.sticker.custom.CustomStickersFragment

class RepublikStickersFragment : CustomStickersFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val addButton = Button(context)
        addButton.text = "Add Sticker"
        addButton.setOnClickListener {
            stickerSelectedListener.onStickerSelected(ImageSource.create(R.drawable.splash))
        }
        // No layout is inflated: the button itself is the whole view, and the base fragment's
        // listener carries the choice back.
        return addButton
    }
}
