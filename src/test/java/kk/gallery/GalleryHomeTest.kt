/*
 * Robolectric tests of LockedGalleryActivity on a 360x640 dp screen. Rows are seeded with lockFile
 * and the screen is opened with launchGallery. The helpers read each tab's folder list as
 * name:count strings taken from the rows the RecyclerView has attached, and every check waits for
 * that list to match exactly. Folder actions go through the row's popup. Where storage access is
 * needed, they answer the document-tree picker with the primary volume before the confirm dialog
 * appears. The tests cover listing, naming, sorting, unlocking, trash, the FAB shortcuts, the
 * overflow menu and the values behind the intruder and notification screens.
 */
package kk.gallery

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.database.DatabaseUtils
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.files.FileStorage
import app.gallery.folder.FolderFragment
import app.storage.LockedFileDatabase
import app.storage.PreferencesKt.getSortOrder
import app.storage.PreferencesKt.getStatus
import app.storage.PreferencesKt.getValue
import app.storage.PreferencesKt.setNewIntruderCount
import app.storage.PreferencesKt.setValue
import app.ui.DialogUtils
import com.google.android.material.tabs.TabLayout
import kk.gallery.lockerkit.*
import kk.settings.IntruderViewActivity
import kk.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The gallery home (folders of both tabs, folder actions, FAB menu, menu, intruder redirect, notification prompt). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GalleryHomeTest {
    @get:Rule val db = ClosesDatabase()
    /**
     * A getter, so the root path is read at each use rather than once when the test object is
     * built.
     */
    private val root get() = FileStorage.getRootPath(app)

    @Before
    fun setUp() {
        storePin()
        // As on a device, the primary storage is a mounted volume (Environment.isExternalStorageManager reads it).
        ShadowEnvironment.addExternalDir(root)
    }

    private fun lock(id: String, folder: String, image: Boolean = true) = lockFile(id, folder, "$id.jpg", image)

    /**
     * Picks the tab's FolderFragment by isImage. It returns no cells when that fragment is not
     * created yet, has no view, or its list is hidden; only attached children count.
     */
    private fun cells(a: LockedGalleryActivity, image: Boolean = true): List<View> {
        val fragment = a.supportFragmentManager.fragments.filterIsInstance<FolderFragment>().firstOrNull { it.isImage == image }
        val list = fragment?.view?.findViewById<RecyclerView>(R.id.recyclerView) ?: return emptyList()
        if (list.visibility != View.VISIBLE) return emptyList()
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Each cell becomes name:count, for example Trips:2 for a folder with two files.
     */
    private fun rows(a: LockedGalleryActivity, image: Boolean = true) = cells(a, image).map {
        "${it.findViewById<TextView>(R.id.nameText)!!.text}:${it.findViewById<TextView>(R.id.countText)!!.text}"
    }

    /**
     * Polls until the rows equal the expected list exactly, order included.
     */
    private fun showsRows(a: LockedGalleryActivity, vararg expected: String, image: Boolean = true) =
        waitFor("rows ${expected.toList()}") { rows(a, image) == expected.toList() }

    /**
     * Types the name into the latest dialog's text field, then presses the dialog.
     */
    private fun nameDialog(name: String) = dialog().run {
        findViewById<EditText>(R.id.editText)!!.setText(name)
        press()
    }

    private fun createFolder(a: Activity, name: String) {
        a.findViewById<View>(R.id.fab_menu_main)!!.performClick()
        a.findViewById<View>(R.id.idaddimage)!!.performClick()
        nameDialog(name)
    }

    /** A finger held on [v] past the long-press time, then lifted. */
    private fun longPress(v: View) {
        // The same down time t goes on both events, so the view sees them as one gesture.
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // Runs the looper past the long-press timeout, so the view's pending long press fires
        // before the finger lifts.
        idle(ViewConfiguration.getLongPressTimeout() + 100L)
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
        idle()
    }

    /** Opens a folder's "more" popup (or long-presses its thumbnail) and picks [itemId] from the popup's list, as a tap would. */
    private fun folderAction(a: LockedGalleryActivity, folder: String, itemId: Int, byLongPress: Boolean = false) {
        // The dialog shown before the action, kept so that a new dialog can be told apart from it.
        val before = ShadowDialog.getLatestDialog()
        val cell = cells(a).first { it.findViewById<TextView>(R.id.nameText)!!.text == folder }
        if (byLongPress) {
            longPress(cell.findViewById(R.id.imageview1)!!)
            assertNull("a long press opens no folder", shadowOf(app).peekNextStartedActivity())
        } else cell.findViewById<View>(R.id.moreButton)!!.performClick()
        pickPopupItem(itemId)
        // Rename opens its name dialog at once, without the storage step.
        if (itemId == R.id.action_rename) return
        // Files on the primary storage need the storage grant first: the user picks its root in the folder picker.
        waitFor("a dialog or the picker") { ShadowDialog.getLatestDialog() !== before || shadowOf(app).peekNextStartedActivity() != null }
        // When a picker was requested, the test picks the primary volume's root and copies the
        // request's flags onto the reply, the way a granted tree comes back.
        shadowOf(a).nextStartedActivityForResult?.intent?.let { picker ->
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
            val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:")
            shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree).addFlags(picker.flags))
            waitFor("a dialog") { ShadowDialog.getLatestDialog() !== before }
        }
    }

    @Test
    fun galleryListsFoldersAndCreatesRenamesUnlocks() {
        // Folders list by name in the default order; the video folder Clips appears only on the
        // second tab.
        lock("101", "Trips"); lock("102", "Trips"); lock("103", "Pets"); lock("104", "Clips", image = false)
        val a = launchGallery()
        showsRows(a, "Pets:1", "Trips:2")
        val tabs = a.findViewById<TabLayout>(R.id.tabLayout)!!
        assertEquals(listOf("Photos", "Videos"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })

        createFolder(a, "Zoo")
        showsRows(a, "Pets:1", "Trips:2", "Zoo:0")
        // A new empty folder still shows a thumbnail drawable.
        assertNotNull(cells(a)[2].findViewById<ImageView>(R.id.imageview1)!!.drawable)

        folderAction(a, "Zoo", R.id.action_rename)
        assertEquals("Zoo", dialog().findViewById<EditText>(R.id.editText)!!.text.toString())
        nameDialog("Ark")
        // Renamed to Ark, the folder moves to the top of the name order.
        showsRows(a, "Ark:0", "Pets:1", "Trips:2")

        folderAction(a, "Trips", R.id.action_unlock)
        val unlock = dialog()
        assertTrue(unlock.message!!.contains("Trips"))
        unlock.press()
        // Unlocked files go to UnLocked_files/<folder>/<id>.jpg under the storage root.
        val out = listOf("101", "102").map { "$root/UnLocked_files/Trips/$it.jpg" }
        showsRows(a, "Ark:0", "Pets:1")
        assertTrue(out.all { File(it).exists() } && !lockerFile("101").exists())
        // Each restored file is also handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(out))

        a.findViewById<ViewPager2>(R.id.viewPager)!!.setCurrentItem(1, false)
        showsRows(a, "Clips:1", image = false)
    }

    @Test
    fun unlockByLongPressGoesOnWhenTheScreenTurnsAndTheTurnedScreenWorks() {
        lock("101", "Trips"); lock("102", "Trips"); lock("103", "Pets")
        // Built by hand so the test can later recreate the same activity, as a screen rotation
        // does.
        val screen = Robolectric.buildActivity(LockedGalleryActivity::class.java, galleryIntent()).setup()
        showsRows(screen.get(), "Pets:1", "Trips:2")
        folderAction(screen.get(), "Trips", R.id.action_unlock, byLongPress = true)
        dialog().press()
        // The rows are gone before the unlock reports that it is done; the done toast only comes
        // after the recreate.
        waitFor("the files moved") { lockedIds("Trips").isEmpty() }
        // The screen turns while the unlock finishes. (The app's start, begun only now so that its lock screen
        // does not cover this one, gives the stop its WorkManager.)
        startApp()
        // recreate returns the new instance, and the old one is destroyed while the unlock still
        // runs.
        val a = screen.recreate().get()
        showsRows(a, "Pets:1")
        waitFor("the unlock done") { ShadowToast.getTextOfLatestToast() == a.getString(R.string.message_files_has_been_restored_completely) }
        assertTrue(File("$root/UnLocked_files/Trips/102.jpg").exists())
        // No dialog is left showing on the new screen once the unlock is done.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        createFolder(a, "Zoo")
        showsRows(a, "Pets:1", "Zoo:0")
    }

    /**
     * Counts lockedfiles rows whose filepath is the folder name; a folder's own record counts as
     * one of them.
     */
    private fun rowsOf(folder: String) = DatabaseUtils.queryNumEntries(LockedFileDatabase.getDatabase(app), "lockedfiles", "filepath=?", arrayOf(folder))

    @Test
    fun fabOpensDefaultAlbumAndRecordsCameraCapture() {
        val a = launchGallery()
        // Waits for the fragments to exist with an empty image list, since no folders are seeded.
        waitFor("the folder list") { cells(a).isEmpty() && a.supportFragmentManager.fragments.isNotEmpty() }
        // Opening the default album twice still leaves a single folder record for it, as the count
        // of 1 below shows.
        repeat(2) {
            a.findViewById<View>(R.id.fab_menu_main)!!.performClick()
            a.findViewById<View>(R.id.idfolder)!!.performClick()
            val album = nextStarted(a)
            assertEquals(DeviceListActivity::class.java.name, album.component?.className)
            assertEquals("Default album", album.getStringExtra("folder_name"))
            assertTrue(album.getBooleanExtra("is_image", false))
        }
        assertEquals(1L, rowsOf("Default album"))

        // The camera permission is granted up front, so choosing item 0 of the capture dialog
        // leads straight to the camera intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        for (shots in 1..2) {
            a.findViewById<View>(R.id.fab_menu_main)!!.performClick()
            a.findViewById<View>(R.id.idcaptureimage)!!.performClick()
            dialog().clickItem(0)
            waitFor("the camera") { shadowOf(app).peekNextStartedActivity() != null }
            val capture = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
            assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri::class.java))
            // A RESULT_OK with no data intent is enough to record the shot in the Camera folder,
            // which sorts before Default album.
            shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null)
            showsRows(a, "Camera:$shots", "Default album:0")
            idle(20)
        }
        // One folder record and the two shots.
        assertEquals(3L, rowsOf("Camera"))
        val shot = LockedFileDatabase.getLockedFiles(app, true, "Camera", false).first()
        // The shot's file name is its id plus .jpg.
        assertEquals(shot.fileId + ".jpg", shot.fileName)
    }

    @Test
    fun menuOpensSettingsRecycleBinRateMyAppsAndHelp() {
        val a = launchGallery()
        idle(100)
        // Clicks a menu item and returns the activity it started.
        fun open(id: Int): Intent { shadowOf(a).clickMenuItem(id); return nextStarted(a) }
        assertEquals(SettingsActivity::class.java.name, open(R.id.idlanguage).component?.className)
        assertEquals(RecyclePinActivity::class.java.name, open(R.id.idrecycle).component?.className)
        // The rate item starts an intent whose EXTRA_INTENT is the share intent carrying the rate
        // text.
        val rate = open(R.id.idrateapp).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(a.getString(R.string.rate_app_txt), rate.getStringExtra(Intent.EXTRA_TEXT))
        // "My apps" makes the same call as the notification prompt's "grant": the notification settings.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, open(R.id.id_my_apps).action)
        // Opening the notification settings from the menu also sets the status to true.
        assertTrue(getStatus(app))
        shadowOf(a).clickMenuItem(R.id.idhelp)
        dialog(a.getString(R.string.home_help_message))
    }

    @Test
    fun folderNamesMustBeNewAndNotEmpty() {
        lock("1", "Trips"); lock("2", "Pets")
        val a = launchGallery()
        showsRows(a, "Pets:1", "Trips:1")
        // A name already in use is refused with a toast.
        createFolder(a, "Trips")
        assertEquals(a.getString(R.string.error_folder_already_exists), ShadowToast.getTextOfLatestToast())
        // A blank name, a rename to an existing name and a rename to empty are all refused without
        // a new folder.
        createFolder(a, "   ")
        folderAction(a, "Pets", R.id.action_rename)
        nameDialog("Trips")
        folderAction(a, "Pets", R.id.action_rename)
        nameDialog("")
        createFolder(a, "New")
        showsRows(a, "New:0", "Pets:1", "Trips:1")
        // Three rows in the table show that the refused attempts wrote nothing beyond what New
        // added.
        assertEquals(3L, DatabaseUtils.queryNumEntries(LockedFileDatabase.getDatabase(app), "lockedfiles"))
    }

    @Test
    fun sortOrdersZeroToThree() {
        lock("1", "apple"); lock("2", "apple"); lock("3", "apple"); lock("4", "Banana"); lock("5", "cherry"); lock("6", "cherry")
        val a = launchGallery()
        // The index is the sort order. Order 0 is name A to Z and order 1 is Z to A, both ignoring
        // case, so Banana sits between apple and cherry. Order 2 is file count low to high, and
        // order 3 is high to low.
        val expected = listOf(
            listOf("apple:3", "Banana:1", "cherry:2"), listOf("cherry:2", "Banana:1", "apple:3"),
            listOf("Banana:1", "cherry:2", "apple:3"), listOf("apple:3", "cherry:2", "Banana:1"),
        )
        // Order 0 comes last, so every pick changes the rows from the one before and the run ends
        // on order 0.
        for (order in listOf(1, 2, 3, 0)) {
            shadowOf(a).clickMenuItem(R.id.idsort)
            dialog().run { clickItem(order); press() }
            assertEquals(order, getSortOrder(app))
            showsRows(a, *expected[order].toTypedArray())
        }
    }

    @Test
    fun recycleBinKeepsFilesOnlyWhenTrashIsOn() {
        lock("1", "Trips"); lock("2", "Pets")
        val a = launchGallery()
        showsRows(a, "Pets:1", "Trips:1")
        // With no trash setting stored, moving a folder to trash keeps its locker file and lists
        // the file in the trash.
        folderAction(a, "Trips", R.id.action_move_to_trash)
        dialog().press()
        showsRows(a, "Pets:1")
        assertEquals(listOf("1"), LockedFileDatabase.getTrashFiles(app).map { it.fileId })
        assertTrue(lockerFile("1").exists())

        // apply updates the in-memory value at once, so the next action already reads trash as
        // off.
        DialogUtils.getPreferences(app).edit().putBoolean("trash_enabled", false).apply()
        folderAction(a, "Pets", R.id.action_move_to_trash)
        dialog().press()
        waitFor("deleted for good") { !lockerFile("2").exists() }
        // The trash still holds only the first file, and no image folder is left.
        assertEquals(listOf("1"), LockedFileDatabase.getTrashFiles(app).map { it.fileId })
        assertTrue(LockedFileDatabase.getLockedFolderPaths(app, "image").isEmpty())
    }

    @Test
    fun newIntruderRedirectsAndNotificationPromptCounts() {
        // A pending intruder sends the gallery on to the intruder screen. The value read by
        // getValue goes from 0 to 1, then to 2 on the next launch.
        setNewIntruderCount(app, 1)
        var a = launchGallery()
        assertEquals(IntruderViewActivity::class.java.name, nextStarted(a).component?.className)
        assertEquals(1, getValue(app))

        setNewIntruderCount(app, 0)
        launchGallery(); idle(100)
        assertEquals(2, getValue(app))

        // At 8 the notification prompt appears, and its negative button sets the value back to 1.
        setValue(app, 8)
        launchGallery()
        dialog(a.getString(R.string.enable_notifications)).press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, getValue(app))

        setValue(app, 8)
        a = launchGallery()
        // The prompt's positive button opens the app's notification settings and sets the status
        // to true.
        dialog(a.getString(R.string.enable_notifications)).press()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStarted(a).action)
        assertTrue(getStatus(app))

        // With the status now true, a launch leaves the value at 5, while earlier launches raised
        // it by one.
        setValue(app, 5)
        launchGallery(); idle(100)
        assertEquals(5, getValue(app))
    }
}
