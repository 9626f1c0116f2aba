/*
 * Reads the current window's insets from the WindowManager's window metrics and wraps them as
 * WindowInsetsCompat without a view.
 */
package app.window.insets

import android.content.Context
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat

object WindowInsetsHelper {
    fun getCurrentInsets(context: Context): WindowInsetsCompat {
        val wm = context.getSystemService(WindowManager::class.java)
        val insets = wm.currentWindowMetrics.windowInsets
        return WindowInsetsCompat.toWindowInsetsCompat(insets, null)
    }
}
