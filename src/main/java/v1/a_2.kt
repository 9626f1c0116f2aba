package v1

/** A source of navigation events, registered with an activity's back dispatcher. */
open class a_2

/** A back dispatcher's navigation events; the inputs that feed them are held by [c]. */
class NavigationEventDispatcher {
    val c = NavigationInputs()
}

/** The inputs registered with a dispatcher, in order. */
class NavigationInputs {
    val all = ArrayList<a_2>()

    fun a(input: a_2) {
        all.add(input)
    }
}
