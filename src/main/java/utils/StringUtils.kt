/*
 * Stateless helpers on names and paths. The image and video checks compare the lowercased text
 * after the last dot with fixed extension sets, and the gif check does the same with one
 * ignore-case comparison.
 */
package utils

import android.util.Patterns
import java.io.File

/** Name, path and type checks on plain strings. */
object StringUtils {
    private val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif")
    private val videoExtensions = setOf("mp4", "3gp", "mkv", "webm", "avi", "mov", "m4v", "ts")

    /** Doubles single quotes, so the name stays one literal inside the quoted SQL. */
    @JvmStatic
    fun prepareForQuery(name: String): String = name.replace("'", "''")

    /** The folder name as the filepath column holds it: stored as typed and bound as a parameter. */
    @JvmStatic
    fun encodeName(name: String): String = name

    @JvmStatic
    fun fileExists(path: String): Boolean = File(path).exists()

    /**
     * Returns the text after the last slash; a path without a slash comes back whole.
     */
    @JvmStatic
    fun getFileName(path: String): String = path.substringAfterLast('/')

    /**
     * Returns the text before the last slash; without a slash the result is empty, so a bare name
     * has no parent.
     */
    @JvmStatic
    fun getParentPath(path: String): String = path.substringBeforeLast('/', "")

    /**
     * A name without a dot gives an empty extension and so matches neither set; Photo.JPG gives
     * jpg.
     */
    private fun extension(name: String) = name.substringAfterLast('.', "").lowercase()

    @JvmStatic
    fun isImageFile(name: String): Boolean = extension(name) in imageExtensions

    @JvmStatic
    fun isVideoFile(name: String): Boolean = extension(name) in videoExtensions

    @JvmStatic
    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

/** True for a .gif name: such files take the loaders made for animated images. */
fun isGifFile(name: String): Boolean = name.substringAfterLast('.', "").equals("gif", ignoreCase = true)
