package com.vk.push.core.metrics.internal.data.repository

import com.vk.push.common.Logger
import com.vk.push.core.metrics.MetricsEvent
import com.vk.push.core.metrics.internal.data.dto.PersistentMetricsEventDtoFactory
import com.vk.push.core.metrics.internal.data.mapper.PersistentMetricsEventMapper
import com.vk.push.core.metrics.internal.data.source.PersistentMetricsEventDataSource
import com.vk.push.core.metrics.internal.domain.model.PersistentMetricsEvent

/**
 * The stored queue of events; each insert gets a fresh UUID, by which the event is later deleted.
 */
class PersistentMetricsEventRepository internal constructor(
    private val persistentDataSource: PersistentMetricsEventDataSource,
    private val persistentMetricsEventDtoFactory: PersistentMetricsEventDtoFactory,
    private val persistentMetricsEventMapper: PersistentMetricsEventMapper,
    private val logger: Logger,
) {

    fun insert(metricsEvent: MetricsEvent) {
        val dto = persistentMetricsEventDtoFactory.create(metricsEvent)
        persistentDataSource.insert(dto)
        logger.debug("Metrics event ${metricsEvent.name} stored as ${dto.uuid.value}")
    }

    /**
     * Up to [batchSize] events, oldest first.
     */
    fun getFirst(batchSize: Int): List<PersistentMetricsEvent> =
        persistentDataSource.getFirst(batchSize).map(persistentMetricsEventMapper::toModel)

    fun delete(events: List<PersistentMetricsEvent>) {
        persistentDataSource.delete(events.map { it.uuid })
        logger.debug("Deleted ${events.size} metrics events")
    }
}
