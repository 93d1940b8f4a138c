/*
 * Plain holder with no logic; flagged stays null until a caller sets it.
 */
package app.storage

/** A folder (album) with its files; flagged marks device folders on the default storage root. */
class FolderState {
    var name: String = ""
    var items: ArrayList<LockedFileBean> = ArrayList()
    var flagged: Boolean? = null
}
