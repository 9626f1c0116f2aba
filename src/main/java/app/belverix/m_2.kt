package app.belverix

import java.util.concurrent.Executor

/**
 * The fully drawn reporter: [c] reports once, running [reportFullyDrawn] on [executor]; [b] tells
 * whether it has, guarded by the lock [a].
 */
class m_2(val executor: Executor, val reportFullyDrawn: () -> Any) {
    val a = Any()
    var b = false

    fun c() {
        synchronized(a) {
            if (b) return
            b = true
        }
        executor.execute { reportFullyDrawn() }
    }
}
