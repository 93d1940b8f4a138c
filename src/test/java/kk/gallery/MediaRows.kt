package kk.gallery

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * The device media store for tests (authority "media"): content://media/external/<table>/media[/id]
 * answers from an in-memory table (images, video; docs has no _data column), sorted as asked.
 */
class MediaRows : ContentProvider() {
    /**
     * create(null) opens a database that lives in memory only.
     */
    private val db = SQLiteDatabase.create(null)

    override fun onCreate(): Boolean {
        for (table in listOf("images", "video")) db.execSQL(
            "create table $table(_id integer primary key, _data text, _display_name text, bucket_id integer, " +
                "bucket_display_name text, relative_path text, date_added integer, date_modified integer)"
        )
        db.execSQL("create table docs(_id integer primary key, _display_name text)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        uri.pathSegments.getOrNull(3).let { id ->
            db.query(uri.pathSegments[1], projection, if (id == null) selection else "_id=$id", if (id == null) args else null, null, null, order)
        }

    /**
     * The row id from db.insert is appended to the given uri.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert(uri.pathSegments[1], null, values))
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
