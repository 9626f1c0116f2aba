package platform

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.priletec.user.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

/**
 * The room overlay's state, shared by its channel handler, its touch listener and MainActivity:
 * the shown bubble and its window, the tap flag, whether a close is running, and the channel.
 */
object OverlayState {
    val handler = Handler(Looper.getMainLooper())
    var closing = false
    var tapConsumed = false
    var overlayView: View? = null
    var overlayWindow: WindowManager? = null
    var activity: WeakReference<MainActivity>? = null
    var runningInBackgroundService = false
    var methodChannel: MethodChannel? = null

    /** Removes the shown bubble, if any, and forgets it. */
    fun removeOverlay() {
        overlayView?.let { v ->
            try { overlayWindow?.removeView(v) } catch (_: Exception) {}
            overlayView = null
            overlayWindow = null
        }
    }
}
