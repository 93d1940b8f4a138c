/*
 * Covers the PIN flows on the launcher's PinActivity and on the change screens. Tests seed state
 * with storePin, preferences and database rows, start the launcher, wait for its prompt text and
 * type digits. opened takes the next started screen to show whether the gallery was reached. The
 * forgot-PIN test sends mails to a local PinMailServer. The recovery tests build an earlier
 * install's data1.config and db.config, drop the database, and expect a new start to bring back
 * the PIN, the mail and the rows.
 */
package kk.lockutils

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Environment
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.EditText
import app.gallery.folder.BaseActivity
import app.storage.LockedFileBean
import app.storage.LockedFileDatabase
import app.storage.PreferencesKt.getLastMailSent
import app.storage.PreferencesKt.getNewIntruderCount
import app.storage.PreferencesKt.getPinAlreadyCreated
import app.storage.PreferencesKt.getPinDigitsCount
import app.storage.PreferencesKt.getRecoveryMail
import app.storage.PreferencesKt.setLastMailSent
import app.storage.PreferencesKt.setRecoveryMail
import app.storage.backupDatabase
import app.storage.readPin
import app.storage.savePin
import app.ui.DialogUtils
import kk.gallery.LockedGalleryActivity
import kk.gallery.R
import kk.gallery.lockerkit.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import pinmail.PinMailServer
import java.io.File
import javax.net.ssl.HttpsURLConnection

/** First run, unlock with PIN, forgot PIN, old-data recovery, change PIN / recovery e-mail. */
@RunWith(RobolectricTestRunner::class)
class PinLockTest {
    @get:Rule val db = ClosesDatabase()
    /**
     * The locker folder on primary external storage, where data1.config and the locked files live.
     */
    private val locker get() = File(Environment.getExternalStorageDirectory(), ".acme_gallerylocker")

    @Before
    fun reset() {
        // Cleared before each test so that a value from an earlier test has no effect.
        BaseActivity.returnAfterUnlock = false
    }

    /**
     * Only for a stored PIN: waits until the prompt asks for the existing one.
     */
    private fun unlockScreen(): Activity = launcher().also { a ->
        waitFor("the PIN prompt") { text(a, R.id.txtDisplay) == a.getString(R.string.enter_your_pin) }
    }

    /**
     * commit rather than apply, so the address is on disk before any mail is sent.
     */
    private fun mailTo(url: String) = DialogUtils.getPreferences(app).edit().putString("pinmail_url", url).commit()

