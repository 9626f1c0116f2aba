package navigation

/** A navigation event: the swipe edge, its progress, the touch point and the frame time in ms. */
class NavigationEvent(
    val swipeEdge: Int,
    val progress: Float,
    val touchX: Float,
    val touchY: Float,
    val frameTimeMillis: Long,
)
