/*
 * Runs the app.belverix pieces once on a Robolectric ComponentHostActivity and prints what happens
 * instead of asserting it. It covers the back dispatcher receiving the platform dispatcher at
 * create, a runnable that waits for the next draw, and the draw listener detaching once fully
 * drawn is reported. It ends by printing a back event, a cut trace label's length and the current
 * insets.
 */
package app.belverix

import app.trace.TraceUtils
import app.window.insets.WindowInsetsHelper
import navigation.NavigationEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The library pieces on a ComponentHostActivity under Robolectric: `mvn -q test -Dtest=LibraryExample`. */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
  @Test
  fun run() {
    val controller = Robolectric.buildActivity(ComponentHostActivity::class.java)
    val activity = controller.get()
    // Built before setup, so the printed line shows whether create still hands it the platform
    // dispatcher.
    val back = ComponentInitializer(activity, 4)() as BackDispatcher
    controller.setup()
    println("back dispatcher handed the platform one at ON_CREATE: ${back.platformDispatcher != null}")

    activity.drawExecutor.attach(activity.window.decorView)
    activity.drawExecutor.execute { println("ran on the next draw") }
    // The first draw runs the pending runnable. The second draw comes after fullyDrawnReported and
    // lets the executor detach, so the printed flag should be true.
    activity.window.decorView.viewTreeObserver.dispatchOnDraw()
    activity.fullyDrawnReporter.fullyDrawnReported()
    activity.window.decorView.viewTreeObserver.dispatchOnDraw()
    println("fully drawn reported: ${activity.fullyDrawnReporter.isFullyDrawnReported}; draw listener detached: ${!activity.drawExecutor.invalidatePending}")

    println(BackEvent(NavigationEvent(0, 0.25f, 12f, 300f, 1000L)))
    // The label is 150 characters long. LibraryTest shows that longer labels come back as 124
    // characters plus "...", so this prints 127.
    println("trace label: ${TraceUtils.truncateLabel("room ".repeat(30)).length} characters")
    println("insets: ${WindowInsetsHelper.getCurrentInsets(activity)}")
  }
}
