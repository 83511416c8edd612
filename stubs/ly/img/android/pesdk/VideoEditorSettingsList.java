// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk;

import ly.img.android.pesdk.backend.model.state.manager.SettingsList;

public class VideoEditorSettingsList extends SettingsList {
  public VideoEditorSettingsList(boolean withDefaults) {
    super();
  }
}
