/*
 * Defers a runnable until the activity's decor view next draws. attach adds the draw listener
 * once, execute stores the runnable and forces a redraw, and onDraw runs it. The listener is then
 * detached through a posted run once the activity's fully drawn reporter has reported, or once
 * ten seconds pass with no pending work.
 */
package app.belverix

import tasks.IndexedTask

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver

import java.util.concurrent.Executor

/**
 * Runs the Runnable it is given in [onDraw].
 *
 * Implements Runnable to post on the main UI thread when [onDraw] is
 * finished to clean up the viewTreeListener.
 *
 * @property invalidatePending Whether the draw listener is attached.
 */
class DrawDeferredExecutor(
    val activity: ComponentHostActivity,
) : ViewTreeObserver.OnDrawListener, Runnable, Executor {
    // The runnable received for draw completion.
    var pendingRunnable: Runnable? = null
    var invalidatePending = false
    /**
     * Fixed at construction. Example: an executor created at uptime 5,000 ms detaches on any draw
     * after 15,000 ms that finds nothing pending.
     */
    val deadline = SystemClock.uptimeMillis() + 10_000

    fun attach(view: View) {
        if (!invalidatePending) {
            invalidatePending = true
            view.viewTreeObserver.addOnDrawListener(this)
        }
    }

    override fun execute(runnable: Runnable) {
        // A newer runnable replaces one that has not yet run.
        pendingRunnable = runnable
        val decorView = activity.window.decorView
        if (invalidatePending) {
            // invalidate is only valid on the UI thread, so other threads use postInvalidate.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                decorView.invalidate()
            } else {
                decorView.postInvalidate()
            }
            return
        }
        // Without an attached listener, the task is posted to the next animation frame instead.
        decorView.postOnAnimation(IndexedTask(this, 19))
    }

    override fun onDraw() {
        val runnable = pendingRunnable
        if (runnable != null) {
            runnable.run()
            pendingRunnable = null
            val reporter = activity.fullyDrawnReporter
            val reported = synchronized(reporter.lock) {
                reporter.isFullyDrawnReported
            }
            if (reported) {
                invalidatePending = false
                // Removal is posted rather than done inside onDraw, while the draw listeners are
                // still being dispatched.
                activity.window.decorView.post(this)
            }
        } else if (SystemClock.uptimeMillis() > deadline) {
            // Nothing asked to be drawn in time: stop listening.
            invalidatePending = false
            activity.window.decorView.post(this)
        }
    }

    override fun run() {
        activity.window.decorView.viewTreeObserver.removeOnDrawListener(this)
    }
}