    /**
     * Consumes the next started intent; the result is null when nothing was started.
     */
    private fun opened(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    @Test
    fun firstRunCreatesPinThenRecoveryMailThenGallery() {
        val pin = launcher()
        // With no PIN stored, the first entry is taken as the new PIN, and the prompt asks for it
        // again.
        type(pin, "1234")
        assertEquals(pin.getString(R.string.renter_pin), text(pin, R.id.txtDisplay))
        type(pin, "1234")
        // Only the matching second entry stores the PIN.
        assertEquals("1234", LockedFileDatabase.getLoginInfo(app))

        val mail = follow(pin, RecoveryEmailActivity::class.java)
        val edit = mail.find<EditText>(R.id.edtEmail)
        for ((input, error) in listOf(" " to R.string.enter_email, "me@example" to R.string.invalid_email)) {
            edit.setText(input)
            shadowOf(mail).clickMenuItem(R.id.menu_save)
            assertEquals(mail.getString(error), ShadowToast.getTextOfLatestToast())
        }
        edit.setText("me@example.com")
        shadowOf(mail).clickMenuItem(R.id.menu_save)
        assertEquals("me@example.com", getRecoveryMail(app))

        follow(mail, LockedGalleryActivity::class.java)
        // The recovery data file appears in the locker some looper passes after the gallery
        // starts, so it is polled.
        waitFor("data1.config") { File(locker, "data1.config").exists() }
        assertTrue(getPinAlreadyCreated(app))
    }

    @Test
    fun mismatchedSecondPinStartsCreationOver() {
        val pin = launcher()
        type(pin, "1234")
        type(pin, "4321")
        // The mismatch is reported in a toast, and no PIN is stored.
        assertEquals(pin.getString(R.string.pin_mismatch), ShadowToast.getTextOfLatestToast())
        assertEquals("", LockedFileDatabase.getLoginInfo(app))
        // After a mismatch the next entry starts creation over, so 4321 is only asked for again.
        type(pin, "4321")
        assertEquals(pin.getString(R.string.renter_pin), text(pin, R.id.txtDisplay))
    }

    @Test
    fun storedPinOrFingerprintUnlocks() {
        storePin()
        val pin = unlockScreen()
        type(pin, "2580")
        // The right PIN opens the gallery directly.
        assertEquals(LockedGalleryActivity::class.java.name, opened(pin))

        // With the fingerprint setting on and the biometric manager able to authenticate, a new
        // lock screen raises the system prompt by itself.
        DialogUtils.getPreferences(app).edit().putBoolean("unlock_with_finger", true).commit()
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val finger = unlockScreen()
        waitFor("the fingerprint prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // A successful biometric result opens the gallery with no digits typed.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("the gallery") { opened(finger) == LockedGalleryActivity::class.java.name }
    }

    @Test
    fun wrongPinsPastTheIntruderLimitCountOneIntruder() {
        storePin()
        // With the limit "2" and four wrong PINs, the counts are 0, 0, 1, 1: the third attempt
        // records one intruder, and the fourth adds none.
        DialogUtils.getPreferences(app).edit().putString("intruder_time", "2").commit()
        val pin = unlockScreen()
        val counts = (1..4).map { type(pin, "1111"); getNewIntruderCount(app) }
        assertEquals(listOf(0, 0, 1, 1), counts)
        assertEquals(pin.getString(R.string.wrong_pin), text(pin, R.id.txtDisplay))
        // Wrong PINs never start another screen.
        assertEquals(null, opened(pin))
    }

    @Test
    fun resetPinWipesTheLockerAndNewPinTakesTheChosenLength() {
        storePin()
        // One file and one row in the album plus one row in the trash, all of which the reset must
        // remove.
        val lockedFile = File(locker, "Trips/a.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        LockedFileDatabase.insertLockedFile(app, LockedFileBean(fileId = "a.jpg", folderName = "Trips"))
        LockedFileDatabase.insertTrashFile(app, LockedFileBean(fileId = "b.jpg", folderName = "Pets"))
        val pin = unlockScreen()
        pin.find<View>(R.id.btnReset).performClick()
        // Confirms the reset in its dialog.
        dialog().press()
        val create = pin.getString(R.string.enter_pin)
        // The creation prompt names the length, "(4 Digits)" before any length is chosen.
        waitFor("the new PIN prompt") { text(pin, R.id.txtDisplay) == "$create(4 Digits)" }
        // Both the file and the whole locker folder are gone.
        assertFalse(lockedFile.exists() || locker.exists())
        // No album and no recycle bin entry is left of the deleted files.
        assertTrue(LockedFileDatabase.getLockedFilePaths(app).isEmpty() && LockedFileDatabase.getTrashPaths(app).isEmpty())

        pin.find<View>(R.id.btnPinLength).performClick()
        // Choosing 5 digits is stored, and the prompt text follows at once.
        pickPopupItem(R.id.pin_length_5)
        assertEquals(5, getPinDigitsCount(app))
        assertEquals("$create(5 Digits)", text(pin, R.id.txtDisplay))
        // Five digits complete a first entry, so the prompt moves on to re-entry.
        type(pin, "13579")
        assertEquals(pin.getString(R.string.renter_pin), text(pin, R.id.txtDisplay))
    }

    @Test
    fun forgotPinMailsThePinAtMostOnceInTenMinutes() {
        // Port 0 lets the server pick a free port; the URL uses the port it returns plus the
        // service's path.
        val url = "https://127.0.0.1:${PinMailServer.start(0)}${PinMailServer.PATH}"
        // From here on, connections made through HttpsURLConnection use the server's client SSL
        // context.
        HttpsURLConnection.setDefaultSSLSocketFactory(PinMailServer.clientSslContext().socketFactory)
        mailTo(url)
        storePin()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network the INTERNET capability so the app sees itself as online.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // Opens the forgot-PIN menu and confirms its dialog.
        fun forgot(a: Activity) {
            shadowOf(a).clickMenuItem(R.id.menu_forgot_password)
            dialog().press()
        }
        val pin = unlockScreen()
        forgot(pin)
        val sent = pin.getString(R.string.pin_sent_message, "me@example.com")
        val done = dialog(sent)
        val mail = PinMailServer.mails().single()
        // The server received the recovery address, the stored PIN and the app name.
        assertEquals(listOf("me@example.com", "2580", pin.getString(R.string.app_name)), listOf(mail.email, mail.passcode, mail.appName))
        assertTrue(getLastMailSent(app).isNotEmpty())
        done.press()
        // Dismissing the sent dialog closes the lock screen.
        assertTrue(pin.isFinishing)

        val again = unlockScreen()
        forgot(again)
        // Within the waiting time, a second request only shows a wait message.
        dialog(again.getString(R.string.pin_mail_wait))

        // Eleven minutes later a mail may go again; the service refuses it and the error shows.
        setLastMailSent(app, (System.currentTimeMillis() - 11 * 60_000).toString())
        // A path the server does not serve makes the request fail.
        mailTo("$url-missing")
        forgot(again)
        waitFor("the sending error") { ShadowToast.getTextOfLatestToast() == again.getString(R.string.pin_sending_error) }
        // Only the first mail ever reached the server.
        assertEquals(1, PinMailServer.mails().size)
    }

    /** An earlier install: PIN, recovery mail and rows, saved to data1.config and backed up to db.config. */
    private fun earlierInstall(mail: String) {
        // The mail is passed in so each test can check that exactly this value comes back.
        storePin(mail = mail)
        LockedFileDatabase.insertLockedFile(app, LockedFileBean(fileId = "f1", folderName = "Trips", fileName = "a.jpg"))
        LockedFileDatabase.insertTrashFile(app, LockedFileBean(fileId = "f2", folderName = "Pets", fileName = "b.jpg"))
        // savePin is a suspending call; it runs on a PinChangeActivity and writes data1.config.
        runBlocking { savePin(start(PinChangeActivity::class.java)) }
        // Writes the encrypted copy to db.config, as going to the background does.
        app.backupDatabase()
        // The cached connection is closed before the delete, so the next access opens a new
        // database.
        LockedFileDatabase.getDatabase(app).close()
        app.deleteDatabase("filelock")
        // The mail is cleared too, so only recovery can bring it back.
        setRecoveryMail(app, "")
    }

    /** The new install's start: all-files access is asked for and granted, then the old PIN is typed. */
    private fun recoverWithPin() {
        // Access starts out refused, so the launcher first asks for it.
        grantAllFilesAccess(AppOpsManager.MODE_IGNORED)
        val pin = launcher()
        var settings: Intent? = null
        // Captures the settings intent that was started for a result, since the result below must
        // answer it.
        waitFor("the access settings") { shadowOf(pin).nextStartedActivityForResult?.intent?.also { settings = it } != null }
        // Access is granted before the result arrives, as when the user comes back from settings.
        grantAllFilesAccess()
        shadowOf(pin).receiveResult(settings, Activity.RESULT_OK, null)
        waitFor("the PIN prompt") { text(pin, R.id.txtDisplay) == pin.getString(R.string.enter_your_pin) }
        type(pin, "2580")
        waitFor("the gallery") { opened(pin) == LockedGalleryActivity::class.java.name }
        // The stored PIN was read back from the earlier install.
        assertEquals("2580", LockedFileDatabase.getLoginInfo(app))
    }

    @Test
    fun oldDataComesBackFromDataConfigAndDbConfig() {
        // A 50-character recovery mail: its cipher text wraps.
        val mail = "returning.user.with.a.long.address@mail.example.nl"
        earlierInstall(mail)
        recoverWithPin()
        // The mail, the album row and the trash row are all restored.
        assertEquals(mail, getRecoveryMail(app))
        assertEquals(listOf("f1"), LockedFileDatabase.getLockedFilePaths(app))
        assertEquals(listOf("f2"), LockedFileDatabase.getTrashPaths(app))
    }

    @Test
    fun backupWithoutItsKeyIsLeftAsItIs() {
        earlierInstall("me@example.com")
        val backup = lockerFile("db.config")
        val saved = backup.readBytes()
        // Deletes db1.config, which the backup writes alongside db.config.
        lockerFile("db1.config").delete()
        recoverWithPin()
        // Nothing is restored, and db.config keeps exactly its bytes.
        assertTrue(LockedFileDatabase.getLockedFilePaths(app).isEmpty())
        assertArrayEquals(saved, backup.readBytes())
    }

    @Test
    fun changePinThenRecoveryMail() {
        storePin(mail = "old@example.com")
        val change = start(PinChangeActivity::class.java)
        type(change, "1111")
        // A wrong current PIN is refused with a toast before any new PIN is asked for.
        assertEquals(change.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast())
        type(change, "2580")
        // With the old PIN accepted, the new one is typed twice.
        type(change, "1357")
        type(change, "1357")
        waitFor("the change saved") { change.isFinishing }
        assertEquals("1357", LockedFileDatabase.getLoginInfo(app))

        val mail = start(RecoveryEmailActivity::class.java,
            Intent(app, RecoveryEmailActivity::class.java).putExtra("coming_from", "settings"))
        val edit = mail.find<EditText>(R.id.edtEmail)
        // Opened from settings, the screen shows the saved address.
        assertEquals("old@example.com", edit.text.toString())
        edit.setText("new@example.com")
        shadowOf(mail).clickMenuItem(R.id.menu_save)
        waitFor("the mail saved") { mail.isFinishing }
        // The recovery info in data1.config holds the new PIN and the new address.
        setRecoveryMail(app, "")
        // readPin is a suspending call; it returns the PIN saved in data1.config.
        assertEquals("1357", runBlocking { readPin(mail) })
        assertEquals("new@example.com", getRecoveryMail(app))
    }
}
