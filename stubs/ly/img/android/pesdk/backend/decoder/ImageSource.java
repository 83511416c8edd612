// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.backend.decoder;

/** An image named by an app resource. */
public class ImageSource {
  private final int resourceId;

  private ImageSource(int resourceId) {
    this.resourceId = resourceId;
  }

  public static ImageSource create(int resourceId) {
    return new ImageSource(resourceId);
  }

  public int getResourceId() {
    return resourceId;
  }
}
