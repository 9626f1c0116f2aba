package tasks

import app.belverix.DrawDeferredExecutor

/** A task on [target], by kind: 19 runs the DrawDeferredExecutor's pending runnable on the next frame. */
class IndexedTask(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        val executor = target as DrawDeferredExecutor
        executor.pendingRunnable?.let {
            it.run()
            executor.pendingRunnable = null
        }
    }
}
