package com.vk.push.core.metrics.internal.data.source

import android.content.ContentValues
import android.database.SQLException
import android.provider.BaseColumns
import com.vk.push.common.Logger
import com.vk.push.core.metrics.MetricsException
import com.vk.push.core.metrics.internal.data.db.MetricsEventDataBaseHelper
import com.vk.push.core.metrics.internal.data.db.MetricsEventEntry
import com.vk.push.core.metrics.internal.data.dto.PersistentMetricsEventDto
import com.vk.push.core.metrics.internal.domain.model.MetricsEventUuid

/**
 * SQLite failures leave here as [MetricsException.MetricsDbError], so callers handle one type.
 */
internal class PersistentMetricsEventDataSource(
    private val metricsEventDataBaseHelper: MetricsEventDataBaseHelper,
    private val logger: Logger,
) {

    /**
     * Throws [MetricsException.SaveMetricsEventError] when SQLite reports the row as not inserted.
     */
    fun insert(dto: PersistentMetricsEventDto) {
        val values = ContentValues().apply {
            put(MetricsEventEntry.COLUMN_NAME_UUID, dto.uuid.value)
            put(MetricsEventEntry.COLUMN_NAME_METRICS_EVENT, dto.serializedMetricsEvent)
        }
        val rowId = dbCall("insert") {
            metricsEventDataBaseHelper.writableDatabase.insert(MetricsEventEntry.TABLE_NAME, null, values)
        }
        if (rowId == -1L) {
            throw MetricsException.SaveMetricsEventError("Metrics event ${dto.uuid.value} was not stored")
        }
    }

    /**
     * Up to [limit] entries, oldest first.
     */
    fun getFirst(limit: Int): List<PersistentMetricsEventDto> = dbCall("query") {
        metricsEventDataBaseHelper.readableDatabase.query(
            MetricsEventEntry.TABLE_NAME,
            arrayOf(MetricsEventEntry.COLUMN_NAME_UUID, MetricsEventEntry.COLUMN_NAME_METRICS_EVENT),
            null,
            null,
            null,
            null,
            "${BaseColumns._ID} ASC",
            limit.toString(),
        ).use { cursor ->
            val entries = ArrayList<PersistentMetricsEventDto>(cursor.count)
            while (cursor.moveToNext()) {
                entries += PersistentMetricsEventDto(
                    uuid = MetricsEventUuid(cursor.getString(0)),
                    serializedMetricsEvent = cursor.getBlob(1),
                )
            }
            entries
        }
    }

    /**
     * In one transaction, so a failure leaves none of [uuids] deleted rather than some.
     */
    fun delete(uuids: List<MetricsEventUuid>) {
        dbCall("delete") {
            val db = metricsEventDataBaseHelper.writableDatabase
            db.beginTransaction()
            try {
                uuids.forEach { uuid ->
                    db.delete(
                        MetricsEventEntry.TABLE_NAME,
                        "${MetricsEventEntry.COLUMN_NAME_UUID} = ?",
                        arrayOf(uuid.value),
                    )
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    private inline fun <T> dbCall(operation: String, block: () -> T): T =
        try {
            block()
        } catch (e: SQLException) {
            logger.error("Metrics event $operation failed", e)
            throw MetricsException.MetricsDbError("Metrics event $operation failed", e)
        }
}
