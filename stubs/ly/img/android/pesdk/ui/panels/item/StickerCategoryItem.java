// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.ui.panels.item;

import java.util.Arrays;
import java.util.List;

import ly.img.android.pesdk.backend.decoder.ImageSource;

public class StickerCategoryItem {
  private final String id;
  private final List<ImageStickerItem> items;

  public StickerCategoryItem(String id, String name, ImageSource icon, ImageStickerItem... items) {
    this.id = id;
    this.items = Arrays.asList(items);
  }

  public String getId() {
    return id;
  }

  public List<ImageStickerItem> getItems() {
    return items;
  }
}
