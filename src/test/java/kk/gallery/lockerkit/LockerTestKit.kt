/*
 * Gives every test the same building blocks. State is set up directly in the app's database, its
 * preferences and the locker folder on external storage, and screens are started through
 * Robolectric. Progress comes from idling the main looper, either for a fixed time with idle or
 * until a condition holds with waitFor; dialog, nextStarted, type and draw all build on these.
 * Because the database connection is cached across tests, test classes add ClosesDatabase as a
 * rule.
 */
package kk.gallery.lockerkit

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import app.storage.LockedFileBean
import app.storage.LockedFileDatabase
import app.storage.PreferencesKt.setRecoveryMail
import com.andrognito.patternlockview.PatternLockView
import kk.gallery.LockedGalleryActivity
import kk.gallery.R
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

/** Shared steps of the tests: the app started as it starts, stored PIN and locked files, screens, waits, dialogs. */

val app: Application get() = ApplicationProvider.getApplicationContext()

/** What the manifest's InitializationProvider does at app start (Robolectric creates no providers): WorkManager, ProcessLifecycleOwner. */
fun startApp() = Robolectric.setupContentProvider(InitializationProvider::class.java, "kk.gallery.androidx-startup")

/** Closes the app's one cached database connection after each test, so the next test's app opens its own. */
class ClosesDatabase : ExternalResource() {
    // Runs after the test body, whether it passed or failed.
    override fun after() = LockedFileDatabase.getDatabase(app).close()
}

/** The PIN as PinActivity stores it and the recovery e-mail as RecoveryEmailActivity saves it. */
fun storePin(pin: String = "2580", mail: String = "me@example.com") {
    LockedFileDatabase.insertLoginInfo(app, pin, "now")
    setRecoveryMail(app, mail)
}

/**
 * Locker files are addressed by id alone, directly under the locker folder of primary external
 * storage.
 */
fun lockerFile(id: String): File = File(Environment.getExternalStorageDirectory(), ".acme_gallerylocker/$id")

/** A small real PNG (or any bytes for a video) in the locker folder plus its lockedfiles row. */
fun lockFile(id: String, folder: String, name: String = "$id.png", image: Boolean = true): LockedFileBean {
    // Creates the locker folder on first use; the file itself is then written fresh.
    val file = lockerFile(id).apply { parentFile!!.mkdirs() }
    // Images get a decodable 16 x 16 solid blue PNG. Videos get 64 zero bytes, which only need to
    // exist.
    if (image) file.outputStream().use {
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    } else file.writeBytes(ByteArray(64))
    // Returns the bean that was inserted, so callers can hand it straight to SelectedFiles.
    return LockedFileBean(fileId = id, folderName = folder, fileName = name, isImage = image).also { LockedFileDatabase.insertLockedFile(app, it) }
}

/**
 * Ids of the locked images, or videos, in folder, in the order the database returns them.
 */
fun lockedIds(folder: String, image: Boolean = true) = LockedFileDatabase.getLockedFiles(app, image, folder, false).map { it.fileId }

/**
 * The user gave the app access to all files ([mode] MODE_IGNORED: not yet). The primary storage is the
 * first external dir, as on a device (Robolectric lists none, and Environment.isExternalStorageManager() reads it).
 */
fun grantAllFilesAccess(mode: Int = AppOpsManager.MODE_ALLOWED) {
    ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().absolutePath)
    // Sets the MANAGE_EXTERNAL_STORAGE app-op for this app's uid and package. Calling again with
    // MODE_ALLOWED is how a test grants access later.
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)
}

/** Lets [ms] of main-looper time pass in 50 ms steps, with room between them for work on other threads. */
fun idle(ms: Long = 0) {
    val looper = shadowOf(Looper.getMainLooper())
    // Runs whatever is already due, so idle(0) still delivers posted work.
    looper.idle()
    // Only whole 50 ms steps are taken: idle(200) makes 4 steps and idle(30) makes none. Each step
    // first sleeps 5 ms of real time for background threads.
    repeat((ms / 50).toInt()) { Thread.sleep(5); looper.idleFor(Duration.ofMillis(50)) }
}

/** Idles the main looper until [done] holds; throws when it does not within 60 s. */
fun waitFor(what: String, done: () -> Boolean) {
    // The deadline uses the wall clock, not looper time, because each round also sleeps.
    val end = System.currentTimeMillis() + 60_000
    while (true) {
        // Each round advances 50 ms of looper time before checking.
        idle(50)
        if (done()) return
        // Checked after done(), so the condition is tested at least once, and a success in the
        // last round still counts.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
    }
}

/** The newest showing dialog (with [message], if given), once it shows. */
fun dialog(message: String? = null): AlertDialog {
    var found: AlertDialog? = null
    waitFor(message ?: "a dialog") {
        // Takes the last shown AlertDialog that is still showing and, when a message is given, has
        // exactly that text; dismissed dialogs are skipped.
        found = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && (message == null || it.message == message) }
        found != null
    }
    // Not null here, since waitFor returns only after found was set.
    return found!!
}

