// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.pesdk.backend.model.config.AssetConfig
import ly.img.android.sdk.IMGLYEventAccessors

/** Holds one editor's settings models, each created on first use; a new list is handed to the SDK init. */
open class SettingsList : SettingsHolderInterface {
    val config = AssetConfig()
    private val models = HashMap<Class<*>, Any>()

    init {
        IMGLYEventAccessors.init(this)
    }

    fun <T> getSettingsModel(type: Class<T>): T =
        type.cast(models.getOrPut(type) { type.getDeclaredConstructor().newInstance() as Any })

    inline fun <reified T> configure(block: (T) -> Unit): SettingsList {
        block(getSettingsModel(T::class.java))
        return this
    }

    fun release() {
        models.clear()
    }
}
