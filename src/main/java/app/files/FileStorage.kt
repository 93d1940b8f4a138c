/*
 * Finds where the locker may live: the primary external storage plus each removable volume, worked
 * out from the app's external files folders. The rest handles the storage grant: checking
 * all-files access or a persisted tree grant on the primary root, and opening the system folder
 * picker through BaseActivity.launchForResult. The root and path helpers all return this same list
 * or the default root.
 */
package app.files

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import androidx.activity.result.ActivityResult
import app.gallery.folder.BaseActivity

/**
 * Storage roots and paths. A root is the primary external storage or a removable volume; each
 * root may hold the locker folder. Java callers use FileStorage.INSTANCE.
 */
object FileStorage {
    /**
     * Authority of the system's external storage documents provider; its document id "primary:" is
     * the primary storage root.
     */
    private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"

    /** The primary external storage, e.g. "/storage/emulated/0": the default root. */
    fun getDefaultStorageRoot(context: Context): String = Environment.getExternalStorageDirectory().absolutePath

    fun getRootPath(context: Context): String = getDefaultStorageRoot(context)

    /**
     * The default root first, then each mounted removable volume (the part of its app files
     * folder before "/Android/data/").
     */
    fun getStorageRoots(context: Context): ArrayList<String> {
        // The default root goes first, so index 0 is always the primary storage.
        val roots = arrayListOf(getDefaultStorageRoot(context))
        context.getExternalFilesDirs(null).forEach { dir ->
            val path = dir?.absolutePath ?: return@forEach
            // E.g. "/storage/ABCD-1234/Android/data/<package>/files" gives "/storage/ABCD-1234"; a
            // null entry for a volume that isn't mounted is skipped, and the primary volume's
            // prefix is already listed.
            val end = path.indexOf("/Android/data/")
            if (end > 0 && path.substring(0, end) !in roots) roots.add(path.substring(0, end))
        }
        return roots
    }

    fun getStoragePaths(context: Context): ArrayList<String> = getStorageRoots(context)

    fun getFolderPaths(context: Context): ArrayList<String> = getStorageRoots(context)

    private fun primaryTreeUri(): Uri = DocumentsContract.buildTreeDocumentUri(EXTERNAL_STORAGE_AUTHORITY, "primary:")

    /** Moving files of the primary storage needs a grant (scoped storage, Android 11 and later). */
    fun needsStorageGrant(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    /** Nothing to ask: all-files access (MANAGE_EXTERNAL_STORAGE) or the storage grant is held. */
    fun hasStorageAccess(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) return true
        // Only a write grant on exactly the primary root counts; a grant on a subfolder has a
        // different URI and does not match.
        return context.contentResolver.persistedUriPermissions.any { it.isWritePermission && it.uri == primaryTreeUri() }
    }

    /** Whether the folder the user picked is the root of the primary storage (what the grant needs). */
    fun isPrimaryStorageRoot(context: Context, uri: Uri): Boolean = try {
        // getTreeDocumentId throws for a URI that is not a tree URI; that case answers false.
        uri.authority == EXTERNAL_STORAGE_AUTHORITY && DocumentsContract.getTreeDocumentId(uri) == "primary:"
    } catch (e: Exception) {
        false
    }

    /** Keeps the picked folder's read and write grant across restarts. */
    fun takeUriPermission(context: Context, uri: Uri) {
        context.contentResolver.takePersistableUriPermission(
            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
    }

    /** Opens the folder picker at [initialUri] (the primary storage root when null); [callback] gets the result. */
    fun requestStorageAccess(activity: BaseActivity, initialUri: Uri?, callback: (ActivityResult) -> Unit) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        )
        // The starting place is a document URI, not a tree URI; without one the picker opens at
        // the primary root.
        intent.putExtra(
            DocumentsContract.EXTRA_INITIAL_URI,
            initialUri ?: DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_AUTHORITY, "primary:")
        )
        activity.launchForResult(intent, callback)
    }

    fun pickStorageFolder(activity: BaseActivity, callback: (ActivityResult) -> Unit) =
        requestStorageAccess(activity, null, callback)
}
