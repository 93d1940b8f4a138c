/*
 * Refills allImages from the database for the current mode and folder.
 */
package kk.gallery

import app.storage.LockedFileDatabase
import app.storage.PreferencesKt.getSortOrder

fun LockedGridViewActivity.loadImages(): Boolean {
    allImages.clear()
    // The result is true only if the query returned at least one file. The last query argument is
    // false only when the stored sort order is 5.
    return allImages.addAll(
        LockedFileDatabase.getLockedFiles(this, isImageMode, folderName, getSortOrder(this) != 5)
    )
}
