package handlers

import app.belverix.BackDispatcher
import app.belverix.ComponentHostActivity
import app.belverix.LifecycleBackRegistrar

/**
 * A task on a pair of objects, by kind: 5 registers back dispatcher [second] with activity
 * [first]'s lifecycle, posted to the main thread where observers must be added.
 */
class PairedTask(val kind: Int, val first: Any, val second: Any) : Runnable {
    override fun run() {
        val activity = first as ComponentHostActivity
        activity.lifecycle.addObserver(LifecycleBackRegistrar(second as BackDispatcher, activity))
    }
}
