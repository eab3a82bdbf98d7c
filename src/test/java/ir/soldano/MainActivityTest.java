/*
 * Robolectric tests that drive MainActivity through the NativeBridge the WebView exposes as
 * "Native", the same object the page's scripts call. Each test gets a fresh activity from start().
 * The tests play the camera or picker by answering started intents with receiveResult, and they
 * supply image bytes through the shadow content resolver. Results come back only as JavaScript
 * evaluated on the WebView, so awaitPhoto idles the main looper and polls until a window.onPhoto
 * call shows up. Helpers build JPEGs of known size and check a thumbnail's data URL by decoding
 * only its header.
 */
package ir.soldano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.bridge.NativeBridge;
import app.bridge.UrlOverrideClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
  private MainActivity activity;
  private ShadowActivity shadowActivity;
  /**
   * Gives access to the loaded URL, the last evaluated script and its callback, and the registered
   * JavaScript interfaces.
   */
  private ShadowWebView web;
  /**
   * Records inserts and deletes, and serves the streams that register() supplies for content URIs.
   */
  private ShadowContentResolver resolver;
  private NativeBridge bridge;

  @Before
  public void start() {
    // setup() drives the activity through creation and resume, so the WebView exists and its page
    // is loaded before any test runs.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowActivity = shadowOf(activity);
    web = shadowOf(activity.webView);
    resolver = shadowOf(activity.getContentResolver());
    bridge = (NativeBridge) web.getJavascriptInterface("Native");
  }

  @Test
  public void launchShowsTheBundledPageWithItsBridge() throws Exception {
    FrameLayout root = (FrameLayout) activity.webView.getParent();
    assertEquals(0xFF1B5E3B, ((ColorDrawable) root.getBackground()).getColor());
    WindowInsets insets = new WindowInsets.Builder().build();
    // An identity check: the root's listener must hand back this very object, neither replacing
    // nor consuming it.
    assertTrue(insets == root.dispatchApplyWindowInsets(insets));
    assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, activity.webView.getLayoutParams().width);
    assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, activity.webView.getLayoutParams().height);
    WebSettings settings = activity.webView.getSettings();
    assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
    assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
    assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
    // The bridge must point back at this activity, because it acts on the activity when the page
    // calls it.
    assertEquals(activity, bridge.activity);
    assertTrue(web.getWebViewClient() instanceof UrlOverrideClient);
    assertTrue(web.getWebChromeClient() != null);
    assertEquals("file:///android_asset/www/index.html", web.getLastLoadedUrl());
    // The manifest and assets are the app's own, as aapt packaged them.
    Intent launch = activity.getPackageManager().getLaunchIntentForPackage("ir.soldano");
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    String page = new String(activity.getAssets().open("www/index.html").readAllBytes(), "UTF-8");
    // The later tests rely on the page calling the bridge and defining the back hook, so both
    // strings must be present.
    assertTrue(page.contains("Native.photo('camera')") && page.contains("window.gbBack"));
  }

  @Test
  public void closeFromThePageFinishes() {
    bridge.close();
    // The idle lets any work that close() posted to the main thread run before isFinishing is
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void takePhotoSendsTheThumbnailAndDeletesTheEntry() throws Exception {
    bridge.photo("camera");
    // The camera path inserts a MediaStore row first; that row's URI becomes both pendingPhotoUri
    // and EXTRA_OUTPUT.
    ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
    assertEquals("Pictures/Soldano", values.get(MediaStore.Images.Media.RELATIVE_PATH));
    assertTrue(
        values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("soldano_\\d+\\.jpg"));
    Uri entry = activity.pendingPhotoUri;
    ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
    assertEquals(entry, started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    // Request code 1 marks a camera result and 2 a gallery result; onActivityResult tells the two
    // paths apart by this code.
    assertEquals(1, started.requestCode);

    // Stands in for the camera writing its picture. 200x100 is under the 720 limit, so the
    // thumbnail keeps that size, and the temporary row is deleted afterwards.
    register(entry, jpeg(200, 100));
    shadowActivity.receiveResult(started.intent, Activity.RESULT_OK, null);
    assertThumb(awaitPhoto(), 200, 100);
    awaitDeleted(entry);
  }

  @Test
  public void pickPhotoSendsTheThumbnailAndKeepsTheImage() throws Exception {
    bridge.photo("gallery");
    ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
    assertEquals("image/*", started.intent.getType());
    assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE));
    assertEquals(2, started.requestCode);
    // The picker path must create no MediaStore row, so there is nothing to delete later.
    assertTrue(resolver.getInsertStatements().isEmpty());

    Uri picked = Uri.parse("content://media/picked/7");
    register(picked, jpeg(120, 90));
    shadowActivity.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertThumb(awaitPhoto(), 120, 90);
    // A picked image belongs to the user, so its URI must never be deleted.
    assertTrue(resolver.getDeletedUris().isEmpty());
  }

  @Test
  public void thumbnailRules() throws Exception {
    Uri uri = Uri.parse("content://media/rules/1");
    // Scaled down to 720 on the longer side.
    register(uri, jpeg(3000, 2000));
    // The longer side 3000 scales to 720, a factor of 0.24, so 2000 becomes 480.
    assertThumb(new JSONObject(activity.buildThumbnail(uri)), 720, 480);
    // Never enlarged.
    register(uri, jpeg(300, 200));
    assertThumb(new JSONObject(activity.buildThumbnail(uri)), 300, 200);
    // Orientation 6 turns by 90 degrees, so width and height swap.
    File file = new File(activity.getCacheDir(), "rotated.jpg");
    // ExifInterface edits a file on disk, so the JPEG is written to the cache directory, tagged,
    // then read back as bytes.
    Files.write(file.toPath(), jpeg(400, 200));
    ExifInterface exif = new ExifInterface(file.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
    exif.saveAttributes();
    register(uri, Files.readAllBytes(file.toPath()));
    // 400x200 turned by 90 degrees gives 200x400; the longer side, 400, is under 720, so no
    // scaling follows.
    assertThumb(new JSONObject(activity.buildThumbnail(uri)), 200, 400);
  }

  @Test
  public void cancelAndErrorsReachThePage() throws Exception {
    bridge.photo("camera");
    Uri entry = activity.pendingPhotoUri;
    shadowActivity.receiveResult(
        shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertTrue(awaitPhoto().getBoolean("cancel"));
    // A cancelled capture must still remove the row inserted before the camera started.
    assertEquals(entry, resolver.getDeletedUris().get(0));

    bridge.photo("gallery");
    Intent picker = shadowActivity.getNextStartedActivityForResult().intent;
    // RESULT_OK with no data carries no URI, so it is reported as a cancel rather than an error.
    shadowActivity.receiveResult(picker, Activity.RESULT_OK, null);
    assertTrue(awaitPhoto().getBoolean("cancel"));

    Uri broken = Uri.parse("content://media/broken/1");
    register(broken, "not an image".getBytes());
    bridge.photo("gallery");
    shadowActivity.receiveResult(
        shadowActivity.getNextStartedActivityForResult().intent,
        Activity.RESULT_OK,
        new Intent().setData(broken));
    // Bytes that do not decode as an image give err "img", not a crash.
    assertEquals("img", awaitPhoto().getString("err"));

    // From here on, startActivity throws ActivityNotFoundException when nothing resolves the
    // intent; the camera path then reports err "app".
    shadowOf(activity.getApplication()).checkActivities(true);
    bridge.photo("camera");
    assertEquals("app", awaitPhoto().getString("err"));
  }

  @Test
  public void backKeyAsksThePageFirst() {
    activity.onBackPressed();
    assertEquals("window.gbBack?window.gbBack():false", web.getLastEvaluatedJavascript());
    // "true" means the page handled back itself, so the activity stays open; "false" lets it
    // finish.
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(activity.isFinishing());
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void linksDialBlockOrLoad() {
    WebViewClient client = web.getWebViewClient();
    // A tel: link opens the dialer and returns true, so the WebView does not load it.
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:+982100000000")));
    Intent dial = shadowActivity.getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:+982100000000", dial.getDataString());
    // A file: URL outside the bundled assets is swallowed: true, and nothing is loaded.
    assertTrue(
        client.shouldOverrideUrlLoading(activity.webView, request("file:///sdcard/page.html")));
    assertFalse(client.shouldOverrideUrlLoading(
        activity.webView, request("file:///android_asset/www/index.html")));
    shadowOf(activity.getApplication()).checkActivities(true);
    // With no dialer available the link is still consumed, and no exception reaches the WebView.
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:123")));
    assertNull(shadowActivity.getNextStartedActivity());
  }

  private static WebResourceRequest request(String url) {
    // Only getUrl is read by the client.
    return (WebResourceRequest) Proxy.newProxyInstance(
        WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> Uri.parse(url));
  }

  private static byte[] jpeg(int width, int height) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The bitmap is blank; the tests only read its dimensions and MIME type back.
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        .compress(Bitmap.CompressFormat.JPEG, 90, out);
    return out.toByteArray();
  }

  private void register(Uri uri, byte[] bytes) {
    // The supplier opens a new stream on each read, so a URI can be read more than once;
    // thumbnailRules registers the same URI again with new bytes for each case.
    resolver.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
  }

  /** Runs the UI thread until window.onPhoto is called, and returns the JSON it got. */
  private JSONObject awaitPhoto() throws Exception {
    String prefix = "window.onPhoto(";
    // Up to 1000 passes of 10 ms each, so a missing call fails after about ten seconds.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = web.getLastEvaluatedJavascript();
      if (js != null && js.startsWith(prefix)) {
        // Cleared, so that the next wait sees only the next result.
        activity.webView.evaluateJavascript("", null);
        // The argument is a JSON string literal; for window.onPhoto("{\"cancel\":true}") this cuts
        // out "{\"cancel\":true}" by dropping the prefix and the final parenthesis.
        String quoted = js.substring(prefix.length(), js.length() - 1);
        // Wrapping the literal in brackets lets JSONArray unescape it; getString(0) yields the
        // inner {"cancel":true}, which is then parsed as an object.
        return new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
      }
      Thread.sleep(10);
    }
    fail("window.onPhoto was not called");
    // Never reached, since fail throws; it is there only because the method must return a value.
    return null;
  }

  private void awaitDeleted(Uri uri) throws InterruptedException {
    for (int i = 0; i < 1000 && !resolver.getDeletedUris().contains(uri); i++) Thread.sleep(10);
    // The entry must be the first URI deleted, not merely one of several.
    assertEquals(uri, resolver.getDeletedUris().get(0));
  }

  private static void assertThumb(JSONObject result, int width, int height) throws Exception {
    assertTrue(result.getBoolean("ok"));
    String thumb = result.getString("thumb");
    String head = "data:image/jpeg;base64,";
    // A line break inside the Base64 text would corrupt the data URL, so the encoded text must be
    // one line.
    assertTrue(thumb.startsWith(head) && !thumb.contains("\n"));
    byte[] bytes = Base64.decode(thumb.substring(head.length()), Base64.DEFAULT);
    BitmapFactory.Options size = new BitmapFactory.Options();
    // Only the header is read: decodeByteArray returns no bitmap but fills in the type, width and
    // height.
    size.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
    assertEquals("image/jpeg", size.outMimeType);
    assertEquals(width, size.outWidth);
    assertEquals(height, size.outHeight);
  }
}
