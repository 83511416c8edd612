// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.backend.model.state;

/** The crop aspects forced on the user, by asset id, for portrait and landscape sources. */
public class TransformSettings {
  private String forcePortraitCrop;
  private String forceLandscapeCrop;

  public void setForceCrop(String portraitCropId, String landscapeCropId) {
    this.forcePortraitCrop = portraitCropId;
    this.forceLandscapeCrop = landscapeCropId;
  }

  public String getForcePortraitCrop() {
    return forcePortraitCrop;
  }

  public String getForceLandscapeCrop() {
    return forceLandscapeCrop;
  }
}
