package app.zenletec.android

/**
 * Feature toggles for the mobile app.
 */
object FeatureFlags {
    const val CALLS_ENABLED = false
}
