/*
 * Sets up the app process: it turns on Branch logging, then, once the device user is unlocked,
 * starts Branch and Sentry error reporting with a DSN read from string resources.
 * attachBaseContext installs MultiDex before onCreate runs. onCreate passes the result of
 * getSentryDsnFromConfig into initSentry, which skips Sentry setup when that result is null.
 */
package com.brabedex.app.dev;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import io.branch.referral.Branch;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroid;

public class CustomApplicationClass extends MultiDexApplication {

  @Override
  public void onCreate() {
    super.onCreate();
    Branch.enableLogging();

    // On API 24 and up, a direct-boot start before the user unlocks returns early, so Branch and
    // Sentry stay uninitialized in that process; a null UserManager counts as locked. Older
    // versions always continue.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      UserManager userManager = getApplicationContext().getSystemService(UserManager.class);
      if (userManager == null || !userManager.isUserUnlocked()) {
        return;
      }
    }
    Branch.getAutoInstance(this);
    initSentry(getSentryDsnFromConfig(this));
  }

  private String getSentryDsnFromConfig(Context context) {
    String dsn = null;
    try {
      // A missing sentry_dsn resource leaves dsn null, which initSentry treats as no reporting.
      dsn = context.getResources().getString(R.string.sentry_dsn);
    } catch (Resources.NotFoundException e) {
      e.printStackTrace();
    }
    return dsn;
  }

  private void initSentry(String dsn) {
    if (dsn == null) {
      Log.w("Sentry", "DSN not found in configuration file.");
      return;
    }
    SentryAndroid.init(
      this,
      options -> {
        options.setDsn(dsn);
        // The switch value is a fixed literal, so only the production branch runs: debug off,
        // environment "production".
        switch ("production") {
          case "production":
            options.setDebug(false);
            options.setEnvironment("production");
            break;
          case "staging":
            options.setDebug(false);
            options.setEnvironment("staging");
            break;
          case "dev":
            options.setDebug(true);
            options.setEnvironment("development");
            break;
        }
        // Returning null for DEBUG-level events keeps them from being sent; events at every other
        // level pass through unchanged.
        options.setBeforeSend(
          (event, hint) -> {
            if (SentryLevel.DEBUG.equals(event.getLevel()))
              return null;
            else
              return event;
          });
      }
    );
  }

  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Installed here so classes in secondary dex files can be loaded before onCreate runs.
    MultiDex.install(this);
  }

}
