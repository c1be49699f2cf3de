package com.vk.push.core.feature

/**
 * One remotely tunable setting: [key] names it in the remote configuration, [defaultValue] holds
 * while the configuration gives no value.
 */
class Feature<T>(
    val key: String,
    val defaultValue: T,
)
