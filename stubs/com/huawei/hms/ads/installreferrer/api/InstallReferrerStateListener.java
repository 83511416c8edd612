// Stand-in for Huawei AppGallery's install-referrer client, which no registry serves: Branch links to it
// and the JVM verifier needs it. This device has no AppGallery, so the service is never available.
package com.huawei.hms.ads.installreferrer.api;

public interface InstallReferrerStateListener {
  void onInstallReferrerSetupFinished(int responseCode);

  void onInstallReferrerServiceDisconnected();
}
