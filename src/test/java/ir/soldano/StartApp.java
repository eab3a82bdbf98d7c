/*
 * Launches MainActivity with the package's launcher intent under Robolectric. It prints the
 * started component, the URL the WebView loaded, the class behind window.Native, and each button
 * in the bundled page with the script it runs. Nothing is asserted, so the run passes whenever
 * startup does not throw.
 */
package ir.soldano;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as a launcher would, under Robolectric, its host here, and prints what the
 * screen holds: `mvn -q test -Dtest=StartApp`. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication()
        .getPackageManager()
        .getLaunchIntentForPackage("ir.soldano");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    ShadowWebView web = shadowOf(activity.webView);
    String page = new String(activity.getAssets().open("www/index.html").readAllBytes(), "UTF-8");
    System.out.println("Launcher started " + launch.getComponent().flattenToShortString());
    System.out.println("WebView shows " + web.getLastLoadedUrl()
        + ", bridge window.Native: " + web.getJavascriptInterface("Native").getClass().getName());
    // Matches only buttons written exactly as onclick followed by a plain-text label: group 1 is
    // the script and group 2 the label. Buttons with other attributes or nested tags are not
    // listed.
    Matcher button = Pattern.compile("<button onclick=\"([^\"]+)\">([^<]+)</button>").matcher(page);
    while (button.find()) {
      System.out.println("Button '" + button.group(2) + "' calls " + button.group(1));
    }
  }
}
