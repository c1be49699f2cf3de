package com.vk.push.core.feature

/**
 * Whether the SDK falls back to HTTP fetched on demand only; off unless the remote configuration
 * sets `on_demand_only_fallback`.
 */
object OnDemandOnlyFallbackToggle {

    private val onDemandOnlyFallback = Feature(key = "on_demand_only_fallback", defaultValue = false)

    fun isEnabled(featureManager: FeatureManager): Boolean =
        featureManager.getFeatureValue(onDemandOnlyFallback)
}
