package com.vk.push.core.data.repository

/**
 * Where the SDK hands failures that its owners must hear of even though the SDK handles them itself
 * (such as a refused certificate chain). The host side decides how they are reported.
 */
interface CrashReporterRepository {

    /**
     * Records [throwable]; the caller goes on to throw or handle it as before.
     */
    fun report(throwable: Throwable)
}
