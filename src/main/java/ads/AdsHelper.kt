/*
 * Every ad call of the app goes through this helper, which keeps one switch, adsEnabled, that the
 * consent controller reads before starting it. Each entry answers as if no ad were ever available:
 * banners collapse, interstitials report false, and the app-open manager goes straight to the
 * lock. The closing counter is still kept in preferences, so it grows by one for every closed
 * player.
 */
package ads

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import app.gallery.folder.BaseActivity
import app.storage.PreferencesKt

/**
 * The ads stand-in: one helper for every ad place of the app. The ad SDK here is a local
 * stand-in that never fills an ad, so this helper never shows an ad: banners stay hidden,
 * interstitials answer "not shown", and the app-open branch applies the lock at once.
 */
object AdsHelper {
    private var adsEnabled = true

    /** Nothing to start here: MyApp starts the SDK itself, off the main thread. */
    fun initialize() {
    }

    fun isAdsEnabled(): Boolean = adsEnabled

    /** false skips the app-open ad for the next foreground only (MyApp turns it on again). */
    fun setAdsEnabled(enabled: Boolean) {
        adsEnabled = enabled
    }

    /** Whether an interstitial ad was shown over [activity]; the stand-in never fills one. */
    fun showInterstitial(activity: Activity): Boolean = false

    /** No banner fills: the container is emptied and hidden, so the screen takes its space. */
    fun loadBanner(container: ViewGroup, activity: Activity, adaptive: Boolean = false) {
        container.removeAllViews()
        container.visibility = View.GONE
    }

    /**
     * Only empties the container; its visibility stays as loadBanner left it.
     */
    fun releaseBanner(container: ViewGroup) {
        container.removeAllViews()
    }

    /** The gallery closes: the helper holds nothing (no ad ever fills). */
    fun release() {
    }

    /** Leaving the video player: counts the closing, the place where an interstitial may show. */
    fun onScreenClosed(activity: Activity) {
        // The count goes up on every close even though no interstitial follows, e.g. 3 becomes 4.
        PreferencesKt.setFullAdCount(activity, PreferencesKt.getFullAdCount(activity) + 1)
        showInterstitial(activity)
    }

    /** App-open ads: none ever loads, so each foreground applies the lock as MyApp's other branch. */
    class AppOpenAdManager {
        /** No app-open ad is ever on screen. */
        fun isShowingAd(): Boolean = false

        fun showAdIfAvailable(activity: Activity) {
            if (activity is BaseActivity) {
                // checkLockState must come first: applyLock acts only on the pending flag that
                // call sets.
                activity.checkLockState()
                activity.applyLock()
            }
        }
    }
}
