package app.belverix

import W.z_2
import app.trace.TraceUtils
import app.window.insets.WindowInsetsHelper
import navigation.NavigationEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The library pieces on a z_2 activity under Robolectric: `mvn -q test -Dtest=LibraryExample`. */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
  @Test
  fun run() {
    val controller = Robolectric.buildActivity(z_2::class.java)
    val activity = controller.get()
    val back = ComponentInitializer(activity, 4)() as r
    controller.setup()
    println("back dispatcher handed the platform one at ON_CREATE: ${back.platformDispatcher != null}")

    activity.f.attach(activity.window.decorView)
    activity.f.execute { println("ran on the next draw") }
    activity.window.decorView.viewTreeObserver.dispatchOnDraw()
    (activity.v.value as m_2).c()
    activity.window.decorView.viewTreeObserver.dispatchOnDraw()
    println("fully drawn reported: ${(activity.v.value as m_2).b}; draw listener detached: ${!activity.f.invalidatePending}")

    println(BackEvent(NavigationEvent(0, 0.25f, 12f, 300f, 1000L)))
    println("trace label: ${TraceUtils.truncateLabel("room ".repeat(30)).length} characters")
    println("insets: ${WindowInsetsHelper.getCurrentInsets(activity)}")
  }
}
