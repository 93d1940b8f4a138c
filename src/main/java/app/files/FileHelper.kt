/*
 * Plain java.io file operations behind the locker's moves, copies and deletes, each reporting
 * success as a Boolean instead of throwing. moveFile falls back on copyFile between volumes, and
 * the delete helpers count a file that is already gone as success.
 */
package app.files

import android.content.Context
import java.io.File

/**
 * Every file operation of the app: moving files into and out of the locker folder, copies for
 * sharing, deletes, and folder creation. Results are true when the file is where it should be.
 */
object FileHelper {

    /** Copies [src] to [dst] (parent folders made first); false when the copy fails. */
    fun copyFile(src: String, dst: String): Boolean {
        return try {
            val target = File(dst)
            target.parentFile?.mkdirs()
            // overwrite = true replaces an existing target; a missing source or an unwritable
            // target throws and ends as false.
            File(src).copyTo(target, overwrite = true)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Moves [src] to [dst]: a rename when both lie on one volume, else a copy followed by the
     * delete of the source. The source stays when the copy fails.
     */
    fun moveFile(context: Context?, src: String, dst: String): Boolean {
        val source = File(src)
        if (!source.exists()) return false
        val target = File(dst)
        target.parentFile?.mkdirs()
        // renameTo fails between volumes, e.g. from the primary storage to a removable card; the
        // copy path then takes over.
        if (source.renameTo(target)) return true
        if (!copyFile(src, dst)) return false
        source.delete()
        return true
    }

    /** Deletes one file; true when it is gone. */
    fun deleteFile(context: Context?, path: String): Boolean {
        val file = File(path)
        // A missing file counts as deleted, so deleting twice still returns true.
        return !file.exists() || file.delete()
    }

    /** Deletes a folder with everything in it. */
    fun deleteFolder(context: Context, path: String): Boolean = delete(File(path))

    /** Deletes a file, or a folder with everything in it; true when nothing is left. */
    fun delete(file: File): Boolean = !file.exists() || file.deleteRecursively()

    /** Makes [dir] with its parents; true when it exists afterwards. */
    fun createDirectory(context: Context?, dir: File): Boolean = dir.isDirectory || dir.mkdirs()

    /** Makes a locker folder (dot-named, so media scans and galleries skip it). */
    fun createHiddenFolder(context: Context?, dir: File): Boolean = createDirectory(context, dir)
}
