/*
 * Adapts a Flutter MethodChannel.Result into a plain signal: kind 0 posts an ActionRunnable to
 * OverlayState.handler, and any other kind counts down a CountDownLatch. target must match kind,
 * or the cast throws.
 */
package platform

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CountDownLatch
import tasks.ActionRunnable

// Result callback that posts a runnable or counts down a latch.
class ResultDispatcher(
    val target: Any,
    val kind: Int // 0 = post, else = countDown
) : MethodChannel.Result {
    override fun success(result: Any?) {
        when (kind) {
            0 -> OverlayState.handler.post(target as ActionRunnable)
            else -> (target as CountDownLatch).countDown()
        }
    }
    /**
     * Errors and missing handlers signal exactly like success, so the waiting side always
     * proceeds.
     */
    override fun error(code: String, message: String?, details: Any?) {
        when (kind) {
            0 -> OverlayState.handler.post(target as ActionRunnable)
            else -> (target as CountDownLatch).countDown()
        }
    }
    override fun notImplemented() {
        when (kind) {
            0 -> OverlayState.handler.post(target as ActionRunnable)
            else -> (target as CountDownLatch).countDown()
        }
    }
}
