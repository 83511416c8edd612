/*
 * Routes named state events to a VideoCompositionToolPanel through static tables, each keyed by
 * event name and holding a Call that casts the receiver and invokes one panel method. Synchrony
 * calls only schedule a delayed history entry. Main-thread calls refresh the menu, the time views
 * or the panel visibility, and the worker-thread table is empty. The tables are built once in the
 * static initializer and shared by every accessor instance through the getters. initCall replays
 * startup updates for the event names the event set reports through hasInitCall.
 */
package ly.img.android.pesdk.ui.panels;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Implements the {@link ly.img.android.pesdk.backend.model.EventAccessorInterface} for {@link VideoCompositionToolPanel}.<br>
 * It collects the event calls of the panel that are dispatched by the {@link ly.img.android.pesdk.backend.model.EventSetInterface}.
 */
public class $VideoCompositionToolPanel_EventAccessor implements EventAccessorInterface {
  /**
   * A single shared callback object; when its timeout fires, it casts the receiver and calls
   * createHistoryEntry on it.
   */
  private static final EventSetInterface.TimeOutCallback createHistoryEntry = new EventSetInterface.TimeOutCallback() {
    @Override
    public void delayedCall(EventSetInterface eventSet, Object onEventReceiver) {
      ((VideoCompositionToolPanel) onEventReceiver).createHistoryEntry();
    }
  };
  /**
   * Created at its declaration so it already exists when the static block fills it. TreeMap keeps
   * the keys sorted by name.
   */
  private static final TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();


  public Map<String, Call> getSynchronyCalls() {
    return synchronyCalls;
  }

  /**
   * Assigned exactly once in the static block below, as static final fields require.
   */
  private static final TreeMap<String, Call> mainThreadCalls;
  private static final TreeMap<String, Call> workerThreadCalls;
  /**
   * Not final, but assigned only in the static block.
   */
  private static Call initCall;

