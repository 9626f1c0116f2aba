package tasks

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.URL
import kotlin.jvm.internal.Ref
import platform.OverlayState

/**
 * The overlay's runnables, by kind: 26 loads the avatar at URL [first] off the main thread and sets
 * it on ImageView [second] on the main thread; 27 finishes a close started from the bubble's corner.
 * 27 is posted twice (the fallback and the channel's answer) and acts once, through the flag
 * [first] shares.
 */
class ActionRunnable(val kind: Int, val first: Any, val second: Any) : Runnable {
    override fun run() {
        when (kind) {
            26 -> {
                val bitmap = try {
                    URL(first as String).openStream().use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) { null } ?: return
                OverlayState.handler.post { (second as ImageView).setImageBitmap(bitmap) }
            }
            else -> {
                val done = first as Ref.BooleanRef
                if (done.element) return
                done.element = true
                OverlayState.removeOverlay()
                OverlayState.closing = false
            }
        }
    }
}
