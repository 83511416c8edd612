// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.ui.model.state;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ly.img.android.pesdk.ui.panels.item.CropAspectItem;

public class UiConfigAspect {
  public enum ForceCrop { SHOW_TOOL_NEVER, SHOW_TOOL_WHEN_CROP_UNMATCHED, SHOW_TOOL_ALWAYS }

  private final ArrayList<CropAspectItem> aspectList = new ArrayList<>();
  private ForceCrop forceCropMode = ForceCrop.SHOW_TOOL_WHEN_CROP_UNMATCHED;

  public void setAspectList(CropAspectItem... items) {
    aspectList.clear();
    aspectList.addAll(Arrays.asList(items));
  }

  public ForceCrop getForceCropMode() {
    return forceCropMode;
  }

  public void setForceCropMode(ForceCrop forceCropMode) {
    this.forceCropMode = forceCropMode;
  }
}
