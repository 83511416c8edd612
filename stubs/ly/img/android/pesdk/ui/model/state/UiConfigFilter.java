// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.ui.model.state;

import java.util.ArrayList;
import java.util.List;

public class UiConfigFilter {
  private final ArrayList<String> filterList = new ArrayList<>();

  public void setFilterList(List<String> filters) {
    filterList.clear();
    filterList.addAll(filters);
  }
}
