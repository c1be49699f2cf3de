/*
 * Names the table and the uuid and serialized event columns holding stored metrics events.
 */
package com.vk.push.core.metrics.internal.data.db

import android.provider.BaseColumns

internal object MetricsEventEntry : BaseColumns {
    const val TABLE_NAME = "metrics_event_table"
    const val COLUMN_NAME_UUID = "uuid"
    const val COLUMN_NAME_METRICS_EVENT = "metrics_event"
}
