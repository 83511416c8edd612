// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.ui.model.state;

import java.util.ArrayList;

import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem;

public class UiConfigSticker {
  private final ArrayList<StickerCategoryItem> stickerLists = new ArrayList<>();

  public ArrayList<StickerCategoryItem> getStickerLists() {
    return stickerLists;
  }
}