/**
 * Null when the dialog has no message view.
 */
val AlertDialog.message get() = findViewById<TextView>(android.R.id.message)?.text?.toString()

/** The button's listener runs from a message, so the main looper is idled after the click. */
fun AlertDialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) {
    getButton(which).performClick()
    idle()
}

/**
 * Clicks the list row at position which, passing the position as its id too.
 */
fun AlertDialog.clickItem(which: Int) = listView.performItemClick(null, which, which.toLong())

/** Picks [itemId] in the popup menu that shows, as a tap would. */
fun pickPopupItem(itemId: Int) {
    // Walks down through first children from the latest popup's content view until it meets the
    // menu's ListView; first() throws if there is none.
    val list = generateSequence(shadowOf(app).latestPopupWindow.contentView) { (it as? ViewGroup)?.getChildAt(0) }.filterIsInstance<ListView>().first()
    // The click goes to the row whose MenuItem has itemId. The row's position comes from the
    // adapter order, not from the id.
    list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == itemId }, 0)
}

/**
 * setup() takes the activity through create, start, resume and visible before it is returned.
 */
fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T = Robolectric.buildActivity(type, intent).setup().get()

@Suppress("UNCHECKED_CAST")
fun start(intent: Intent): Activity = start(Class.forName(intent.component!!.className) as Class<Activity>, intent)

/** The launcher activity, started with the launch intent. */
fun launcher() = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

/** The intent of restartToLockedGallery (a right PIN on the lock screen). */
fun galleryIntent(): Intent = Intent(app, LockedGalleryActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

fun launchGallery() = start(LockedGalleryActivity::class.java, galleryIntent())

/** What [from] started next, once it has started something. */
fun nextStarted(from: Activity): Intent {
    // Peeks at the app-wide queue of started activities without taking anything off it.
    waitFor("a started screen") { shadowOf(app).peekNextStartedActivity() != null }
    // Takes the intent off the queue, so a later call sees the next one.
    return shadowOf(from).nextStartedActivity
}

/** The screen [from] started next, started in turn (asserting its class). */
fun <T : Activity> follow(from: Activity, type: Class<T>): T {
    val next = nextStarted(from)
    // Fails with the unexpected intent in the message instead of starting the wrong screen.
    check(next.component?.className == type.name) { "expected ${type.name}, got $next" }
    // The new screen is built from the captured intent, extras included.
    return start(type, next)
}

/**
 * Throws at once when the view is missing instead of returning null.
 */
fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!

fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

/** The one shown button of [a] that reads [label], as the user finds it. */
fun Activity.button(label: String): View = ArrayList<View>().also { window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }
    .single { it.isShown && (it as TextView).text.toString().equals(label, true) }

/**
 * The TextView's current text as a String.
 */
fun text(a: Activity, id: Int) = a.find<TextView>(id).text.toString()

/** Types [pin] on the PIN keypad of [a] once its login content shows, and lets the screen react. */
fun type(a: Activity, pin: String) {
    // Waits for the login content, so no key is pressed while it is hidden.
    waitFor("the keypad") { a.find<View>(R.id.loginContent).visibility == View.VISIBLE }
    for (d in pin) {
        val keys = ArrayList<View>()
        // Keys are found by a content description equal to the digit; single() fails when none or
        // several match.
        a.find<View>(R.id.pinLockView).findViewsWithText(keys, d.toString(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        keys.single().performClick()
    }
    // 600 ms of looper time after the last digit lets delayed reactions to the entry run.
    idle(600)
}

/** Draws [dots] (ids 0..8, row by row) on the pattern view of [a] with real touch events. */
fun draw(a: Activity, vararg dots: Int) {
    val v = a.find<PatternLockView>(R.id.patternLockView)
    // The view must be laid out, because dot positions come from its width and height.
    waitFor("the pattern view") { v.isShown && v.width > 0 }
    // Dot d sits in column d % 3 and row d / 3, at the centre of its third. For example, dot 5 is
    // at x = 5/6 of the width and y = 3/6 of the height.
    fun at(dot: Int, action: Int) = MotionEvent.obtain(0, 0, action,
        v.width * (dot % 3 * 2 + 1) / 6f, v.height * (dot / 3 * 2 + 1) / 6f, 0)
    // Down on the first dot, a move through every dot including the first, then up on the last, as
    // a finger would draw.
    v.dispatchTouchEvent(at(dots[0], MotionEvent.ACTION_DOWN))
    dots.forEach { v.dispatchTouchEvent(at(it, MotionEvent.ACTION_MOVE)) }
    v.dispatchTouchEvent(at(dots.last(), MotionEvent.ACTION_UP))
    // Gives the screen 1.5 s of looper time to react to the finished pattern.
    idle(1500)
}
