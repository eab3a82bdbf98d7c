/*
 * Runs on the UI thread and casts target to whatever type the job needs. Mode 0 sends a result
 * string to the page. Every other mode starts the camera or the image picker for the bridge's
 * activity. The picked image comes back through MainActivity.onActivityResult, which ends by
 * queuing further mode 0 tasks.
 */
package app.bridge;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import ir.soldano.MainActivity;

import org.json.JSONObject;

/**
 * mode 0: sends a JSON result to the page via window.onPhoto (target is MainActivity).
 * mode 1: opens the camera or the image picker (target is NativeBridge).
 */
public final class PhotoDispatchTask implements Runnable {
  public final int mode;
  public final Object target;
  public final String payload;

  public PhotoDispatchTask(Object target, String payload, int mode) {
    this.mode = mode;
    this.target = target;
    this.payload = payload;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        final MainActivity activity = (MainActivity) target;
        // JSONObject.quote turns the payload into a JavaScript string literal, such as
        // window.onPhoto("{\"cancel\":true}"), so the page gets the JSON as a string it must
        // parse.
        activity.webView.evaluateJavascript(
            "window.onPhoto(" + JSONObject.quote(payload) + ")", null);
        break;
      }
      case 1:
      default: {
        final NativeBridge bridge = (NativeBridge) target;
        final MainActivity activity = bridge.activity;
        try {
          if ("camera".equals(payload)) {
            ContentValues values = new ContentValues();
            values.put(
                MediaStore.Images.Media.DISPLAY_NAME,
                "soldano_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(
                MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Soldano");
            // The new MediaStore entry is where the camera writes the picture. Storing its URI on
            // the activity lets onActivityResult, with request code 1, find it and later delete
            // it.
            activity.pendingPhotoUri =
                activity
                    .getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, activity.pendingPhotoUri);
            activity.startActivityForResult(camera, 1);
          } else {
            Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
            gallery.setType("image/*");
            gallery.addCategory(Intent.CATEGORY_OPENABLE);
            // Request code 2 marks a gallery pick, whose URI comes back in the result intent.
            activity.startActivityForResult(gallery, 2);
          }
        } catch (ActivityNotFoundException | SecurityException e) {
          // A missing handler app or a SecurityException from the insert or launch reaches the
          // page as an "app" error, with the activity as the mode 0 target.
          activity.runOnUiThread(
              new PhotoDispatchTask(activity, "{\"ok\":false,\"err\":\"app\"}", 0));
        }
        break;
      }
    }
  }
}
