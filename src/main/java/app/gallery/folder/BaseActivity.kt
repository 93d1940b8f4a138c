/*
 * Shared lifecycle logic that decides, each time the app returns to the foreground, whether the
 * current screen is covered by a lock screen, and that runs the unlock flow on the lock screens
 * themselves. A screen clears lockOnResume before leaving; onStart copies it into lockOnReturn and
 * re-arms it, checkLockState turns that copy into lockPending, and applyLock consumes the flag and
 * starts the lock screen. The shared returnAfterUnlock flag tells the lock screen to finish back
 * to the covered screen.
 */
package app.gallery.folder

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.files.FileStorage
import app.storage.PreferencesKt.getIntruderSelfie
import app.storage.PreferencesKt.getPatternLock
import app.storage.PreferencesKt.getPinAlreadyCreated
import app.storage.PreferencesKt.getRecoveryMail
import app.storage.PreferencesKt
import app.storage.hasCameraPermission
import app.storage.openAllFilesAccessSettings
import app.storage.restartToLockedGallery
import app.ui.isHostLocked
import kk.lockutils.PatternActivity
import kk.lockutils.PinActivity
import kk.lockutils.RecoveryEmailActivity
import utils.AppLogger
import java.io.File

/**
 * Base of every screen. Holds the lock on return: MyApp calls checkLockState() and applyLock()
 * when the app comes back to the foreground; the screen is then covered by the lock screen unless
 * it turned the lock off with setLockOnResume(false) before leaving for a child screen, picker,
 * camera or share sheet. On the lock screens (PinActivity, PatternActivity) the same calls show the
 * login UI, and onPinAccepted() leads on after a right PIN or pattern.
 */
