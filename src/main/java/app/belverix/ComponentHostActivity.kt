package app.belverix

import androidx.activity.ComponentActivity

/**
 * The activity that the app.belverix components belong to: [drawExecutor] runs work on its next
 * draw, and its fully drawn reporter and back dispatcher are built on first read.
 */
open class ComponentHostActivity : ComponentActivity() {
    val drawExecutor = DrawDeferredExecutor(this)
    val fullyDrawnReporter by lazy { ComponentInitializer(this, 1)() as FullyDrawnReporter }
    val backDispatcher by lazy { ComponentInitializer(this, 4)() as BackDispatcher }
}
