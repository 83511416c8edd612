// Stand-in for Huawei AppGallery's install-referrer client, which no registry serves: Branch links to it
// and the JVM verifier needs it. This device has no AppGallery, so the service is never available.
package com.huawei.hms.ads.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {
  /** The response code for a service that is not on this device. */
  public static final int SERVICE_UNAVAILABLE = 1;

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public static class Builder {
    public InstallReferrerClient build() {
      return new InstallReferrerClient();
    }
  }

  public void startConnection(InstallReferrerStateListener listener) {
    // Answers unavailable at once, unlike Huawei's client, which first tries to bind its service.
    listener.onInstallReferrerSetupFinished(SERVICE_UNAVAILABLE);
  }

  public void endConnection() {
  }

  public ReferrerDetails getInstallReferrer() {
    return new ReferrerDetails();
  }
}
