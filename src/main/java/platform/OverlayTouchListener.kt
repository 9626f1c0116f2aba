package platform

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import tasks.ActionRunnable

/**
 * Touch handling for the floating overlay: drag with snap to the nearest edge,
 * tap to bring the app to the front, and a tap on the top-right corner to close.
 */
class OverlayTouchListener(
    val context: Context,
    val windowManager: WindowManager,
    val params: WindowManager.LayoutParams,
    val prefs: SharedPreferences,
    val viewSize: Int,
    val cornerThreshold: Float,
) : View.OnTouchListener {

    /**
     * An 8 dp slop, 24 px at density 3. Smaller movements still end as a tap.
     */
    val dragSlopPx = 8f * context.resources.displayMetrics.density

    // Touch bookkeeping.
    var touchStartRawX = 0f
    var touchStartRawY = 0f
    var startLayoutX = 0
    var startLayoutY = 0
    var dragging = false
    var startedInCorner = false

    override fun onTouch(v: View, e: MotionEvent): Boolean {
        val dm = context.resources.displayMetrics
        return when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                // Remember where the finger went down and where the window was;
                // drag is measured against these.
                startLayoutX = params.x
                startLayoutY = params.y
                touchStartRawX = e.rawX
                touchStartRawY = e.rawY
                dragging = false
                // Top-right corner of the view = the close button.
                startedInCorner = e.x >= v.width - cornerThreshold && e.y <= cornerThreshold
                true
            }

            MotionEvent.ACTION_MOVE -> {
                val totalDx = e.rawX - touchStartRawX
                val totalDy = e.rawY - touchStartRawY
                // Once set, dragging stays on until the next DOWN, so moving back inside the slop
                // never turns the gesture into a tap.
                if (!dragging && (abs(totalDx) > dragSlopPx || abs(totalDy) > dragSlopPx)) dragging = true
                if (dragging) {
                    // Offsets are taken from the DOWN position, not summed per event, so rounding
                    // doesn't drift. The clamp keeps the whole bubble on screen.
                    params.x = (startLayoutX + totalDx).toInt()
                        .coerceIn(0, dm.widthPixels - viewSize)
                    params.y = (startLayoutY + totalDy).toInt()
                        .coerceIn(0, dm.heightPixels - viewSize)
                    try { windowManager.updateViewLayout(v, params) } catch (_: Exception) {}
                }
                true
            }

            MotionEvent.ACTION_UP -> {
                if (!dragging && startedInCorner) {
                    // Close: notify the channel; the close runnable is also posted
                    // after a delay as a fallback.
                    if (!OverlayState.closing) {
                        OverlayState.closing = true
                        OverlayState.tapConsumed = false
                        val appCtx = context.applicationContext
                        val sharedRef = Ref.BooleanRef()
                        val finishClose = ActionRunnable(27, sharedRef, appCtx)
                        val handler = OverlayState.handler
                        // The fallback runs after 3000 ms in case the channel never answers.
                        handler.postDelayed(finishClose, 3000L)
                        val channel = OverlayState.methodChannel
                        if (channel == null) {
                            // With no channel attached, the close runs right away.
                            handler.post(finishClose)
                        } else {
                            try {
                                channel.invokeMethod("closeFromOverlay", null, ResultDispatcher(finishClose, 0))
                            } catch (_: Exception) {
                                OverlayState.handler.post(finishClose)
                            }
                        }
                    }
                } else if (!dragging) {
                    // Tap: set the tap flag, then bring the app to the front.
                    OverlayState.tapConsumed = true
                    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
                    if (launch != null) {
                        launch.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        )
                        try { context.startActivity(launch) } catch (_: Exception) {}
                    }
                } else {
                    // Drag end: snap to the nearest edge, then persist.
                    val mid = params.x + viewSize / 2
                    params.x = if (mid >= dm.widthPixels / 2) dm.widthPixels - viewSize else 0
                    try { windowManager.updateViewLayout(v, params) } catch (_: Exception) {}
                    // The saved position becomes the starting point the next time the overlay is
                    // shown.
                    prefs.edit().putInt("x", params.x).putInt("y", params.y).apply()
                }
                true
            }

            else -> true
        }
    }
}
