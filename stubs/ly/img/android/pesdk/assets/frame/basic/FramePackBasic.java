// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.assets.frame.basic;

import java.util.Arrays;
import java.util.List;

public class FramePackBasic {
  public static List<String> getFramePack() {
    return Arrays.asList("imgly_frame_none", "imgly_frame_dia", "imgly_frame_art_decor");
  }
}
