/*
 * Hosts a full-screen WebView that shows the bundled page, with the Native bridge, a URL filter,
 * and back presses handed to the page. For a photo, the bridge launches the camera or the picker,
 * and onActivityResult picks the URI. A background thread then runs buildThumbnail, and the JSON
 * outcome reaches window.onPhoto. pendingPhotoUri carries camera captures across that cycle.
 */
package ir.soldano;

import app.bridge.BackResultCallback;
import app.bridge.InsetsPassthroughListener;
import app.bridge.NativeBridge;
import app.bridge.PhotoDecodeTask;
import app.bridge.PhotoDispatchTask;
import app.bridge.UrlOverrideClient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
  public WebView webView;
  // Uri فایل موقّت عکس دوربین بین startActivityForResult و onActivityResult زنده‌ست.
  public Uri pendingPhotoUri;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.parseColor("#1B5E3B"));
    root.setOnApplyWindowInsetsListener(new InsetsPassthroughListener());
    webView = new WebView(this);
    root.addView(webView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    // Page scripts reach the bridge as window.Native, for example Native.photo("camera").
    webView.addJavascriptInterface(new NativeBridge(this), "Native");
    webView.setWebChromeClient(new WebChromeClient());
    webView.setWebViewClient(new UrlOverrideClient(this));

    webView.loadUrl("file:///android_asset/www/index.html");
  }

  @Override
  public final void onActivityResult(int reqCode, int resultCode, Intent data) {
    super.onActivityResult(reqCode, resultCode, data);
    Uri uri;
    // The camera writes to pendingPhotoUri through EXTRA_OUTPUT, and its result intent need not
    // carry a URI, so the stored URI is used.
    if (reqCode == 1) {
      uri = pendingPhotoUri;
    } else {
      uri = data == null ? null : data.getData();
    }
    if (resultCode == RESULT_OK && uri != null) {
      // reqCode doubles as the decode mode, so only camera captures (1) are deleted after
      // decoding.
      new Thread(new PhotoDecodeTask(this, uri, reqCode)).start();
    } else {
      // A cancelled camera capture leaves an empty MediaStore entry, which is removed before the
      // page gets {"cancel":true}.
      if (reqCode == 1 && pendingPhotoUri != null) {
        try {
          getContentResolver().delete(pendingPhotoUri, null, null);
        } catch (Exception e) {
        }
      }
      runOnUiThread(new PhotoDispatchTask(this, "{\"cancel\":true}", 0));
    }
  }

  @Override
  public final void onBackPressed() {
    // With no gbBack on the page the expression yields false, so the activity finishes.
    webView.evaluateJavascript("window.gbBack?window.gbBack():false", new BackResultCallback(this));
  }

  // Decodes the image subsampled to at most 1440px, applies the EXIF rotation, scales it to
  // at most 720px and returns it as a JSON object with a base64 JPEG data URL.
  public final String buildThumbnail(Uri uri) throws IOException, JSONException {
    BitmapFactory.Options probe = new BitmapFactory.Options();
    probe.inJustDecodeBounds = true;
    try (InputStream in = getContentResolver().openInputStream(uri)) {
      BitmapFactory.decodeStream(in, null, probe);
    }
    int sample = 1;
    while (Math.max(probe.outWidth, probe.outHeight) / sample > 1440) sample <<= 1;
    probe.inJustDecodeBounds = false;
    probe.inSampleSize = sample;
    Bitmap small;
    try (InputStream in = getContentResolver().openInputStream(uri)) {
      small = BitmapFactory.decodeStream(in, null, probe);
    }
    int rot = 0;
    try {
      // A third stream is opened because each decode used up its own stream; unreadable EXIF
      // leaves rot at 0.
      try (InputStream in = getContentResolver().openInputStream(uri)) {
        int o = new ExifInterface(in).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        if (o == ExifInterface.ORIENTATION_ROTATE_90) rot = 90;
        else if (o == ExifInterface.ORIENTATION_ROTATE_180) rot = 180;
        else if (o == ExifInterface.ORIENTATION_ROTATE_270) rot = 270;
      }
    } catch (Exception ignored) {
    }

    // Continuing the example, 1000x750 gives scale 0.72, which yields 720x540 before rotation;
    // smaller images keep scale 1.
    float scale = Math.min(1f, 720f / Math.max(small.getWidth(), small.getHeight()));
    Matrix m = new Matrix();
    m.postScale(scale, scale);
    m.postRotate(rot);
    Bitmap out = Bitmap.createBitmap(small, 0, 0, small.getWidth(), small.getHeight(), m, true);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    out.compress(Bitmap.CompressFormat.JPEG, 75, bos);
    return new JSONObject()
        .put("ok", true)
        .put("thumb", "data:image/jpeg;base64,"
            + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP))
        .toString();
  }
}