  static {
    // region ---- Synchrony Calls ---- //
    synchronyCalls.put("TrimSettings.END_TIME", new Call() {
      @Override
      public void call(final EventSetInterface eventSet, Object onEventReceiver, boolean initCall) {
        final VideoCompositionToolPanel instance = $VideoCompositionToolPanel_EventAccessor.cast(onEventReceiver);


        // No history entry is scheduled while initializing; only later end-time changes schedule
        // one.
        if (initCall) {
          return;
        }
        // region ---- Time Out events ---- // ----
        {
          // Schedules createHistoryEntry on this panel after a delay of 100, in whatever unit
          // setTimeOut uses.
          eventSet.setTimeOut(100, instance, createHistoryEntry);
        }
        // endregion
      }
    });
    // Same initial-call skip and 100 delay as END_TIME, applied to start-time changes.
    synchronyCalls.put("TrimSettings.START_TIME", new Call() {
      @Override
      public void call(final EventSetInterface eventSet, Object onEventReceiver, boolean initCall) {
        final VideoCompositionToolPanel instance = $VideoCompositionToolPanel_EventAccessor.cast(onEventReceiver);


        if (initCall) {
          return;
        }
        // region ---- Time Out events ---- // ----
        {
          eventSet.setTimeOut(100, instance, createHistoryEntry);
        }
        // endregion
      }
    });
    // Changes to the video list also schedule a history entry, except on the initial call.
    synchronyCalls.put("VideoCompositionSettings.VIDEO_LIST_CHANGED", new Call() {
      @Override
      public void call(final EventSetInterface eventSet, Object onEventReceiver, boolean initCall) {
        final VideoCompositionToolPanel instance = $VideoCompositionToolPanel_EventAccessor.cast(onEventReceiver);


        if (initCall) {
          return;
        }
        // region ---- Time Out events ---- // ----
        {
          eventSet.setTimeOut(100, instance, createHistoryEntry);
        }
        // endregion
      }
    });
    // A clip's start time follows the same pattern: skipped on the initial call, otherwise a
    // delayed history entry.
    synchronyCalls.put("VideoCompositionSettings.VIDEO_START_TIME", new Call() {
      @Override
      public void call(final EventSetInterface eventSet, Object onEventReceiver, boolean initCall) {
        final VideoCompositionToolPanel instance = $VideoCompositionToolPanel_EventAccessor.cast(onEventReceiver);


        if (initCall) {
          return;
        }
        // region ---- Time Out events ---- // ----
        {
          eventSet.setTimeOut(100, instance, createHistoryEntry);
        }
        // endregion
      }
    });
    // endregion
    // region ---- Main Thread Calls ---- //
    mainThreadCalls = new TreeMap<String, Call>();
    // Undo, redo and history creation all pass the HistoryState model from the event set to
    // onMenuChanged.
    mainThreadCalls.put("HistoryState.HISTORY_CREATED", new Call() {
      @Override
      public void call(final EventSetInterface eventSet, Object onEventReceiver, boolean initCall) {
        final VideoCompositionToolPanel instance = $VideoCompositionToolPanel_EventAccessor.cast(onEventReceiver);
        instance.onMenuChanged(eventSet.getStateModel(HistoryState.class));


      }
    });
    mainThreadCalls.put("HistoryState.REDO", new Call() {
      @Override
      public void call(final EventSetInterface eventSet, Object onEventReceiver, boolean initCall) {
        final VideoCompositionToolPanel instance = $VideoCompositionToolPanel_EventAccessor.cast(onEventReceiver);
        instance.onMenuChanged(eventSet.getStateModel(HistoryState.class));


      }
    });
    mainThreadCalls.put("HistoryState.UNDO", new Call() {
      @Override
      public void call(final EventSetInterface eventSet, Object onEventReceiver, boolean initCall) {
        final VideoCompositionToolPanel instance = $VideoCompositionToolPanel_EventAccessor.cast(onEventReceiver);
        instance.onMenuChanged(eventSet.getStateModel(HistoryState.class));


      }
    });
    // Trim edits refresh the time views here, in addition to the delayed history entry that the
    // synchrony entry with the same key schedules.
    mainThreadCalls.put("TrimSettings.END_TIME", new Call() {
      @Override
      public void call(final EventSetInterface eventSet, Object onEventReceiver, boolean initCall) {
        final VideoCompositionToolPanel instance = $VideoCompositionToolPanel_EventAccessor.cast(onEventReceiver);
        instance.updateTimeViews();


      }
    });
    // Muting passes HistoryState to onMenuChanged, not TrimSettings, just as the history events
    // do.
    mainThreadCalls.put("TrimSettings.MUTE_STATE", new Call() {
      @Override
      public void call(final EventSetInterface eventSet, Object onEventReceiver, boolean initCall) {
        final VideoCompositionToolPanel instance = $VideoCompositionToolPanel_EventAccessor.cast(onEventReceiver);
        instance.onMenuChanged(eventSet.getStateModel(HistoryState.class));


      }
    });
    mainThreadCalls.put("TrimSettings.START_TIME", new Call() {
      @Override
      public void call(final EventSetInterface eventSet, Object onEventReceiver, boolean initCall) {
        final VideoCompositionToolPanel instance = $VideoCompositionToolPanel_EventAccessor.cast(onEventReceiver);
        instance.updateTimeViews();


      }
    });
    // Unlike the other main-thread entries, this one returns on an initial call, so visibility is
    // updated only on later tool-stack changes.
    mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", new Call() {
      @Override
      public void call(final EventSetInterface eventSet, Object onEventReceiver, boolean initCall) {
        final VideoCompositionToolPanel instance = $VideoCompositionToolPanel_EventAccessor.cast(onEventReceiver);


        if (initCall) {
          return;
        }
        // region ---- Main Thread events ---- // ----
        {
          instance.onUpdateVisibility$pesdk_mobile_ui_video_composition_release(eventSet.getStateModel(UiStateMenu.class));
        }
        // endregion
      }
    });
    // Playback position changes refresh the same time views as trim edits.
    mainThreadCalls.put("VideoState.PRESENTATION_TIME", new Call() {
      @Override
      public void call(final EventSetInterface eventSet, Object onEventReceiver, boolean initCall) {
        final VideoCompositionToolPanel instance = $VideoCompositionToolPanel_EventAccessor.cast(onEventReceiver);
        instance.updateTimeViews();


      }
    });
    // Starting or stopping playback triggers the same menu refresh as the history events.
    mainThreadCalls.put("VideoState.VIDEO_START", new Call() {
      @Override
      public void call(final EventSetInterface eventSet, Object onEventReceiver, boolean initCall) {
        final VideoCompositionToolPanel instance = $VideoCompositionToolPanel_EventAccessor.cast(onEventReceiver);
        instance.onMenuChanged(eventSet.getStateModel(HistoryState.class));


      }
    });
    mainThreadCalls.put("VideoState.VIDEO_STOP", new Call() {
      @Override
      public void call(final EventSetInterface eventSet, Object onEventReceiver, boolean initCall) {
        final VideoCompositionToolPanel instance = $VideoCompositionToolPanel_EventAccessor.cast(onEventReceiver);
        instance.onMenuChanged(eventSet.getStateModel(HistoryState.class));


      }
    });
    // endregion
    // region ---- Worker Thread Calls ---- //
    workerThreadCalls = new TreeMap<String, Call>();
    // endregion

    // region initCall
    initCall = new Call() {
      // Posts each startup update at most once per call. For example, if both UNDO and VIDEO_START
      // report an init call, onMenuChanged still runs only once. Any of the three time names posts
      // one updateTimeViews.
      @Override
      public void call(final EventSetInterface eventSet, final Object onEventReceiver, boolean initCall) {
        final VideoCompositionToolPanel instance = $VideoCompositionToolPanel_EventAccessor.cast(onEventReceiver);

        // TOOL_STACK_CHANGED is left out of these lists, which matches its own skip on initial
        // calls.
        if (eventSet.hasInitCall("HistoryState.UNDO") || eventSet.hasInitCall("HistoryState.REDO") || eventSet.hasInitCall("HistoryState.HISTORY_CREATED") || eventSet.hasInitCall("TrimSettings.MUTE_STATE") || eventSet.hasInitCall("VideoState.VIDEO_START") || eventSet.hasInitCall("VideoState.VIDEO_STOP")) {
          // Posted with runOnMainThread, matching the main-thread table that these events use.
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              instance.onMenuChanged(eventSet.getStateModel(HistoryState.class));
            }
          });
        }
        if (eventSet.hasInitCall("VideoState.PRESENTATION_TIME") || eventSet.hasInitCall("TrimSettings.START_TIME") || eventSet.hasInitCall("TrimSettings.END_TIME")) {
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
              instance.updateTimeViews();
            }
          });
        }

      }
    };
    // endregion
  }


  /**
   * Returns the shared static table, so every accessor instance hands out the same map.
   */
  public Map<String, Call> getMainThreadCalls() {
    return mainThreadCalls;
  }


  /**
   * Always empty, because the static block adds no worker-thread handlers.
   */
  public Map<String, Call> getWorkerThreadCalls() {
    return workerThreadCalls;
  }


  public Call getInitCall() {
    return initCall;
  }

  /**
   * Unchecked cast: a receiver of any other type throws ClassCastException inside the Call that
   * invoked this method.
   */
  private static VideoCompositionToolPanel cast(Object instance) {
    return (VideoCompositionToolPanel) instance;
  }

}
