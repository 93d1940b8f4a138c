package kk.gallery

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import app.storage.LockedFileDatabase
import app.storage.PreferencesKt.setRecoveryMail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Shared steps of the gallery-home tests: a stored PIN, the gallery started as the app starts it, waits and dialogs. */
object HomeDriver {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The PIN as PinActivity stores it and the recovery e-mail as RecoveryEmailActivity saves it. */
    fun storePin() {
        LockedFileDatabase.getDatabase(app).close() // a connection an earlier test's screens left open
        LockedFileDatabase.insertLoginInfo(app, "1234", "now")
        setRecoveryMail(app, "owner@example.com")
    }

    /** The intent of restartToLockedGallery (a right PIN on the lock screen). */
    fun launchGallery(): LockedGalleryActivity {
        val intent = Intent(app, LockedGalleryActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return Robolectric.buildActivity(LockedGalleryActivity::class.java, intent).setup().get()
    }

    fun idle(ms: Long = 10) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper (and lets Dispatchers.IO work) until [done] holds, at most 10 s. */
    fun waitUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            idle(); Thread.sleep(5)
        }
        return true
    }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun message(): String = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text.toString()

    fun press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog().getButton(which).performClick(); idle()
    }
}
