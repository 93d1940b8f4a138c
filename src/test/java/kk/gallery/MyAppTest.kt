/*
 * Checks app start end to end. With a PIN stored and marked as created, the launch intent must
 * resolve to PinActivity. Taking that screen through pause and stop must make the app write an
 * encrypted copy of its database into the locker folder.
 */
package kk.gallery

import app.storage.PreferencesKt.setPinAlreadyCreated
import kk.gallery.lockerkit.*
import kk.lockutils.PinActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** App start: the launcher is the lock screen; going to the background backs up the database. */
@RunWith(RobolectricTestRunner::class)
class MyAppTest {
    @get:Rule val db = ClosesDatabase()

    @Test
    fun launcherIsTheLockScreenAndBackgroundBacksUpTheDatabase() {
        startApp()
        storePin()
        // Together with the stored PIN, the created flag puts the app into its state after first
        // run.
        setPinAlreadyCreated(app, true)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(PinActivity::class.java.name, launch.component!!.className)
        Robolectric.buildActivity(PinActivity::class.java, launch).setup().pause().stop()

        // db1.config is polled and db.config is read afterwards, so the test relies on the same
        // backup writing both.
        waitFor("the backup") { lockerFile("db1.config").exists() }
        val backup = lockerFile("db.config").readBytes()
        val plain = app.getDatabasePath("filelock").readBytes()
        // An AES copy of the database: padded to whole blocks, no SQLite header in clear.
        assertEquals((plain.size / 16 + 1) * 16, backup.size)
        assertFalse(String(backup, 0, 15) == "SQLite format 3")
    }
}
