/*
 * Checks the app.belverix components on a ComponentHostActivity started with a "room" extra under
 * Robolectric. It covers what each ComponentInitializer kind returns, how the back dispatcher gets
 * the platform dispatcher at create, and the draw-deferred executor's attach, run and detach
 * cycle. It also checks BackEvent's copy of a NavigationEvent, trace label cutting and the current
 * insets. Each test builds its own controller; most call setup first, but the back dispatcher test
 * must not.
 */
package app.belverix

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.trace.TraceUtils
import app.window.insets.WindowInsetsHelper
import java.time.Duration
import navigation.NavigationEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrace

/**
 * Its handle is read for the "room" key, so the factory of kind 3 has to seed it from the
 * activity's intent extras.
 */
class RoomModel(val handle: SavedStateHandle) : ViewModel()

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
  private val controller = Robolectric.buildActivity(ComponentHostActivity::class.java, Intent().putExtra("room", "7"))
  private val activity = controller.get()
  private val mainLooper = shadowOf(Looper.getMainLooper())

  @Test
  fun componentsAreBuiltByKind() {
    controller.setup()
    // Kind 0 returns Unit and has the activity report fully drawn as a side effect.
    assertEquals(Unit, ComponentInitializer(activity, 0)())
    assertTrue(shadowOf(activity).reportFullyDrawn)
    assertSame(activity.drawExecutor, (ComponentInitializer(activity, 1)() as FullyDrawnReporter).executor)
    // Kind 2's result becomes the only input of the lazily built back dispatcher's event
    // dispatcher.
    val input = ComponentInitializer(activity, 2)()
    assertEquals(listOf(input), activity.backDispatcher.eventDispatcher.inputs)
    val factory = ComponentInitializer(activity, 3)() as SavedStateViewModelFactory
    assertEquals("7", ViewModelProvider(activity, factory).get(RoomModel::class.java).handle.get<String>("room"))
  }

  @Test
  fun backDispatcherGetsThePlatformDispatcherAtCreateAlsoWhenBuiltOffTheMainThread() {
    // Built before create, so its platform dispatcher is still null below. The second instance is
    // built on a plain thread, and the looper is idled so anything it posted to the main thread
    // runs.
    val onMain = ComponentInitializer(activity, 4)() as BackDispatcher
    var offMain: BackDispatcher? = null
    Thread { offMain = ComponentInitializer(activity, 4)() as BackDispatcher }.apply { start(); join() }
    mainLooper.idle()
    assertNull(onMain.platformDispatcher)
    // Create hands the platform dispatcher to both instances, whichever thread built them.
    controller.create()
    assertSame(activity.onBackInvokedDispatcher, onMain.platformDispatcher)
    assertSame(activity.onBackInvokedDispatcher, offMain!!.platformDispatcher)
  }

  @Test
  fun drawDeferredExecutorRunsOnTheNextDrawThenDetachesOnceFullyDrawnIsReported() {
    controller.setup()
    val decor = activity.window.decorView
    val executor = activity.drawExecutor
    executor.attach(decor)
    var ran = 0
    executor.execute { ran++ }
    assertEquals(0, ran)
    decor.viewTreeObserver.dispatchOnDraw()
    assertEquals(1, ran)
    // Running the runnable does not detach the listener; it stays until fully drawn is reported.
    assertTrue(executor.invalidatePending)

    activity.fullyDrawnReporter.fullyDrawnReported()
    decor.viewTreeObserver.dispatchOnDraw()
    assertTrue(shadowOf(activity).reportFullyDrawn)
    assertFalse(executor.invalidatePending)
    mainLooper.idle()
    // Detached: a runnable now waits for the next animation frame, not for a draw.
    executor.execute { ran++ }
    decor.viewTreeObserver.dispatchOnDraw()
    assertEquals(1, ran)
    // After detaching, the runnable waits on the looper rather than on a draw, and 100 ms of
    // looper time reaches the next frame.
    mainLooper.idleFor(Duration.ofMillis(100))
    assertEquals(2, ran)
  }

  @Test
  fun drawDeferredExecutorDetachesAfterTenSecondsWithNothingPending() {
    controller.setup()
    val executor = activity.drawExecutor
    executor.attach(activity.window.decorView)
    activity.window.decorView.viewTreeObserver.dispatchOnDraw()
    assertTrue(executor.invalidatePending)
    // With nothing pending for over ten seconds, the next draw detaches the listener even though
    // fully drawn was never reported.
    mainLooper.idleFor(Duration.ofSeconds(11))
    activity.window.decorView.viewTreeObserver.dispatchOnDraw()
    assertFalse(executor.invalidatePending)
  }

  @Test
  fun backEventCopiesTheNavigationEvent() {
    val event = BackEvent(NavigationEvent(1, 0.5f, 10f, 20f, 99L))
    assertEquals(listOf(10f, 20f, 0.5f), listOf(event.touchX, event.touchY, event.progress))
    assertEquals(1 to 99L, event.swipeEdge to event.frameTimeMillis)
    assertEquals("BackEventCompat(touchX=10.0, touchY=20.0, progress=0.5, swipeEdge=1, frameTimeMillis=99)", event.toString())
  }

  @Test
  fun traceLabelsAreCutToTheLimitAndSectionsBegun() {
    val short = "a".repeat(123)
    // 123 characters fits the limit, so the same string instance comes back.
    assertSame(short, TraceUtils.truncateLabel(short))
    // 200 characters become the first 124 plus "...", 127 in all.
    assertEquals("b".repeat(124) + "...", TraceUtils.truncateLabel("b".repeat(200)))
    TraceUtils.beginSection("c".repeat(130))
    // beginSection cuts a 130-character name the same way before handing it to the trace.
    assertEquals("c".repeat(124) + "...", ShadowTrace.getCurrentSections().peekLast())
  }

  @Test
  fun currentInsetsAreTheWindowsInsets() {
    controller.setup()
    val metrics = activity.windowManager.currentWindowMetrics
    // Compared as platform WindowInsets against the insets of the current window metrics.
    assertEquals(metrics.windowInsets, WindowInsetsHelper.getCurrentInsets(activity).toWindowInsets())
  }
}
