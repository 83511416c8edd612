// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.ui.activity

import java.io.Serializable
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.model.state.UiConfigSticker

/** What the editor activity needs of a settings list, copied into its Intent at launch. */
data class EditorSettings(
    val video: Boolean,
    val source: String?,
    val portraitAspect: Float,
    val landscapeAspect: Float,
    val outputFolder: String,
    val namePattern: String,
    val minimumVideoLengthMs: Long,
    val maximumVideoLengthMs: Long,
    val stickerCategories: List<Pair<String, List<String>>>,
) : Serializable {
    companion object {
        const val EXTRA = "editorSettings"

        fun of(list: SettingsList, video: Boolean): EditorSettings {
            val transform = list.getSettingsModel(TransformSettings::class.java)
            val aspects = list.config.getAssetMap(CropAspectAsset::class.java)
            val trim = list.getSettingsModel(TrimSettings::class.java)
            val save = list.getSettingsModel(VideoEditorSaveSettings::class.java)
            val photoFolder = list.getSettingsModel(PhotoEditorSaveSettings::class.java).outputFolder
            return EditorSettings(
                video,
                list.getSettingsModel(LoadSettings::class.java).source?.toString(),
                transform.forcePortraitCrop?.let { aspects.get(it)?.aspect } ?: 0f,
                transform.forceLandscapeCrop?.let { aspects.get(it)?.aspect } ?: 0f,
                (if (video) save.outputFolder else photoFolder) ?: if (video) "Movies" else "Pictures",
                save.namePattern ?: if (video) "video_<yyMMddHHmmss>" else "image_<yyMMddHHmmss>",
                trim.minimumVideoLengthMs,
                trim.maximumVideoLengthMs,
                list.getSettingsModel(UiConfigSticker::class.java).stickerLists.map { category ->
                    category.id to category.items.map { it.id }
                },
            )
        }
    }
}
