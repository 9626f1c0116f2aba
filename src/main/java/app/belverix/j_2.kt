package app.belverix

/** The activity whose platform back dispatcher LifecycleBackRegistrar hands over. */
typealias j_2 = androidx.activity.ComponentActivity
