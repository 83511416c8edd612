// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.backend.model.state;

/** Where the exported video goes: a public folder, named by a pattern such as "video_<yyMMddHHmmss>". */
public class VideoEditorSaveSettings {
  private String outputFolder;
  private String namePattern;

  public void setOutputToGallery(String folder, String namePattern) {
    this.outputFolder = folder;
    this.namePattern = namePattern;
  }

  public String getOutputFolder() {
    return outputFolder;
  }

  public String getNamePattern() {
    return namePattern;
  }
}
