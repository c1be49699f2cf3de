package com.vk.push.core.analytics

import com.vk.push.core.feature.Feature
import com.vk.push.core.feature.FeatureManager
import com.vk.push.core.feature.bindToHostSec
import com.vk.push.core.feature.httpPollIntervalSec
import com.vk.push.core.feature.masterElectionMode
import com.vk.push.core.feature.skipWorkerNetworkCheck
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OmicronExpAdapterTest {

    @Test
    fun getExpListsOnlyTheValuesThatDifferFromTheirDefaults() {
        // Configured by key, as a remote configuration would; the fallback interval stays unset.
        val configured = mapOf(
            masterElectionMode.key to masterElectionMode.defaultValue,
            bindToHostSec.key to bindToHostSec.defaultValue,
            httpPollIntervalSec.key to 30L,
            skipWorkerNetworkCheck.key to true,
            "on_demand_only_fallback" to true,
        )
        val featureManager = object : FeatureManager {
            @Suppress("UNCHECKED_CAST")
            override fun <T> getFeatureValue(feature: Feature<T>): T =
                (configured[feature.key] ?: feature.defaultValue) as T
        }

        val exp = runBlocking { OmicronExpAdapter.getExp(featureManager) }

        assertEquals(mapOf("http_poll_sec" to "30", "skip_worker_check" to "1", "http_fallback" to "1"), exp)
    }
}
