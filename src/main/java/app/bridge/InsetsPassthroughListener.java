/*
 * Returns the exact WindowInsets object it receives, so the view's own inset handling is skipped
 * and the same instance reaches the caller.
 */
package app.bridge;

import android.view.View;
import android.view.WindowInsets;

/**
 * Set on the root FrameLayout: hands the insets back unconsumed, so the WebView under it still
 * gets them.
 */
public final class InsetsPassthroughListener implements View.OnApplyWindowInsetsListener {
  @Override
  public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
    return insets;
  }
}
