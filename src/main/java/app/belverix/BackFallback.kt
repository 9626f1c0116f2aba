package app.belverix

/** The back dispatcher's fallback, by kind: 0 lets the activity handle back itself. */
class BackFallback(val activity: ComponentHostActivity, val kind: Int) : Runnable {
    @Suppress("DEPRECATION")
    override fun run() {
        activity.onBackPressed()
    }
}
