/*
 * Creates the three tables of the version-1 schema on first open; every column is text, so sizes
 * and durations are stored as strings.
 */
package app.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The app's database "filelock": locked files, the recycle bin and the PIN. */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "filelock", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // Both tables get the same columns, so a row read from one fits the other column for
        // column.
        for (table in listOf("lockedfiles", "trashtable")) {
            db.execSQL(
                "create table $table (fileid text, filepath text, filename text, thumbnailpath text, " +
                    "duration text, filesize text, type text)"
            )
        }
        db.execSQL("create table logininfo (password text, datetxt text)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
