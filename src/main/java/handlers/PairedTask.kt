package handlers

import W.z_2
import app.belverix.LifecycleBackRegistrar
import app.belverix.r

/**
 * A task on a pair of objects, by kind: 5 registers back dispatcher [second] with activity
 * [first]'s lifecycle, posted to the main thread where observers must be added.
 */
class PairedTask(val kind: Int, val first: Any, val second: Any) : Runnable {
    override fun run() {
        val activity = first as z_2
        activity.lifecycle.addObserver(LifecycleBackRegistrar(second as r, activity))
    }
}
