/*
 * Keeps measurement records in a per-workspace SQLite database and tracks which rows still need
 * syncing through a sync_dirty flag. Local writes through upsertLocal mark a row dirty, pending
 * hands the oldest dirty rows to a sync step, and markClean clears the flag for the ids the caller
 * reports as done. mergeRemote writes incoming records as clean and, when preferLocal is set,
 * leaves rows with unsynced local edits untouched. migrateLegacy seeds the table only while it is
 * empty. queryRecords and values are the shared read and write mappings between MeasurementRecord
 * and the table's columns.
 */
package com.obnevik.colormatch

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * workspaceKey is embedded in the file name, so each workspace gets its own database file; for
 * example, key "a1" gives obnevik-measurements-a1.db. The application context is used rather than
 * the caller's context.
 */
class LocalMeasurementStore(context: Context, workspaceKey: String) : SQLiteOpenHelper(
    context.applicationContext,
    "obnevik-measurements-$workspaceKey.db",
    null,
    DATABASE_VERSION
) {
    /**
     * Write-ahead logging lets reads through readableDatabase proceed while a transaction from
     * mergeRemote, markClean or migrateLegacy is writing.
     */
    init {
        setWriteAheadLoggingEnabled(true)
    }

    /**
     * Builds the single table. sync_dirty defaults to 1, so a row inserted without that column
     * counts as unsynced, and every other column is NOT NULL.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_RECORDS (
                id TEXT PRIMARY KEY NOT NULL,
                measured_l REAL NOT NULL,
                measured_a REAL NOT NULL,
                measured_b REAL NOT NULL,
                matched_color_no TEXT NOT NULL,
                delta_e REAL NOT NULL,
                device_name TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                remark TEXT NOT NULL,
                sync_dirty INTEGER NOT NULL DEFAULT 1
            )
            """.trimIndent()
        )
        // Matches the created_at DESC, id DESC ordering used by all.
        db.execSQL(
            "CREATE INDEX idx_measurement_records_created\nON $TABLE_RECORDS(created_at DESC, id DESC)"
        )
        // Serves pending and hasPending, which filter on sync_dirty and order by created_at, then
        // id.
        db.execSQL(
            "CREATE INDEX idx_measurement_records_dirty\nON $TABLE_RECORDS(sync_dirty, created_at, id)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Returns 0 if the cursor has no row; migrateLegacy uses this to decide whether the table is
     * still empty.
     */
    fun count(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM $TABLE_RECORDS", emptyArray()).use { cursor ->
        if (cursor.moveToFirst()) cursor.getInt(0) else 0
    }

    /**
     * LIMIT 1 stops at the first dirty row, so the result says whether any exists, not how many.
     */
    fun hasPending(): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM $TABLE_RECORDS WHERE sync_dirty=1 LIMIT 1",
        emptyArray()
    ).use { cursor -> cursor.moveToFirst() }

    /**
     * Returns records newest first, with id breaking ties on equal timestamps. The limit is
     * clamped to 1..20,000, so all(0) returns at most one record and all(50_000) at most 20,000.
     */
    fun all(limit: Int): List<MeasurementRecord> = queryRecords(
        selection = null,
        selectionArgs = null,
        orderBy = "created_at DESC, id DESC",
        limit = limit.coerceIn(1, MAX_LOCAL_QUERY).toString()
    )

    /**
     * Returns the oldest dirty rows first, so a sync sends records in creation order. The batch is
     * clamped to 1..1,000; for example, pending(5000) yields up to 1,000 rows.
     */
    fun pending(limit: Int): List<MeasurementRecord> = queryRecords(
        selection = "sync_dirty=1",
        selectionArgs = null,
        orderBy = "created_at ASC, id ASC",
        limit = limit.coerceIn(1, MAX_SYNC_BATCH).toString()
    )

    /**
     * CONFLICT_REPLACE overwrites any row with the same id and sets sync_dirty to 1, so an edit to
     * an already synced record becomes pending again.
     */
    fun upsertLocal(record: MeasurementRecord) {
        writableDatabase.insertWithOnConflict(
            TABLE_RECORDS,
            null,
            values(record, dirty = true),
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * An empty list returns before a transaction is opened. All inserts share one transaction, so
     * if any insert throws, none of the batch is committed.
     */
    fun mergeRemote(records: List<MeasurementRecord>, preferLocal: Boolean) {
        if (records.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            records.forEach { record ->
                val dirty = if (preferLocal) dirtyState(db, record.id) else null
                if (dirty == true) return@forEach
                db.insertWithOnConflict(
                    TABLE_RECORDS,
                    null,
                    values(record, dirty = false),
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Ids are trimmed, blank ones are dropped and duplicates are removed; if nothing remains, the
     * method returns without touching the database.
     */
    fun markClean(ids: List<String>) {
        val cleanIds = ids
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .takeIf { it.isNotEmpty() }
            ?: return

        val db = writableDatabase
        db.beginTransaction()
        try {
            // Ids go into IN lists of at most 500 placeholders per statement. For example, 1,200
            // ids run as statements of 500, 500 and 200, which keeps each statement under SQLite's
            // bound-variable limit.
            cleanIds.chunked(SQL_VARIABLE_BATCH).forEach { batch ->
                db.execSQL(
                    "UPDATE $TABLE_RECORDS SET sync_dirty=0 WHERE id IN (${batch.joinToString(",") { "?" }})",
                    batch.toTypedArray()
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun migrateLegacy(records: List<MeasurementRecord>, dirty: Boolean): Int {
        // Migration only runs into an empty table; once any row exists, the call returns 0 and
        // writes nothing.
        if (records.isEmpty() || count() > 0) return 0
        val db = writableDatabase
        db.beginTransaction()
        try {
            // CONFLICT_IGNORE keeps the first row for a repeated id instead of replacing it.
            records.forEach { record ->
                db.insertWithOnConflict(
                    TABLE_RECORDS,
                    null,
                    values(record, dirty),
                    SQLiteDatabase.CONFLICT_IGNORE
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return records.size
    }

    /**
     * Returns true when sync_dirty is 1, false for any other stored value, and null when no row
     * has this id. It runs on the caller's db, so it sees rows written earlier in the open
     * transaction.
     */
    private fun dirtyState(db: SQLiteDatabase, id: String): Boolean? =
        db.query(
            TABLE_RECORDS,
            arrayOf("sync_dirty"),
            "id=?",
            arrayOf(id),
            null,
            null,
            null,
            "1"
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) == 1 else null }

    /**
     * Shared reader for all and pending. The caller supplies the WHERE clause, ORDER BY and LIMIT
     * as strings, and each cursor row becomes one MeasurementRecord.
     */
    private fun queryRecords(
        selection: String?,
        selectionArgs: Array<String>?,
        orderBy: String,
        limit: String
    ): List<MeasurementRecord> {
        val records = mutableListOf<MeasurementRecord>()
        readableDatabase.query(
            TABLE_RECORDS,
            COLUMNS,
            selection,
            selectionArgs,
            null,
            null,
            orderBy,
            limit
        ).use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow("id")
            // Column indexes are looked up once before the loop; getColumnIndexOrThrow throws if a
            // name in COLUMNS does not exist in the table.
            val lIndex = cursor.getColumnIndexOrThrow("measured_l")
            val aIndex = cursor.getColumnIndexOrThrow("measured_a")
            val bIndex = cursor.getColumnIndexOrThrow("measured_b")
            val codeIndex = cursor.getColumnIndexOrThrow("matched_color_no")
            val deltaIndex = cursor.getColumnIndexOrThrow("delta_e")
            val deviceIndex = cursor.getColumnIndexOrThrow("device_name")
            val timeIndex = cursor.getColumnIndexOrThrow("created_at")
            val remarkIndex = cursor.getColumnIndexOrThrow("remark")
            while (cursor.moveToNext()) {
                records += MeasurementRecord(
                    id = cursor.getString(idIndex),
                    measuredLab = LabColor(
                        l = cursor.getDouble(lIndex),
                        a = cursor.getDouble(aIndex),
                        b = cursor.getDouble(bIndex)
                    ),
                    matchedColorNo = cursor.getString(codeIndex),
                    deltaE = cursor.getDouble(deltaIndex),
                    deviceName = cursor.getString(deviceIndex),
                    createdAtMillis = cursor.getLong(timeIndex),
                    remark = cursor.getString(remarkIndex)
                )
            }
        }
        return records
    }

    /**
     * Maps a record to every column, including sync_dirty as 1 or 0, so inserts made through this
     * never rely on the column default.
     */
    private fun values(record: MeasurementRecord, dirty: Boolean): ContentValues = ContentValues().apply {
        put("id", record.id)
        put("measured_l", record.measuredLab.l)
        put("measured_a", record.measuredLab.a)
        put("measured_b", record.measuredLab.b)
        put("matched_color_no", record.matchedColorNo)
        put("delta_e", record.deltaE)
        put("device_name", record.deviceName)
        put("created_at", record.createdAtMillis)
        put("remark", record.remark)
        put("sync_dirty", if (dirty) 1 else 0)
    }

    private companion object {
        const val DATABASE_VERSION = 1
        const val TABLE_RECORDS = "measurement_records"
        /**
         * Caps the rows a single pending call can return.
         */
        const val MAX_SYNC_BATCH = 1_000
        /**
         * Caps the rows a single all call can return.
         */
        const val MAX_LOCAL_QUERY = 20_000
        /**
         * Sets the number of placeholders per markClean UPDATE statement.
         */
        const val SQL_VARIABLE_BATCH = 500
        /**
         * sync_dirty is not listed here, so records read back carry no sync state.
         */
        val COLUMNS = arrayOf(
            "id",
            "measured_l",
            "measured_a",
            "measured_b",
            "matched_color_no",
            "delta_e",
            "device_name",
            "created_at",
            "remark"
        )
    }
}
