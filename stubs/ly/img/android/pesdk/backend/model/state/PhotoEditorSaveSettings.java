// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.backend.model.state;

/** Where the exported photo goes: the public Pictures folder. */
public class PhotoEditorSaveSettings {
  private String outputFolder;

  public void setOutputToGallery() {
    outputFolder = "Pictures";
  }

  public String getOutputFolder() {
    return outputFolder;
  }
}
