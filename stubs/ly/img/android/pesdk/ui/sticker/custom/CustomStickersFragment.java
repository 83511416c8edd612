// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.ui.sticker.custom;

import androidx.fragment.app.Fragment;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/** A fragment the editor hosts to let the app offer its own stickers. */
public class CustomStickersFragment extends Fragment {
  public interface OnStickerSelectedListener {
    void onStickerSelected(ImageSource sticker);
  }

  private OnStickerSelectedListener stickerSelectedListener;

  public OnStickerSelectedListener getStickerSelectedListener() {
    return stickerSelectedListener;
  }

  public void setStickerSelectedListener(OnStickerSelectedListener listener) {
    this.stickerSelectedListener = listener;
  }
}
