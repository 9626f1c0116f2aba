package app.belverix

import android.window.OnBackInvokedDispatcher
import navigation.NavigationEventDispatcher

/**
 * The back dispatcher: [fallback] is what back does when nothing else takes it; [c] hands it the
 * platform dispatcher (API 33+), and [b] gives the dispatcher that its navigation inputs join.
 */
class r(val fallback: Runnable) {
    var platformDispatcher: OnBackInvokedDispatcher? = null
    private val events = NavigationEventDispatcher()

    fun b() = events

    fun c(dispatcher: OnBackInvokedDispatcher) {
        platformDispatcher = dispatcher
    }
}
