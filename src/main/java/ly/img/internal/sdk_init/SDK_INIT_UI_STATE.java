/*
 * Forces the JVM to load and statically initialise each Init class, without passing any settings,
 * by naming it through Class.forName with the initialise flag set. It lists the same classes in
 * the same order as the settings-based entry point, but only their static initialisers run here;
 * no init method is called.
 */
package ly.img.internal.sdk_init;

public class SDK_INIT_UI_STATE {
    public static void init() {
        // A class literal alone does not trigger static initialisation, which is why each class is
        // routed through forceInit.
        forceInit(InitUiFilter.class);
        forceInit(InitUiTextDesign.class);
        forceInit(InitUiFocus.class);
        forceInit(InitUiTransform.class);
        forceInit(InitAssetsFontBasic.class);
        forceInit(InitBackendTextDesign.class);
        forceInit(InitAssetsFontsTextDesign.class);
        forceInit(InitAssetsFontShared.class);
        forceInit(InitUiText.class);
        forceInit(InitUiVideoLibrary.class);
        forceInit(InitAssetsFrameBasic.class);
        forceInit(InitUiFrame.class);
        forceInit(InitUiSticker.class);
        forceInit(InitAssetsOverlayBasic.class);
        forceInit(InitUiOverlay.class);
        forceInit(InitUiAll.class);
        forceInit(InitUiAdjustments.class);
        forceInit(InitUiVideoComposition.class);
        forceInit(InitUiVideoTrim.class);
        forceInit(InitUiBrush.class);
        forceInit(InitUiCore.class);
        forceInit(InitAssetsStickerShape.class);
        forceInit(InitAssetsStickerAnimated.class);
        forceInit(InitUiSpriteDuration.class);
        forceInit(InitAssetsFilterBasic.class);
        forceInit(InitBackendSmartSticker.class);
        forceInit(InitAssetsStickerEmoticons.class);
        forceInit(InitAssetsFontSmartSticker.class);
        forceInit(InitBackendFrame.class);
        forceInit(InitBackendOverlay.class);
    }

    @SuppressWarnings("SameParameterValue")
    private static <T> void forceInit(Class<T> clazz) {
        try {
            // Passing true runs the static initialiser if it has not yet run, so repeat calls for
            // an already initialised class do nothing more. A ClassNotFoundException is swallowed,
            // but errors thrown by a static initialiser are not caught and propagate to the
            // caller.
            Class.forName(clazz.getName(), true, clazz.getClassLoader());
        } catch (ClassNotFoundException e) {
            // Class not found!
        }
    }
}
