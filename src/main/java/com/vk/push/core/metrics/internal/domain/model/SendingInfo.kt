/*
 * Outcome of one batch send, where only Sent and Rejected carry the events concerned.
 */
package com.vk.push.core.metrics.internal.domain.model

sealed class SendingInfo {
    object NothingToSend : SendingInfo()
    data class Sent(val values: List<PersistentMetricsEvent>) : SendingInfo()
    object Failed : SendingInfo()
    data class Rejected(val values: List<PersistentMetricsEvent>) : SendingInfo()
}
