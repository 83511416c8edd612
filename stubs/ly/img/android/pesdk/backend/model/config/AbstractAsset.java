// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.backend.model.config;

public abstract class AbstractAsset {
  private final String id;

  protected AbstractAsset(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
