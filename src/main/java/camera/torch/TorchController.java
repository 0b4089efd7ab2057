/*
 * Common contract for torch backends: switching on and off, state, a three-step level, and
 * availability or enabled changes sent to a StateListener.
 */
package camera.torch;

public interface TorchController {

  interface StateListener {
    void onStateChanged(boolean available, boolean enabled);
  }

  interface Callback {
    void onComplete();
  }

  void setStateListener(StateListener listener);

  void setEnabled(boolean enabled);

  boolean isOpen();

  boolean isStrengthMax();

  int getLevel();

  void setLevel(int level);

  boolean isLevelSupported();

  void release();
}
