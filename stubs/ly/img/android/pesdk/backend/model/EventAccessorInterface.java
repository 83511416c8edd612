// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.backend.model;

import java.util.Map;

/** The calls one class receives for the editor's events, keyed "StateClass.EVENT". */
public interface EventAccessorInterface {
  interface Call {
    void call(EventSetInterface eventSet, Object onEventReceiver, boolean initCall);
  }

  Map<String, Call> getSynchronyCalls();

  Map<String, Call> getMainThreadCalls();

  Map<String, Call> getWorkerThreadCalls();

  Call getInitCall();
}
