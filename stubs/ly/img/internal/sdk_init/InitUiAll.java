// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

public class InitUiAll {
  public static void init(SettingsHolderInterface settingsHolder) {
  }
}
