// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.backend.model.state;

import android.net.Uri;

public class LoadSettings {
  private Uri source;

  public Uri getSource() {
    return source;
  }

  public void setSource(Uri source) {
    this.source = source;
  }
}
