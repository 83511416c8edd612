// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.backend.model.state;

import java.util.concurrent.TimeUnit;

/** The bounds of the video's length, in milliseconds, and when trimming is forced. */
public class TrimSettings {
  public enum ForceTrim { SILENT, IF_NEEDED, ALWAYS }

  private long minimumVideoLengthMs;
  private long maximumVideoLengthMs = -1;
  private ForceTrim forceTrimMode = ForceTrim.SILENT;

  public void setMinimumVideoLength(long length, TimeUnit unit) {
    minimumVideoLengthMs = unit.toMillis(length);
  }

  public void setMaximumVideoLength(long length, TimeUnit unit) {
    maximumVideoLengthMs = unit.toMillis(length);
  }

  public long getMinimumVideoLengthMs() {
    return minimumVideoLengthMs;
  }

  public long getMaximumVideoLengthMs() {
    return maximumVideoLengthMs;
  }

  public ForceTrim getForceTrimMode() {
    return forceTrimMode;
  }

  public void setForceTrimMode(ForceTrim forceTrimMode) {
    this.forceTrimMode = forceTrimMode;
  }
}
