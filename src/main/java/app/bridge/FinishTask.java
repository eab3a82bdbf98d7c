/*
 * Closes the host activity; the bridge posts it to the UI thread.
 */
package app.bridge;

public final class FinishTask implements Runnable {
  public final NativeBridge bridge;

  public FinishTask(NativeBridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public final void run() {
    bridge.activity.finish();
  }
}
