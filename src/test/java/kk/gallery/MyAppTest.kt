package kk.gallery

import android.os.Environment
import androidx.startup.InitializationProvider
import app.storage.LockedFileDatabase
import app.storage.PreferencesKt.setPinAlreadyCreated
import kk.lockutils.LockSteps.app
import kk.lockutils.LockSteps.waitUntil
import kk.lockutils.PinActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** J1 app start: the launcher is the lock screen; going to the background backs up the database. */
@RunWith(RobolectricTestRunner::class)
class MyAppTest {
    @After
    fun closeDatabase() = LockedFileDatabase.getDatabase(app).close()

    @Test
    fun launcherIsTheLockScreenAndBackgroundBacksUpTheDatabase() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "kk.gallery.androidx-startup")
        LockedFileDatabase.insertLoginInfo(app, "2580", "now")
        setPinAlreadyCreated(app, true)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(PinActivity::class.java.name, launch.component!!.className)
        Robolectric.buildActivity(PinActivity::class.java, launch).setup().pause().stop()

        val locker = File(Environment.getExternalStorageDirectory(), ".acme_gallerylocker")
        waitUntil(30) { File(locker, "db1.config").exists() }
        val backup = File(locker, "db.config").readBytes()
        val plain = app.getDatabasePath("filelock").readBytes()
        // An AES copy of the database: padded to whole blocks, no SQLite header in clear.
        assertEquals((plain.size / 16 + 1) * 16, backup.size)
        assertFalse(String(backup, 0, 15) == "SQLite format 3")
    }
}
