/*
 * Suspends while findLockerRootSuspend resolves the root that holds this item, then builds the
 * file's full path under that root. The path goes to one of two loaders for the cell's image view:
 * images skip the disk cache, and everything else is center-cropped.
 */
package kk.gallery

import app.storage.LockedFileBean
import app.storage.loadCenterCropImage
import app.storage.loadImageNoDiskCache
import utils.StringUtils

/**
 * Loads one grid thumbnail. The type check reads item.fileName, while the path and cache key both
 * use fileId.
 */
suspend fun loadThumbnail(
    activity: LockedGridViewActivity,
    item: LockedFileBean,
    holder: LockedGridViewActivity.ImageAdapter.ItemHolder
) {

    val fileName = item.fileId

    val root = activity.findLockerRootSuspend(fileName)

    val filePath = root + "/.acme_gallerylocker/" + fileName

    val imageView = holder.binding.imageview1

    if (StringUtils.isImageFile(item.fileName)) {
        activity.loadImageNoDiskCache(filePath, imageView, fileName)
    } else {
        activity.loadCenterCropImage(filePath, imageView, fileName)
    }

}
