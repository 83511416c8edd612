// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.backend.model.config;

public class ImageStickerAsset extends AbstractAsset {
  private final int drawable;

  public ImageStickerAsset(String id, int drawable) {
    super(id);
    this.drawable = drawable;
  }
}
