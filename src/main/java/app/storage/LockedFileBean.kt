package app.storage

/**
 * One locked (or device) file. fileId is also the file's name inside the locker folder;
 * folderName is the album it belongs to; isImage tells images from videos.
 */
data class LockedFileBean(
    var fileId: String = "",
    var folderName: String = "",
    var fileName: String = "",
    var duration: String = "",
    var fileSize: String = "",
    var isImage: Boolean = false,
    var isSelected: Boolean = false,
    var filePath: String = "",
    var uriString: String? = null,
    var relativePath: String? = null,
    var position: Int = 0
)
