// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;

/** The video composition tool's panel: the members its event accessor calls. */
public class VideoCompositionToolPanel {
  public void createHistoryEntry() {
  }

  public void onMenuChanged(HistoryState historyState) {
  }

  public void updateTimeViews() {
  }

  public void onUpdateVisibility$pesdk_mobile_ui_video_composition_release(UiStateMenu menuState) {
  }
}
