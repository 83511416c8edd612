// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.backend.model.config;

/** A crop aspect width:height; the free crop has none. */
public class CropAspectAsset extends AbstractAsset {
  public static final CropAspectAsset FREE_CROP = new CropAspectAsset("imgly_crop_free", 0, 0, false);

  private final int width;
  private final int height;

  public CropAspectAsset(String id, int width, int height, boolean isMaskedCrop) {
    super(id);
    this.width = width;
    this.height = height;
  }

  /** width / height, or 0 for the free crop. */
  public float getAspect() {
    return height == 0 ? 0f : (float) width / height;
  }
}
