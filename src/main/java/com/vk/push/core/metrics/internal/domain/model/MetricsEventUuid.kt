/*
 * Wraps the string identifier of a stored metrics event.
 */
package com.vk.push.core.metrics.internal.domain.model

@JvmInline
value class MetricsEventUuid(val value: String)
