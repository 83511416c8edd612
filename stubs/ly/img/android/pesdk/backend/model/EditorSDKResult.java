// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.backend.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** What the editor answers: exported (with the result's uri) or canceled. */
public class EditorSDKResult {
  /**
   * Two outcomes only; the SDK's Status also has DONE_WITHOUT_EXPORT and EXPORT_STARTED.
   */
  public enum Status { CANCELED, EXPORT_DONE }

  private final Status resultStatus;
  private final Uri resultUri;

  public EditorSDKResult(int resultCode, Intent data) {
    Uri uri = data == null ? null : data.getData();
    this.resultStatus = resultCode == Activity.RESULT_OK && uri != null ? Status.EXPORT_DONE : Status.CANCELED;
    this.resultUri = uri;
  }

  public Status getResultStatus() {
    return resultStatus;
  }

  public Uri getResultUri() {
    return resultUri;
  }
}
