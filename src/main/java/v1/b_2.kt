package v1

/** A navigation event: swipe edge [a], progress [b], touch at ([c], [d]), frame time [e] in ms. */
class b_2(val a: Int, val b: Float, val c: Float, val d: Float, val e: Long)
