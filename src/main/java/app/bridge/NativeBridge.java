/*
 * Exposes close and photo to page JavaScript; these calls arrive off the UI thread, so each posts
 * its real work to the UI thread as a task.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import ir.soldano.MainActivity;

public final class NativeBridge {
  public final MainActivity activity;

  public NativeBridge(MainActivity activity) {
    this.activity = activity;
  }

  @JavascriptInterface
  public void close() {
    activity.runOnUiThread(new FinishTask(this));
  }

  @JavascriptInterface
  public void photo(String action) {
    activity.runOnUiThread(new PhotoDispatchTask(this, action, 1));
  }
}
