/*
 * Passes one settings holder, given as a plain Object, to the static init method of each Init
 * class in a fixed sequence. The single cast at the top is the only type check, so every Init call
 * receives the same reference, and none of them runs if the cast fails.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

public class SDK_INIT {
    /**
     * Takes Object rather than SettingsHolderInterface, so callers need no compile-time reference
     * to that type; a null argument passes the cast and reaches every Init call unchanged.
     */
    public static void init(Object object) {
        // Throws ClassCastException before any Init call if the argument is not a
        // SettingsHolderInterface.
        SettingsHolderInterface settingsHolderInterface = (SettingsHolderInterface) object;
        // Calls run one after another in this written order, and an exception from any one of them
        // stops every call below it.
        InitUiFilter.init(settingsHolderInterface);
        InitUiTextDesign.init(settingsHolderInterface);
        InitUiFocus.init(settingsHolderInterface);
        InitUiTransform.init(settingsHolderInterface);
        InitAssetsFontBasic.init(settingsHolderInterface);
        InitBackendTextDesign.init(settingsHolderInterface);
        InitAssetsFontsTextDesign.init(settingsHolderInterface);
        InitAssetsFontShared.init(settingsHolderInterface);
        InitUiText.init(settingsHolderInterface);
        InitUiVideoLibrary.init(settingsHolderInterface);
        InitAssetsFrameBasic.init(settingsHolderInterface);
        InitUiFrame.init(settingsHolderInterface);
        InitUiSticker.init(settingsHolderInterface);
        InitAssetsOverlayBasic.init(settingsHolderInterface);
        InitUiOverlay.init(settingsHolderInterface);
        InitUiAll.init(settingsHolderInterface);
        InitUiAdjustments.init(settingsHolderInterface);
        InitUiVideoComposition.init(settingsHolderInterface);
        InitUiVideoTrim.init(settingsHolderInterface);
        InitUiBrush.init(settingsHolderInterface);
        InitUiCore.init(settingsHolderInterface);
        InitAssetsStickerShape.init(settingsHolderInterface);
        InitAssetsStickerAnimated.init(settingsHolderInterface);
        InitUiSpriteDuration.init(settingsHolderInterface);
        InitAssetsFilterBasic.init(settingsHolderInterface);
        InitBackendSmartSticker.init(settingsHolderInterface);
        InitAssetsStickerEmoticons.init(settingsHolderInterface);
        InitAssetsFontSmartSticker.init(settingsHolderInterface);
        InitBackendFrame.init(settingsHolderInterface);
        InitBackendOverlay.init(settingsHolderInterface);
    }
}
