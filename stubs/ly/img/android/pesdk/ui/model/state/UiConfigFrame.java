// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.ui.model.state;

import java.util.ArrayList;
import java.util.List;

public class UiConfigFrame {
  private final ArrayList<String> frameList = new ArrayList<>();

  public void setFrameList(List<String> frames) {
    frameList.clear();
    frameList.addAll(frames);
  }
}
