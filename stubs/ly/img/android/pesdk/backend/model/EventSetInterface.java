// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.backend.model;

/** The editor's event dispatcher as the accessors see it. */
public interface EventSetInterface {
  interface TimeOutCallback {
    void delayedCall(EventSetInterface eventSet, Object onEventReceiver);
  }

  void setTimeOut(int delayMs, Object onEventReceiver, TimeOutCallback callback);

  <T> T getStateModel(Class<T> type);

  boolean hasInitCall(String event);
}
