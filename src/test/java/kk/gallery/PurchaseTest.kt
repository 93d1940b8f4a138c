/*
 * Drives the toolbar's purchase menu item against recorded test purchases. launchWithBilling opens
 * the gallery and waits until BillingManager has stored "is_purchased", so every assertion sees
 * the settled state. The unpaid case follows the offer dialog to its failure message and shows an
 * unconnected manager refusing a flow. The paid case checks that the item is hidden.
 */
package kk.gallery

import androidx.appcompat.widget.Toolbar
import app.storage.BillingManager
import app.ui.DialogUtils
import com.android.billingclient.api.BillingClient
import kk.gallery.lockerkit.*
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The purchase item against the billing stand-in (unpaid unless this test records a purchase). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PurchaseTest {
    @get:Rule val db = ClosesDatabase()

    @Before
    fun setUp() = storePin()

    /**
     * Clears recorded purchases so that a paid state never leaks into the next test.
     */
    @After
    fun forget() = BillingClient.clearTestPurchases()

    /** BillingManager's startup refresh has recorded the purchase state (it runs just before "ready"). */
    private fun launchWithBilling(): LockedGalleryActivity {
        val a = launchGallery()
        waitFor("the purchase state") { DialogUtils.getPreferences(app).contains("is_purchased") }
        return a
    }

    /**
     * Looked up afresh on each call, so its visibility reflects the latest menu update.
     */
    private fun purchaseItem(a: LockedGalleryActivity) = a.find<Toolbar>(R.id.toolbar).menu.findItem(R.id.idpurchase)

    @Test
    fun unpaidUserIsOfferedThePurchase() {
        val a = launchWithBilling()
        assertFalse(DialogUtils.isPurchased(app))
        assertTrue(purchaseItem(a).isVisible)
        shadowOf(a).clickMenuItem(R.id.idpurchase)
        // Pressing the offer's positive button is what leads to the failure dialog below.
        dialog(a.getString(R.string.home_purchase_no_price)).press()
        // The store stand-in offers no product, so the flow ends in "purchase failed".
        dialog(a.getString(R.string.check_internet))
        assertFalse(DialogUtils.isPurchased(app))

        // Before its store connection is up (set up from a posted callback), a BillingManager refuses the flow.
        BillingManager(a) {}.launchBillingFlow()
        dialog(a.getString(R.string.no_active_store_connection))
    }

    @Test
    fun recordedPurchaseHidesItemAndShowsUnlocked() {
        BillingClient.recordTestPurchase("com.sybu.gallerylocker.inapp")
        val a = launchWithBilling()
        // Both conditions are polled together, since the stored flag and the hidden item need not
        // change in the same looper pass.
        waitFor("the item hidden") { DialogUtils.isPurchased(app) && !purchaseItem(a).isVisible }
        // clickMenuItem reaches the item even while it is hidden, so the purchased branch still
        // shows its unlocked message.
        shadowOf(a).clickMenuItem(R.id.idpurchase)
        dialog(a.getString(R.string.unlocked_msg))
    }
}
