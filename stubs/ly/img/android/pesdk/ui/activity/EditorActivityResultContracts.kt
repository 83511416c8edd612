// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.ui.activity

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/** Starts the editor for a settings list; the list may be released right after launch. */
open class EditorActivityResultContract(private val video: Boolean) : ActivityResultContract<SettingsList, EditorSDKResult>() {
    override fun createIntent(context: Context, input: SettingsList): Intent =
        Intent(context, EditorActivity::class.java).putExtra(EditorSettings.EXTRA, EditorSettings.of(input, video))

    override fun parseResult(resultCode: Int, intent: Intent?): EditorSDKResult = EditorSDKResult(resultCode, intent)
}

class PhotoEditorActivityResultContract : EditorActivityResultContract(false)

class VideoEditorActivityResultContract : EditorActivityResultContract(true)
