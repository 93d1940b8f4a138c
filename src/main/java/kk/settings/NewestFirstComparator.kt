package kk.settings

import java.io.File
import java.util.Comparator

/** Orders files by last-modified time, newest first. */
class NewestFirstComparator : Comparator<File> {
    /**
     * Arguments are swapped, so larger timestamps sort first.
     */
    override fun compare(file: File, file2: File): Int {
        return compareValues(file2.lastModified(), file.lastModified())
    }
}
