package kk.gallery.lockerkit

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.storage.LockedFileBean
import app.storage.LockedFileDatabase
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

/** Shared steps of the locker screen tests (J10-J14): real locked files, waits, dialogs. */

fun lockerFile(id: String): File = File(Environment.getExternalStorageDirectory(), ".acme_gallerylocker/$id")

/** A small real PNG (or any bytes for a video) in the locker folder plus its lockedfiles row. */
fun lockFile(context: Context, id: String, folder: String, name: String = "$id.png", image: Boolean = true): LockedFileBean {
    val file = lockerFile(id).apply { parentFile!!.mkdirs() }
    if (image) file.outputStream().use {
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    } else file.writeBytes(ByteArray(64))
    val bean = LockedFileBean(fileId = id, folderName = folder, fileName = name, isImage = image)
    LockedFileDatabase.insertLockedFile(context, bean)
    return bean
}

fun lockedIds(context: Context, folder: String, image: Boolean = true) =
    LockedFileDatabase.getLockedFiles(context, image, folder, false).map { it.fileId }

/** Idles the main looper (advancing its clock by [stepMs]) until [done] holds, at most 10 s. */
fun waitFor(what: String, stepMs: Long = 50, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/** Lets [ms] of main-looper time pass in 50 ms steps, leaving room for IO hops in between. */
fun advance(ms: Long) = repeat((ms / 50).toInt()) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    Thread.sleep(5)
}

/** The newest dialog, once it is showing and is not [old]. */
fun awaitDialog(old: Any? = null): AlertDialog {
    waitFor("a dialog") { ShadowDialog.getLatestDialog().let { it != null && it !== old && it.isShowing && it is AlertDialog } }
    return ShadowDialog.getLatestDialog() as AlertDialog
}

/** The button's listener runs from a message, so the main looper is idled after the click. */
fun AlertDialog.clickPositive() {
    getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun AlertDialog.clickItem(which: Int) = listView.performItemClick(null, which, which.toLong())

/** Starts the screen that [from] started (the intent the app itself built). */
fun <T : Activity> startNext(from: Activity, type: Class<T>): T {
    val next = shadowOf(from).nextStartedActivity
    check(next?.component?.className == type.name) { "expected ${type.name}, got $next" }
    return Robolectric.buildActivity(type, next).setup().get()
}

/**
 * The user gave the app access to all files: moves out of the locker need no folder pick. (A device
 * always has an external dir; Robolectric lists none, and Environment.isExternalStorageManager() reads it.)
 */
fun grantAllFilesAccess(context: Context) {
    ShadowEnvironment.addExternalDir("sdcard")
    shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, AppOpsManager.MODE_ALLOWED)
}

fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!

fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

fun nextStarted(from: Activity): Intent? = shadowOf(from).nextStartedActivity
