package com.vk.push.core.metrics

/**
 * One custom event for the metrics backend: its [name] and string [params]. A data class, so the
 * DTOs and models that hold it compare it by value.
 */
data class MetricsEvent(
    val name: String,
    val params: Map<String, String> = emptyMap(),
)
