/*
 * Finishes the activity after a back press unless the page's handler returned a value that
 * serializes to exactly "true".
 */
package app.bridge;

import android.webkit.ValueCallback;

import ir.soldano.MainActivity;

public final class BackResultCallback implements ValueCallback<String> {
  public final MainActivity activity;

  public BackResultCallback(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onReceiveValue(String consumed) {
    if (!"true".equals(consumed)) {
      activity.finish();
    }
  }
}
