/*
 * Exercises the init glue through its public entry points: each settings list hands itself to
 * IMGLYEventAccessors.init when it is built, a null holder is accepted, a String makes init throw
 * ClassCastException, and after initUiStatePanels the typed lookup yields the generated accessor
 * for VideoCompositionToolPanel.
 */
package ly.img.android.sdk

import ly.img.android.pesdk.PhotoEditorSettingsList
import ly.img.android.pesdk.VideoEditorSettingsList
import ly.img.android.pesdk.ui.panels.`$VideoCompositionToolPanel_EventAccessor`
import ly.img.android.pesdk.ui.panels.VideoCompositionToolPanel
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The SDK init glue hands settings holders to the initialisers and collects the event accessors. */
class IMGLYEventAccessorsTest {
    @Test
    fun settingsListsPassThroughInitAndTheAccessorMapHoldsThePanel() {
        PhotoEditorSettingsList(false).release()
        VideoEditorSettingsList(false).release()
        IMGLYEventAccessors.init(null)
        IMGLYEventAccessors.initUiStatePanels()

        // assertSame demands one shared instance behind both names, not two equal copies.
        assertSame(IMGLYEventAccessors.eventWrapper, IMGLYEventAccessors.typedEventWrapper)
        assertTrue(IMGLYEventAccessors.typedEventWrapper[VideoCompositionToolPanel::class.java] is `$VideoCompositionToolPanel_EventAccessor`)
    }

    @Test(expected = ClassCastException::class)
    fun initRejectsWhatIsNoSettingsHolder() {
        IMGLYEventAccessors.init("not a settings holder")
    }
}
