// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.assets.filter.basic;

import java.util.Arrays;
import java.util.List;

public class FilterPackBasic {
  public static List<String> getFilterPack() {
    return Arrays.asList("imgly_filter_none", "imgly_filter_bw", "imgly_filter_sepia");
  }
}
