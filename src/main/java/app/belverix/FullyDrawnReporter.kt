package app.belverix

import java.util.concurrent.Executor

/**
 * Reports fully drawn once: [fullyDrawnReported] runs [reportFullyDrawn] on [executor];
 * [isFullyDrawnReported] tells whether it has, guarded by [lock].
 */
class FullyDrawnReporter(val executor: Executor, val reportFullyDrawn: () -> Any) {
    val lock = Any()
    var isFullyDrawnReported = false

    fun fullyDrawnReported() {
        synchronized(lock) {
            if (isFullyDrawnReported) return
            isFullyDrawnReported = true
        }
        executor.execute { reportFullyDrawn() }
    }
}