open class BaseActivity : AppCompatActivity() {
    /** Lock when the app comes back to this screen; set by the screen, re-armed at each start. */
    private var lockOnResume = true
    /** lockOnResume as it was when this start began (before the screen re-arms it). */
    private var lockOnReturn = true
    /**
     * Set by checkLockState and cleared by applyLock, so one return to the foreground starts at
     * most one lock screen.
     */
    private var lockPending = false
    /**
     * Limits the fingerprint prompt to one request per showing of a lock screen; clearPinEntry
     * resets it.
     */
    private var biometricAsked = false
    /**
     * Only one result can be awaited: a second launchForResult before the first result replaces
     * the first callback.
     */
    private var resultCallback: ((ActivityResult) -> Unit)? = null
    private var accessCallback: ((Boolean) -> Unit)? = null

    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val callback = resultCallback
        // Cleared before the call so the callback may itself launch again and store a new
        // callback.
        resultCallback = null
        callback?.invoke(r)
    }

    private val storagePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            accessCallback?.invoke(granted)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = handleBackPressed()
        })
    }

    override fun onStart() {
        // E.g. a screen calls setLockOnResume(false) and opens the picker; on its return
        // lockOnReturn is false (no lock this time) and lockOnResume is true again, so the next
        // time the user leaves, the lock shows.
        lockOnReturn = lockOnResume
        lockOnResume = true
        super.onStart()
    }

    override fun onRestart() {
        super.onRestart()
        // A lock screen returning from the background starts from an empty entry and may ask for
        // the fingerprint again.
        if (isHostLocked()) clearPinEntry()
    }

    override fun onResume() {
        super.onResume()
        if (isHostLocked()) {
            showLoginUI()
            askBiometricOnce()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            handleBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Starts [intent] for a result; [callback] gets it (callers pass its code to handleResultCode). */
    fun launchForResult(intent: Intent, callback: (ActivityResult) -> Unit) {
        resultCallback = callback
        resultLauncher.launch(intent)
    }

    /** A child screen opened with the lock turned off is back: the lock on return works again. */
    open fun handleResultCode(resultCode: Int) {
        setLockOnResume(true)
    }

    /** false: coming back to this screen from outside the app does not show the lock screen. */
    fun setLockOnResume(enabled: Boolean) {
        lockOnResume = enabled
    }

    /** Keeps the screen out of screenshots and the recent-apps preview. */
    fun setSecureMode(enabled: Boolean) {
        if (enabled) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    fun setupActionBar(actionBar: ActionBar?) {
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)
    }

    /** Back and the toolbar's up button. A lock screen covering another screen leaves the app instead. */
    open fun handleBackPressed() {
        // finishAffinity closes the whole task, so back on a covering lock screen cannot reveal
        // the screen beneath without unlocking.
        if (returnAfterUnlock && isHostLocked()) {
            returnAfterUnlock = false
            finishAffinity()
        } else finish()
    }

    /** Called by MyApp when the app comes to the foreground on this screen. */
    fun checkLockState() {
        // A lock screen always locks; another screen locks only if its lock was armed when this
        // start began and a PIN exists, since without a PIN there is nothing to unlock with.
        lockPending = isHostLocked() || (lockOnReturn && getPinAlreadyCreated(this))
    }

    fun applyLock() {
        // Does nothing unless checkLockState ran first and found that a lock is needed.
        if (!lockPending) return
        lockPending = false
        showLoginUI()
        if (isHostLocked()) askBiometricOnce()
    }

    /** On a lock screen: reveal the PIN/pattern input. Here: cover this screen with the lock screen. */
    open fun showLoginUI() {
        // Set before the lock screen starts so its onPinAccepted finishes back here; the companion
        // shares the flag across all screens.
        returnAfterUnlock = true
        val screen = if (getPatternLock(this)) PatternActivity::class.java else PinActivity::class.java
        startActivity(Intent(this, screen))
    }

    /** Right PIN or pattern: back to the covered screen, else first-time recovery e-mail or the gallery. */
    open fun onPinAccepted() {
        when {
            // Checked first: an unlock over a covered screen just closes the lock screen.
            // Otherwise this is the opening lock: with no recovery e-mail yet, the user is sent to
            // set one, else the gallery opens.
            returnAfterUnlock -> {
                returnAfterUnlock = false
                finish()
            }
            getRecoveryMail(this).isEmpty() -> {
                startActivity(Intent(this, RecoveryEmailActivity::class.java))
                finish()
            }
            else -> restartToLockedGallery()
        }
    }

    /** The lock screen shows again: the input is cleared (by the screen) and fingerprint may be asked again. */
    open fun clearPinEntry() {
        biometricAsked = false
    }

    /** Fingerprint unlock: the lock screens ask for it (when enabled and available). */
    open fun showBiometricPrompt() {
    }

    private fun askBiometricOnce() {
        if (biometricAsked) return
        biometricAsked = true
        showBiometricPrompt()
    }

    /**
     * Whether wrong entries past the limit count as an intruder (the "intruder_selfie" setting). When
     * they do and the camera may be used, the intruder selfie is taken.
     */
    fun isLockedOut(): Boolean {
        // Returns the setting whether or not a picture could be taken, so a missing camera
        // permission does not change the lockout.
        val selfie = getIntruderSelfie(this)
        if (selfie && hasCameraPermission()) {
            takeIntruderSelfie()
        }
        return selfie
    }

    /** One JPEG from the front camera to <root>/.acme_gallerylocker/intruder; without a camera, no picture. */
    @Suppress("DEPRECATION")
    private fun takeIntruderSelfie() {
        val info = Camera.CameraInfo()
        // getCameraInfo fills the shared info for each index; the first front-facing camera is
        // used.
        val front = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        } ?: return
        var camera: Camera? = null
        try {
            camera = Camera.open(front)
            // This camera API takes pictures only while a preview runs, so the preview goes to an
            // off-screen texture.
            camera.setPreviewTexture(SurfaceTexture(0))
            camera.startPreview()
            camera.takePicture(null, null) { data, taken ->
                taken.release()
                try {
                    // Runs in the picture callback, after the camera is released; each picture is
                    // named by the time in milliseconds.
                    val folder = File(FileStorage.getRootPath(this) + "/.acme_gallerylocker/intruder").apply { mkdirs() }
                    File(folder, "${System.currentTimeMillis()}.jpg").writeBytes(data)
                } catch (e: Exception) {
                    AppLogger.log("Intruder selfie not saved: $e")
                }
            }
        } catch (e: Exception) {
            // Any failure before the callback releases the camera here, so it is not left open.
            camera?.release()
            AppLogger.log("Intruder selfie not taken: $e")
        }
    }

    fun setPatternLock(enabled: Boolean) {
        PreferencesKt.setPatternLock(this, enabled)
    }

    /** Asks for access to all files (old data recovery); [callback] gets whether it is granted. */
    fun checkAllFilesAccess(callback: (Boolean) -> Unit) {
        // Already granted: the callback answers at once and the lock setting is untouched.
        if (hasAllFilesAccess()) return callback(true)
        // The settings screen or permission dialog takes the app away; without this, coming back
        // would show the lock screen.
        setLockOnResume(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11 all-files access is granted only in settings; the callback checks
            // the access again on return.
            openAllFilesAccessSettings { callback(hasAllFilesAccess()) }
        } else {
            accessCallback = callback
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    private fun hasAllFilesAccess(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
        else ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    companion object {
        /** A lock screen is covering a screen of the app: after unlocking, go back to it. */
        var returnAfterUnlock = false
    }
}
