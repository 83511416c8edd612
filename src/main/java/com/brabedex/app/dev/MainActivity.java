/*
 * Hosts the Capacitor bridge: it registers native plugins, swaps out the web view's default video
 * poster, and keeps getIntent current for intents delivered to a running instance. Plugins are
 * registered before super.onCreate so they are known when the bridge is set up there. The chrome
 * client is replaced in onStart, after the bridge and its web view exist.
 */
package com.brabedex.app.dev;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import co.boundstate.BranchDeepLinks;

import com.codetrixstudio.capacitor.GoogleAuth.GoogleAuth;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.community.facebooklogin.FacebookLogin;

import io.republik.cordova.plugins.photoeditor.PhotoEditorPlugin;
import io.republik.cordova.plugins.ugccomposer.UgcComposerPlugin;
import io.republik.cordova.plugins.videoeditor.VideoEditorPlugin;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register custom plugins
    this.registerPlugin(BranchDeepLinks.class);
    this.registerPlugin(GoogleAuth.class);
    this.registerPlugin(VideoEditorPlugin.class);
    this.registerPlugin(FacebookLogin.class);
    this.registerPlugin(PhotoEditorPlugin.class);
    this.registerPlugin(UgcComposerPlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Subclassing BridgeWebChromeClient keeps the bridge's chrome-client behavior and changes only
    // the default poster.
    getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
      @Override
      public Bitmap getDefaultVideoPoster() {
        // A 1x1 bitmap filled with alpha 0 makes the poster shown before a video plays invisible.
        Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bmp);
        canvas.drawARGB(0, 0, 0, 0);
        return bmp;
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Replace the stored Intent with the one that reached the running activity
    this.setIntent(intent);
    // The intent is stored first so that getIntent returns this intent during and after
    // super.onNewIntent.
    super.onNewIntent(intent);
  }
}
