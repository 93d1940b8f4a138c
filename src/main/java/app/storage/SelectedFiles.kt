package app.storage

/**
 * Hands a list of files from one screen to the next (too large for intent extras). The receiver
 * reads it once and sets it back to null.
 */
object SelectedFiles {
    @JvmStatic
    var fileList: ArrayList<LockedFileBean>? = null

    @JvmName("fileListOf")
    fun getFileList(): ArrayList<LockedFileBean>? = fileList

    @JvmName("fileListTo")
    fun setFileList(list: ArrayList<LockedFileBean>?) {
        fileList = list
    }
}
