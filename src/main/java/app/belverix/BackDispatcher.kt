package app.belverix

import android.window.OnBackInvokedDispatcher
import navigation.NavigationEventDispatcher

/**
 * The back dispatcher: [fallback] is what back does when nothing else takes it; it is handed the
 * platform dispatcher on API 33+, and its navigation inputs join [eventDispatcher].
 */
class BackDispatcher(val fallback: Runnable) {
    var platformDispatcher: OnBackInvokedDispatcher? = null
    val eventDispatcher = NavigationEventDispatcher()

    fun setOnBackInvokedDispatcher(dispatcher: OnBackInvokedDispatcher) {
        platformDispatcher = dispatcher
    }
}
