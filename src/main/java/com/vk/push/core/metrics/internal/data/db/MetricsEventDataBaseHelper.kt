package com.vk.push.core.metrics.internal.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns

/**
 * The queue of events not yet sent. Rows are numbered in insert order by _ID, which is what
 * "oldest first" reads by.
 */
internal class MetricsEventDataBaseHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE ${MetricsEventEntry.TABLE_NAME} (" +
                "${BaseColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${MetricsEventEntry.COLUMN_NAME_UUID} TEXT NOT NULL, " +
                "${MetricsEventEntry.COLUMN_NAME_METRICS_EVENT} BLOB NOT NULL)"
        )
    }

    /**
     * Unsent events are not worth a migration: a new schema starts with an empty queue.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS ${MetricsEventEntry.TABLE_NAME}")
        onCreate(db)
    }

    private companion object {
        const val DATABASE_NAME = "push_metrics_events.db"
        const val DATABASE_VERSION = 1
    }
}
