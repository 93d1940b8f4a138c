package app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.view.View
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File

/** Dialogs, toasts, intents, preferences access, OS/device checks and media scans. */
object DialogUtils {
    private const val KEY_PURCHASED = "is_purchased"

    /** The app's preferences: the default file, which the settings screen writes too. */
    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    @JvmStatic
    fun isAndroidQOrLater(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** Cleartext traffic is off by default from Android P, so the mail service is reached over https there. */
    fun useHttps(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    /** Android 11+ scoped storage: files under the main storage need a folder grant to be moved. */
    fun isMainStorageMode(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    /** Records the purchase state the billing refresh reports ("Success" or "failed"); shows nothing. */
    fun awaitMessage(context: Context, result: String) {
        getPreferences(context).edit().putBoolean(KEY_PURCHASED, result == "Success").apply()
    }

    fun isPurchased(context: Context): Boolean = getPreferences(context).getBoolean(KEY_PURCHASED, false)

    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /** A short note that also outlives a screen that finishes right after. */
    fun showMessage(context: Context, message: String) = showToast(context, message)

    fun showError(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /** A titled message with one OK button; onOk runs when it is pressed. */
    fun showMessage(context: Context, title: String, message: String, onOk: (() -> Unit)? = null) {
        MaterialAlertDialogBuilder(context).setTitle(title).setMessage(message).setCancelable(onOk == null)
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk?.invoke() }.show()
    }

    fun showDialog(context: Context, title: String, message: String, onOk: (() -> Unit)? = null) =
        showMessage(context, title, message, onOk)

    fun showInfoDialog(context: Context, title: String, message: String) = showMessage(context, title, message)

    fun showAlert(context: Context, title: String, message: String, onOk: (() -> Unit)? = null) =
        showMessage(context, title, message, onOk)

    /** Asks before an action: the positive button runs onConfirm, cancel just closes. */
    fun showConfirmDialog(context: Context, title: String, message: String, positiveText: String, onConfirm: () -> Unit) {
        MaterialAlertDialogBuilder(context).setTitle(title).setMessage(message)
            .setPositiveButton(positiveText) { _, _ -> onConfirm() }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    fun newIntent(context: Context, cls: Class<*>): Intent = Intent(context, cls)

    fun createIntent(context: Context, cls: Class<*>): Intent = newIntent(context, cls)

    fun openActivity(context: Context, cls: Class<*>) = context.startActivity(newIntent(context, cls))

    fun isConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun isBiometricAvailable(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS

    fun isCameraAvailable(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    /** True when the app declares CAMERA: camera intents then need the permission granted. */
    fun shouldCheckCameraPermission(context: Context): Boolean =
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions?.contains(Manifest.permission.CAMERA) == true

    fun isWideScreen(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** Screen size class: 1 small, 2 normal, 3 large, 4 xlarge. */
    fun getGridSize(context: Context): Int =
        context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

    fun hideSystemBars(activity: Activity, view: View) {
        WindowCompat.getInsetsController(activity.window, view).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    fun toggleOrientation(activity: Activity) {
        activity.requestedOrientation =
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    /** Lets the media store index the paths again (new files appear, gone ones are dropped). */
    fun scanMediaFiles(context: Context, paths: List<String>) {
        if (paths.isNotEmpty()) MediaScannerConnection.scanFile(context, paths.toTypedArray(), null, null)
    }

    fun notifyFilesUnlocked(context: Context, paths: List<String>) = scanMediaFiles(context, paths)

    /** Video duration in milliseconds, as the database keeps it ("0" when unreadable). */
    fun getVideoDuration(context: Context, path: String): String {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0"
        } catch (e: RuntimeException) {
            "0"
        } finally {
            retriever.release()
        }
    }

    fun getFileDuration(context: Context, path: String): String = getVideoDuration(context, path)

    /** File size in bytes, as the database keeps it. */
    fun getFileSize(context: Context, path: String): String = File(path).length().toString()
}
