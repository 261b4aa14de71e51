/*
 * Persists correction records as whole JSON payloads in one SQLite table per workspace, keyed by
 * each record's "id" string. Every write goes through valuesFor, which also copies createdAtMillis
 * into a column for ordering. all() returns records newest first. replaceAll swaps the whole table
 * in one transaction, and migrateLegacy uses it to import a legacy array.
 */
package com.obnevik.colormatch

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * The workspace key is part of the database file name, so each key opens a separate database.
 */
internal class LocalCorrectionStore(
    context: Context,
    workspaceKey: String,
) : SQLiteOpenHelper(
    context.applicationContext,
    "obnevik-corrections-$workspaceKey.db",
    null,
    DATABASE_VERSION,
) {
    init {
        setWriteAheadLoggingEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_CORRECTIONS (
                id TEXT PRIMARY KEY NOT NULL,
                payload_json TEXT NOT NULL,
                created_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // The index matches the ordering that all() uses: newest created_at first, with id
        // breaking ties.
        db.execSQL(
            "CREATE INDEX idx_${TABLE_CORRECTIONS}_created ON $TABLE_CORRECTIONS(created_at DESC, id DESC)",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun count(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM $TABLE_CORRECTIONS", null).use { cursor ->
        if (cursor.moveToFirst()) cursor.getInt(0) else 0
    }

    fun all(): List<JSONObject> {
        val result = mutableListOf<JSONObject>()
        readableDatabase.query(
            TABLE_CORRECTIONS,
            arrayOf("payload_json"),
            null,
            null,
            null,
            null,
            "created_at DESC, id DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A row whose payload fails to parse is skipped rather than failing the whole
                // read.
                runCatching { JSONObject(cursor.getString(0)) }.getOrNull()?.let(result::add)
            }
        }
        return result
    }

    /**
     * A record with an existing id replaces that row.
     */
    fun upsert(record: JSONObject) {
        writableDatabase.insertWithOnConflict(
            TABLE_CORRECTIONS,
            null,
            valuesFor(record),
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    fun replaceAll(records: List<JSONObject>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The delete and the inserts share one transaction, so an exception rolls back to the
            // old rows. When ids repeat, the last record wins.
            db.delete(TABLE_CORRECTIONS, null, null)
            records.forEach { record ->
                db.insertWithOnConflict(
                    TABLE_CORRECTIONS,
                    null,
                    valuesFor(record),
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun delete(recordId: String) {
        writableDatabase.delete(TABLE_CORRECTIONS, "id=?", arrayOf(recordId))
    }

    fun migrateLegacy(records: JSONArray): Int {
        // Migration only fills an empty store. It returns 0 and writes nothing when the array is
        // empty or rows already exist.
        if (records.length() == 0 || count() > 0) return 0
        // Elements that are not JSON objects are dropped, so the returned count covers only
        // imported records.
        val parsed = (0 until records.length()).mapNotNull { index ->
            runCatching { records.getJSONObject(index) }.getOrNull()
        }
        replaceAll(parsed)
        return parsed.size
    }

    private fun valuesFor(record: JSONObject): ContentValues = ContentValues().apply {
        // getString throws when "id" is absent, so a record without an id cannot be stored.
        put("id", record.getString("id"))
        put("payload_json", record.toString())
        // A record without createdAtMillis is stored with 0 and sorts as the oldest.
        put("created_at", record.optLong("createdAtMillis", 0L))
    }

    private companion object {
        const val DATABASE_VERSION = 1
        const val TABLE_CORRECTIONS = "formula_corrections"
    }
}
