/*
 * Reacts to a single lifecycle event: on ON_CREATE it passes the activity's platform back
 * dispatcher to the given back dispatcher. Every other event is ignored, and the observer stays
 * attached afterwards.
 */
package app.belverix

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Hands the activity's OnBackInvokedDispatcher to the back dispatcher once
 * the lifecycle reaches ON_CREATE.
 */
class LifecycleBackRegistrar(
    val dispatcherCallback: BackDispatcher,
    val activity: ComponentActivity,
) : LifecycleEventObserver {
    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        if (event == Lifecycle.Event.ON_CREATE) {
            dispatcherCallback.setOnBackInvokedDispatcher(activity.onBackInvokedDispatcher)
        }
    }
}
