package kk.gallery

import app.storage.BillingManager
import app.ui.DialogUtils
import com.android.billingclient.api.BillingClient
import kk.gallery.HomeDriver.app
import kk.gallery.HomeDriver.message
import kk.gallery.HomeDriver.press
import kk.gallery.HomeDriver.waitUntil
import androidx.appcompat.widget.Toolbar
import app.storage.LockedFileDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J19: the purchase item against the billing stand-in (unpaid unless this test records a purchase). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PurchaseTest {
    @Before
    fun storePin() = HomeDriver.storePin()

    @After
    fun forget() {
        BillingClient.clearTestPurchases()
        LockedFileDatabase.getDatabase(app).close()
    }

    /** BillingManager's startup refresh has recorded the purchase state (it runs just before "ready"). */
    private fun launchWithBilling(): LockedGalleryActivity {
        val a = HomeDriver.launchGallery()
        waitUntil { DialogUtils.getPreferences(app).contains("is_purchased") }
        return a
    }

    private fun purchaseItem(a: LockedGalleryActivity) = a.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.idpurchase)

    @Test
    fun unpaidUserIsOfferedThePurchase() {
        val a = launchWithBilling()
        assertFalse(DialogUtils.isPurchased(app))
        assertTrue(purchaseItem(a).isVisible)
        shadowOf(a).clickMenuItem(R.id.idpurchase)
        waitUntil { message() == a.getString(R.string.home_purchase_no_price) }
        assertEquals(a.getString(R.string.home_purchase_no_price), message())
        press()
        // The store stand-in offers no product, so the flow ends in "purchase failed".
        assertEquals(a.getString(R.string.check_internet), message())
        assertFalse(DialogUtils.isPurchased(app))

        // Before the store connection is up, the flow is refused with "store unavailable".
        BillingManager(a) {}.launchBillingFlow()
        assertEquals(a.getString(R.string.no_active_store_connection), message())
    }

    @Test
    fun recordedPurchaseHidesItemAndShowsUnlocked() {
        BillingClient.recordTestPurchase("com.sybu.gallerylocker.inapp")
        val a = launchWithBilling()
        waitUntil { DialogUtils.isPurchased(app) && !purchaseItem(a).isVisible }
        assertTrue(DialogUtils.isPurchased(app))
        assertFalse(purchaseItem(a).isVisible)
        shadowOf(a).clickMenuItem(R.id.idpurchase)
        waitUntil { message() == a.getString(R.string.unlocked_msg) }
        assertEquals(a.getString(R.string.unlocked_msg), message())
    }
}
