/*
 * Holds an immutable snapshot of five values read once from a navigation event at construction,
 * and prints them labelled BackEventCompat for logging.
 */
package app.belverix

import navigation.NavigationEvent

/**
 * Back event data copied from a navigation event.
 */
public class BackEvent(
    navigationEvent: NavigationEvent,
) {
    public val touchX: Float = navigationEvent.touchX

    public val touchY: Float = navigationEvent.touchY

    public val progress: Float = navigationEvent.progress

    public val swipeEdge: Int = navigationEvent.swipeEdge

    public val frameTimeMillis: Long = navigationEvent.frameTimeMillis

    override fun toString(): String =
        "BackEventCompat(touchX=$touchX, touchY=$touchY, progress=$progress, swipeEdge=$swipeEdge, frameTimeMillis=$frameTimeMillis)"
}
