package navigation

/** A source of navigation events, registered with an activity's back dispatcher. */
open class NavigationEventInput

/** A back dispatcher's navigation events, fed by its [inputs] in order. */
class NavigationEventDispatcher {
    val inputs = ArrayList<NavigationEventInput>()
}
