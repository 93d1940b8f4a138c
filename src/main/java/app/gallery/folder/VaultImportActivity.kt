/*
 * Gates vault moves and camera use behind runtime access checks, running the caller's callback
 * either at once or after the user grants access. The two move methods decide on the IO dispatcher
 * whether a storage folder grant is needed and store the callback in a shared field. When a grant
 * is needed they open the system request on the main thread, whose result flows into
 * handlePickerResult; that method runs the stored callback once a folder is accepted, or reopens
 * the picker. Camera requests keep their own callback, which the permission launcher invokes on
 * grant, and lock-on-resume is switched off before each system screen opens.
 */
package app.gallery.folder

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import app.files.FileStorage
import app.storage.LockedFileBean
import app.ui.DialogUtils
import java.util.ArrayList
import kk.gallery.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import utils.StringUtils

abstract class VaultImportActivity : BaseActivity() {

    /**
     * Kept so the launcher can reach it after the asynchronous result; each
     * requestCameraPermission call overwrites it, so only the latest caller is notified.
     */
    private var cameraCallback : (() -> Unit)? = null
    /**
     * Written by both move methods and read by handlePickerResult; a later move call replaces the
     * callback of any grant still pending.
     */
    private var documentGrantCallback : (() -> Unit)? = null

    // Takes the granted folder permission, or asks the user to pick a folder again.
    private fun handlePickerResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK){
            // A successful result carrying no URI ends here, with no dialog and no callback.
            val uri = result.data?.data
            if (uri != null) {
                // Permission is persisted and the callback run only when isPrimaryStorageRoot
                // accepts the URI; any other choice leads to the retry dialog.
                val isUriHavePermission = FileStorage.isPrimaryStorageRoot(this, uri)
                if (isUriHavePermission) {
                    FileStorage.takeUriPermission(this, uri)
                    documentGrantCallback?.invoke()
                } else {
                    DialogUtils.showConfirmDialog(
                        this,
                        getString(R.string.permission_denied),
                        getString(R.string.choose_other_folder),
                        getString(R.string.tap_to_continue)
                    ) {
                        // The nested picker feeds its result back into this same method, so the
                        // user keeps being asked until an accepted folder is chosen.
                        setLockOnResume(false)
                        FileStorage.pickStorageFolder(this) { result ->
                            handlePickerResult(result)
                        }
                    }
                }
            }
        }
        else{
            // A cancelled or failed pick shows the same retry dialog instead of dropping the move.
            DialogUtils.showConfirmDialog(
                this,
                getString(R.string.permission_denied),
                getString(R.string.choose_other_folder),
                getString(R.string.tap_to_continue)
            ) {
                setLockOnResume(false)
                FileStorage.pickStorageFolder(this) { result ->
                    handlePickerResult(result)
                }
            }
        }
    }

    /**
     * Registered in a property initializer, so registration happens at construction, before the
     * activity starts, as the Activity Result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // On denial nothing is invoked, so the caller's action simply does not run.
            cameraCallback?.invoke()
        }
    }

    fun requestCameraPermission(callback: () -> Unit) {
        cameraCallback = callback
        // With the check switched off, the callback runs synchronously and the launcher is never
        // used.
        if (!DialogUtils.shouldCheckCameraPermission(this)) {
            callback()
            return
        }

        when {
            ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED -> {
                callback()
                return
            }
            else -> {
                setLockOnResume(false)
                permissionLauncher.launch(android.Manifest.permission.CAMERA)
            }
        }
    }

    suspend fun moveItemsToVault(data : ArrayList<LockedFileBean>, callback: () -> Unit){
        withContext(Dispatchers.IO) {
            documentGrantCallback = callback
            val isMainStorageMode = DialogUtils.isMainStorageMode(this@VaultImportActivity)
            // Outside main storage mode, when no grant is required, or when access already exists,
            // the callback runs on Main without inspecting the items.
            if (!isMainStorageMode || !FileStorage.needsStorageGrant(this@VaultImportActivity) || FileStorage.hasStorageAccess(this@VaultImportActivity)) {
                withContext(Dispatchers.Main) {
                    callback.invoke()
                }
                return@withContext
            }
            // A grant is requested only if some item path contains the default storage root; an
            // empty list makes any return false, so the callback runs directly.
            val hasProtectedFiles = data.any {
                it.filePath.contains(FileStorage.getDefaultStorageRoot(this@VaultImportActivity))
            }
            if (!hasProtectedFiles){
                withContext(Dispatchers.Main) {
                    callback.invoke()
                }
                return@withContext
            }
            setLockOnResume(false)
            withContext(Dispatchers.Main) {
                FileStorage.requestStorageAccess(this@VaultImportActivity, null) { result ->
                    handlePickerResult(result)
                }
            }
        }
    }

    suspend fun moveItemToVault(path : String, callback: () -> Unit){
        withContext(Dispatchers.IO) {
            documentGrantCallback = callback
            val isMainStorageMode = DialogUtils.isMainStorageMode(this@VaultImportActivity)
            // An empty path is also treated as needing no grant.
            if (!isMainStorageMode || path.isEmpty() || !FileStorage.needsStorageGrant(this@VaultImportActivity) || FileStorage.hasStorageAccess(this@VaultImportActivity)) {
                withContext(Dispatchers.Main) {
                    callback.invoke()
                }
                return@withContext
            }
            // The path is looked up as a locker file name; since findLockerRoot falls back to the
            // default root, a file found under no root still triggers the grant request.
            val hasProtectedFiles = findLockerRoot(path).contains(FileStorage.getDefaultStorageRoot(this@VaultImportActivity))
            if (!hasProtectedFiles){
                withContext(Dispatchers.Main) {
                    callback.invoke()
                }
                return@withContext
            }
            setLockOnResume(false)
            withContext(Dispatchers.Main) {
                FileStorage.requestStorageAccess(this@VaultImportActivity, null) { result ->
                    handlePickerResult(result)
                }
            }
        }
    }

    // Returns the first storage root whose locker folder holds the file.
    fun findLockerRoot(filename: String): String {
        FileStorage.getStorageRoots(this).forEach {
            val root = it
            val checkPath = "$root/.acme_gallerylocker/$filename"
            if (StringUtils.fileExists(checkPath)) {
                return root
            }
        }
        // Fallback when no root holds the file, so callers always receive a root string.
        return FileStorage.getDefaultStorageRoot(this)
    }

    // Returns the last storage root whose locker folder holds the file.
    suspend fun findLockerRootSuspend(filename: String): String {
        return withContext(Dispatchers.IO) {
            // Empty marks "not found" during the scan; each later match overwrites it.
            var root = ""
            FileStorage.getStorageRoots(this@VaultImportActivity).forEach {
                val checkPath = "$it/.acme_gallerylocker/$filename"
                if (StringUtils.fileExists(checkPath)) {
                    root = it
                }
            }
            if (root.isEmpty()) {
                root = FileStorage.getDefaultStorageRoot(this@VaultImportActivity)
            }
            root
        }
    }

    /**
     * Roots are tested in returned order by prefix, and the first match wins; e.g.
     * "/storage/sd1/a.jpg" with roots ["/storage/emulated/0", "/storage/sd1"] returns
     * "/storage/sd1", while a path under no root maps to the default root.
     */
    fun findStorageRootFor(path: String): String {
        val roots = FileStorage.getStorageRoots(this)
        for (root in roots) {
            if (path.startsWith(root)) {
                return root
            }
        }
        return FileStorage.getDefaultStorageRoot(this)
    }

}
