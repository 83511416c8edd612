// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.ui.panels.item;

import ly.img.android.pesdk.backend.decoder.ImageSource;

public class ImageStickerItem {
  private final String id;

  public ImageStickerItem(String id, String name, ImageSource icon) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
