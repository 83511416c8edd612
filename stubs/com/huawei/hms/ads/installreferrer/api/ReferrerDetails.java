// Stand-in for Huawei AppGallery's install-referrer client, which no registry serves: Branch links to it
// and the JVM verifier needs it. This device has no AppGallery, so the service is never available.
package com.huawei.hms.ads.installreferrer.api;

public class ReferrerDetails {
  public String getInstallReferrer() {
    // Always null; Huawei's returns the received referrer.
    return null;
  }

  public long getReferrerClickTimestampSeconds() {
    return 0;
  }

  public long getInstallBeginTimestampSeconds() {
    return 0;
  }
}
