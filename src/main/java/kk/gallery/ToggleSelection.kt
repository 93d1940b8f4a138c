/*
 * Flips allSelected and brings selectedImages and each item's isSelected flag in line with it.
 */
package kk.gallery

// Selects every item, or clears the whole selection
fun LockedGridViewActivity.toggleSelection() {
    allSelected = !allSelected
    if (allSelected) {
        // The list is cleared first so that items already selected are not added a second time.
        selectedImages.clear()
        for (mediaItem in allImages) {
            mediaItem.isSelected = true
            selectedImages.add(mediaItem)
        }
    } else {
        selectedImages.clear()
        for (mediaItem in allImages) {
            mediaItem.isSelected = false
        }
    }
}
