/*
 * Builds the photo thumbnail on a background thread and posts the JSON result back to the page on
 * the UI thread, or an "img" error if anything throws. When mode is 1, the camera's request code,
 * the captured image's MediaStore entry is deleted afterwards, whether or not decoding worked.
 * Gallery picks arrive as mode 2 and are left alone.
 */
package app.bridge;

import android.net.Uri;

import ir.soldano.MainActivity;

public final class PhotoDecodeTask implements Runnable {
  public final MainActivity activity;
  public final Uri uri;

  /** 1 = از URI موقّت دوربین، پاک کن. */
  public final int mode;

  public PhotoDecodeTask(MainActivity activity, Uri uri, int mode) {
    this.activity = activity;
    this.uri = uri;
    this.mode = mode;
  }

  @Override
  public final void run() {
    try {
      String thumb = activity.buildThumbnail(uri);
      activity.runOnUiThread(new PhotoDispatchTask(activity, thumb, 0));
    } catch (Exception e) {
      activity.runOnUiThread(
          new PhotoDispatchTask(activity, "{\"ok\":false,\"err\":\"img\"}", 0));
    } finally {
      if (mode == 1) {
        try {
          activity.getContentResolver().delete(uri, null, null);
        } catch (Exception ignored) {
        }
      }
    }
  }
}
