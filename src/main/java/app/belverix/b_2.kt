package app.belverix

import W.z_2

/** The back dispatcher's fallback, by kind: 0 lets the activity handle back itself. */
class b_2(val activity: z_2, val kind: Int) : Runnable {
    @Suppress("DEPRECATION")
    override fun run() {
        activity.onBackPressed()
    }
}
