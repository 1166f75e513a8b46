/*
 * Stores try-on tasks and the sign-in session in one SQLite database. Task rows are upserted by id
 * and read newest first, and the user counts as signed in when the session table has any row.
 */
package data

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Owns the app's database; its helper cache reopens after close(). */
class WardrobeRepository(context: Context) {

    /**
     * onCreate runs only when the database file does not exist yet, creating both tables at
     * version 1.
     */
    val cache = object : SQLiteOpenHelper(context, "wardrobe.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE tasks (id TEXT PRIMARY KEY, status TEXT NOT NULL, result TEXT)")
            db.execSQL("CREATE TABLE session (token TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    val isLoggedIn: Boolean
        get() = DatabaseUtils.queryNumEntries(cache.readableDatabase, "session") > 0

    fun tasks(): List<TryOnTask> = query(null, null)

    fun task(id: String): TryOnTask? = query("id = ?", arrayOf(id)).firstOrNull()

    fun saveTask(task: TryOnTask) {
        val values = ContentValues().apply {
            put("id", task.id)
            put("status", task.status)
            put("result", task.result)
        }
        val db = cache.writableDatabase
        // Updates first and inserts only when no row has that id, so saving a task twice keeps one
        // row. An update keeps the row's old rowid and place in the newest-first order, while a
        // new insert appears first.
        if (db.update("tasks", values, "id = ?", arrayOf(task.id)) == 0) {
            db.insert("tasks", null, values)
        }
    }

    /**
     * Sorting by rowid descending returns the last inserted task first; each cursor row becomes
     * one task until moveToNext returns false.
     */
    private fun query(selection: String?, args: Array<String>?): List<TryOnTask> =
        cache.readableDatabase.query("tasks", arrayOf("id", "status", "result"), selection, args, null, null, "rowid DESC").use { cursor ->
            generateSequence { if (cursor.moveToNext()) TryOnTask(cursor.getString(0), cursor.getString(1), cursor.getString(2)) else null }.toList()
        }
}
