/*
 * Holds an immutable snapshot of five values read once from a navigation event at construction,
 * and prints them labelled BackEventCompat for logging.
 */
package app.belverix

/**
 * Back event data copied from a navigation event.
 */
public class BackEvent(
    navigationEvent: v1.b_2,
) {
    public val touchX: Float = navigationEvent.c

    public val touchY: Float = navigationEvent.d

    public val progress: Float = navigationEvent.b

    public val swipeEdge: Int = navigationEvent.a

    public val frameTimeMillis: Long = navigationEvent.e

    override fun toString(): String =
        "BackEventCompat(touchX=$touchX, touchY=$touchY, progress=$progress, swipeEdge=$swipeEdge, frameTimeMillis=$frameTimeMillis)"
}
