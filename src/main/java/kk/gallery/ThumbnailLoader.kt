package kk.gallery

import app.storage.MediaFileItem
import app.storage.loadCenterCropImage
import app.storage.loadImageNoDiskCache
import textutil.StringUtils

/**
 * Loads one grid thumbnail. The type check reads item.fileName, while the path and cache key both
 * use fileId.
 */
suspend fun ThumbnailLoader(
    activity: LockedGridViewActivity,
    item: MediaFileItem,
    holder: LockedGridViewActivity.ImageAdapter.ItemHolder
) {

    val fileName = item.fileId

    val root = activity.findLockerRootSuspend(fileName)

    val filePath = root + "/.nimbus_gallerylocker/" + fileName

    val imageView = holder.binding.imageview1

    if (StringUtils.isImageFile(item.fileName)) {
        loadImageNoDiskCache(activity, filePath, imageView, fileName)
    } else {
        loadCenterCropImage(activity, filePath, imageView, fileName)
    }

}
