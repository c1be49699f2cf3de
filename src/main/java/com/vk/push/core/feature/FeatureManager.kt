package com.vk.push.core.feature

/**
 * Current values of [Feature]s; supplied by the host side, which owns the remote configuration.
 */
interface FeatureManager {

    /**
     * The configured value of [feature], or its [Feature.defaultValue] when none is configured.
     */
    fun <T> getFeatureValue(feature: Feature<T>): T
}
