package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ir.soldano.MainActivity;

public final class UrlOverrideClient extends WebViewClient {
  public final MainActivity activity;

  public UrlOverrideClient(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    Uri url = request.getUrl();
    // tel links open the dialer instead of loading; without a dialer the click is silently
    // dropped.
    if ("tel".equals(url.getScheme())) {
      try {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, url));
      } catch (Exception e) {
      }
      return true;
    }
    // Every URL outside the bundled assets is blocked, not handed to another app.
    if (!url.toString().startsWith("file:///android_asset/")) return true;
    return false;
  }
}
