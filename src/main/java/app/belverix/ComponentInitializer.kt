/*
 * Serves as a lazy factory: each invoke builds a fresh object for its kind, so the holder must
 * call it only once per component. Kind 1 wraps a kind-0 initializer, so reportFullyDrawn runs
 * only when that inner initializer is later invoked.
 */
package app.belverix

import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.SavedStateViewModelFactory

import handlers.PairedTask

import navigation.NavigationEventInput

/**
 * Lazily creates one of the activity's components, chosen by [kind]:
 * 0 reports fully drawn, 1 builds the fully-drawn reporter, 2 the input
 * registered with the activity, 3 the view model factory, and otherwise the
 * back dispatcher.
 */
class ComponentInitializer(val activity: ComponentHostActivity, val kind: Int) : () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            0 -> {
                activity.reportFullyDrawn()
                Unit
            }
            1 -> FullyDrawnReporter(activity.drawExecutor, ComponentInitializer(activity, 0))
            2 -> {
                val input = NavigationEventInput()
                activity.backDispatcher.eventDispatcher.inputs.add(input)
                input
            }
            // The extras are null when there is no intent, which gives the factory no default
            // arguments.
            3 -> SavedStateViewModelFactory(activity.application, activity, activity.intent?.extras)
            else -> {
                val dispatcher = BackDispatcher(BackFallback(activity, 0))
                // Below API 33 no registration happens and the dispatcher is returned without a
                // platform dispatcher.
                if (Build.VERSION.SDK_INT >= 33) {
                    // The lifecycle observer must be added on the main thread.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        // Off the main thread the registration is posted to the main looper rather
                        // than done inline.
                        Handler(Looper.getMainLooper()).post(PairedTask(5, activity, dispatcher))
                    } else {
                        activity.lifecycle.addObserver(LifecycleBackRegistrar(dispatcher, activity))
                    }
                }
                dispatcher
            }
        }
    }
}
