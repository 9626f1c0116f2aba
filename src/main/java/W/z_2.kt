package W

import androidx.activity.ComponentActivity
import app.belverix.ComponentInitializer
import app.belverix.DrawDeferredExecutor
import app.belverix.r

/**
 * The activity that the app.belverix components belong to: [f] runs work on its next draw, [v]
 * holds its fully drawn reporter and [a] its back dispatcher, each built on first read.
 */
open class z_2 : ComponentActivity() {
    val f = DrawDeferredExecutor(this)
    val v = lazy(ComponentInitializer(this, 1))
    private val backDispatcher = lazy(ComponentInitializer(this, 4))

    fun a() = backDispatcher.value as r
}
