/*
 * Returns true while the stored "dialog showed" flag is false, meaning the do-not-lose-files
 * dialog is still pending.
 */
package kk.gallery

import app.storage.PreferencesKt.getDoNotLoseFilesDialogShowed

fun LockedGridViewActivity.isDoNotLoseFilesDialogPending(): Boolean {
    return !getDoNotLoseFilesDialogShowed(this)
}
