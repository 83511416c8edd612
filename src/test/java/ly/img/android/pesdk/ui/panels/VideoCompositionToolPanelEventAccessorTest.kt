/*
 * Drives the editor library's generated event accessor for VideoCompositionToolPanel. It uses a
 * panel subclass that records each overridden method it enters, and a fake EventSetInterface. The
 * fake records timeout delays and runs their callbacks at once, builds state models with their
 * no-argument constructors, and reports pending init calls from a set. The tests map event keys in
 * synchronyCalls and mainThreadCalls to panel methods, check that the initial call skips edits,
 * and check that initCall runs each method group at most once.
 */
package ly.img.android.pesdk.ui.panels

import android.os.Looper
import ly.img.android.pesdk.backend.model.EventSetInterface
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Which panel methods the editor's events reach through the panel's event accessor. */
@RunWith(RobolectricTestRunner::class)
class VideoCompositionToolPanelEventAccessorTest {
    private val calls = mutableListOf<String>()
    private val panel = object : VideoCompositionToolPanel() {
        override fun createHistoryEntry() { calls += "createHistoryEntry" }
        override fun onMenuChanged(historyState: HistoryState) { calls += "onMenuChanged" }
        override fun updateTimeViews() { calls += "updateTimeViews" }
        override fun `onUpdateVisibility$pesdk_mobile_ui_video_composition_release`(menuState: UiStateMenu) { calls += "onUpdateVisibility" }
    }
    private val timeOuts = mutableListOf<Int>()
    private var pendingInitCalls = setOf<String>()
    private val eventSet = object : EventSetInterface {
        // The callback runs immediately instead of after the delay, so a scheduled history entry
        // is visible synchronously. The delay is kept for checking.
        override fun setTimeOut(delayMs: Int, onEventReceiver: Any, callback: EventSetInterface.TimeOutCallback) {
            timeOuts += delayMs
            callback.delayedCall(this, onEventReceiver)
        }

        override fun <T> getStateModel(type: Class<T>): T = type.getDeclaredConstructor().newInstance()
        override fun hasInitCall(event: String) = event in pendingInitCalls
    }
    private val accessor = `$VideoCompositionToolPanel_EventAccessor`()

    /**
     * getValue throws for a key that is not mapped, so an event name missing from the accessor
     * fails the test.
     */
    private fun dispatch(calls: Map<String, ly.img.android.pesdk.backend.model.EventAccessorInterface.Call>, key: String, init: Boolean) =
        calls.getValue(key).call(eventSet, panel, init)

    @Test
    fun editEventsScheduleAHistoryEntryButNotOnTheInitialCall() {
        val keys = listOf("TrimSettings.START_TIME", "TrimSettings.END_TIME", "VideoCompositionSettings.VIDEO_LIST_CHANGED", "VideoCompositionSettings.VIDEO_START_TIME")
        // On the initial call, edit events do nothing. Otherwise each one schedules a 100 ms
        // timeout that creates a history entry, so four keys give four 100s and four entries.
        keys.forEach { dispatch(accessor.synchronyCalls, it, true) }
        assertEquals(emptyList<String>(), calls)
        keys.forEach { dispatch(accessor.synchronyCalls, it, false) }
        assertEquals(List(4) { 100 }, timeOuts)
        assertEquals(List(4) { "createHistoryEntry" }, calls)
    }

    @Test
    fun mainThreadEventsReachMenuTimeViewsAndVisibility() {
        // History changes, mute state and video start and stop all lead to onMenuChanged.
        for (key in listOf("HistoryState.UNDO", "HistoryState.REDO", "HistoryState.HISTORY_CREATED", "TrimSettings.MUTE_STATE", "VideoState.VIDEO_START", "VideoState.VIDEO_STOP")) {
            dispatch(accessor.mainThreadCalls, key, false)
        }
        assertEquals(List(6) { "onMenuChanged" }, calls)
        calls.clear()
        // The trim start and end times also appear in synchronyCalls. On the main thread they
        // update the time views instead.
        for (key in listOf("VideoState.PRESENTATION_TIME", "TrimSettings.START_TIME", "TrimSettings.END_TIME")) {
            dispatch(accessor.mainThreadCalls, key, false)
        }
        assertEquals(List(3) { "updateTimeViews" }, calls)
        calls.clear()
        // A tool stack change reaches onUpdateVisibility only when it is not the initial call.
        dispatch(accessor.mainThreadCalls, "UiStateMenu.TOOL_STACK_CHANGED", true)
        dispatch(accessor.mainThreadCalls, "UiStateMenu.TOOL_STACK_CHANGED", false)
        assertEquals(listOf("onUpdateVisibility"), calls)
        // No event is handled on a worker thread.
        assertEquals(0, accessor.workerThreadCalls.size)
    }

    @Test
    fun initCallRunsEachGroupOnceWhateverIsPending() {
        // Four pending events across two groups give one onMenuChanged and one updateTimeViews,
        // not one call per event. The looper is idled so posted main-thread work runs.
        pendingInitCalls = setOf("HistoryState.UNDO", "HistoryState.REDO", "VideoState.PRESENTATION_TIME", "TrimSettings.END_TIME")
        accessor.initCall.call(eventSet, panel, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onMenuChanged", "updateTimeViews"), calls)

        calls.clear()
        // A pending tool stack change alone makes initCall call nothing.
        pendingInitCalls = setOf("UiStateMenu.TOOL_STACK_CHANGED")
        accessor.initCall.call(eventSet, panel, true)
        assertEquals(emptyList<String>(), calls)
    }
}
