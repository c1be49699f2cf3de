/*
 * Reports experiment settings for analytics by reading feature values through a FeatureManager and
 * keeping only the ones that depart from their defaults, each written as a string under a short
 * key. A single suspend method builds the map once and then serves the cached copy, which is the
 * only shared state.
 */
package com.vk.push.core.analytics

import com.vk.push.core.feature.FeatureManager
import com.vk.push.core.feature.OnDemandOnlyFallbackToggle
import com.vk.push.core.feature.bindToHostSec
import com.vk.push.core.feature.httpPollIntervalSec
import com.vk.push.core.feature.masterElectionMode
import com.vk.push.core.feature.onDemandOnlyFallbackMinIntervalSec
import com.vk.push.core.feature.skipWorkerNetworkCheck

/**
 * Collects feature values that differ from their defaults into a key-value map.
 * The first successful result is cached in [cacheExp]; on any failure an empty map is returned.
 */
internal object OmicronExpAdapter {

    /**
     * These strings become the map keys, so renaming them changes the reported names.
     */
    private const val ELECTION_MODE_KEY = "election_mode"
    private const val BIND_HOST_SEC_KEY = "bind_host_sec"
    private const val HTTP_POLL_INTERVAL_SEC_KEY = "http_poll_sec"
    private const val SKIP_WORKER_NETWORK_CHECK_KEY = "skip_worker_check"
    private const val ON_DEMAND_ONLY_FALLBACK_KEY = "http_fallback"
    private const val ON_DEMAND_ONLY_FALLBACK_SEC_KEY = "http_fallback_sec"

    /**
     * Volatile so a map written on one thread is seen by later calls running on other threads.
     */
    @Volatile
    private var cacheExp: Map<String, String>? = null

    suspend fun getExp(
        featureManager: FeatureManager,
    ): Map<String, String> {
        // A cached map, even an empty one, is returned without querying features again.
        cacheExp?.let { return it }
        return runCatching {
            buildMap {
                // Election mode is kept whenever it is a non-empty string, without any comparison
                // to a default.
                featureManager.getFeatureValue(masterElectionMode)
                    .takeIf { it.isNotEmpty() }
                    ?.let { mode -> put(ELECTION_MODE_KEY, mode) }
                featureManager.getFeatureValue(bindToHostSec)
                    .takeIf { it != bindToHostSec.defaultValue }
                    ?.let { sec -> put(BIND_HOST_SEC_KEY, sec.toString()) }
                featureManager.getFeatureValue(httpPollIntervalSec)
                    .takeIf { it != httpPollIntervalSec.defaultValue }
                    ?.let { sec -> put(HTTP_POLL_INTERVAL_SEC_KEY, sec.toString()) }
                // A true flag is reported as "1"; false adds no entry.
                if (featureManager.getFeatureValue(skipWorkerNetworkCheck)) {
                    put(SKIP_WORKER_NETWORK_CHECK_KEY, "1")
                }
                if (OnDemandOnlyFallbackToggle.isEnabled(featureManager)) {
                    put(ON_DEMAND_ONLY_FALLBACK_KEY, "1")
                    // Nested so the interval entry appears only alongside the enabled fallback
                    // flag.
                    featureManager.getFeatureValue(onDemandOnlyFallbackMinIntervalSec)
                        .takeIf { it != onDemandOnlyFallbackMinIntervalSec.defaultValue }
                        ?.let { sec -> put(ON_DEMAND_ONLY_FALLBACK_SEC_KEY, sec.toString()) }
                }
            }.also {
                // The cache is set only after the whole map is built, so a failure leaves it null
                // and the next call retries.
                cacheExp = it
            }
        }.getOrElse {
            emptyMap()
        }
    }
}
