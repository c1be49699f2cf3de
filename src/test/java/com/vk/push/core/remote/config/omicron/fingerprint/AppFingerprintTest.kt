package com.vk.push.core.remote.config.omicron.fingerprint

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppFingerprintTest {

    @Test
    fun collectAddsTheAppsPackageBuildAndVersionToWhatIsThere() {
        val fingerprint: OmicronFingerprint = AppFingerprint(RuntimeEnvironment.getApplication())
        val result = hashMapOf<String, Any>("os" to "android")

        fingerprint.collect(result)

        assertEquals(
            mapOf("os" to "android", "app_id" to "ru.galvolor.app", "app_build" to 1, "app_version" to "1.0"),
            result,
        )
    }
}
