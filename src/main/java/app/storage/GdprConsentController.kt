/*
 * Constructing the controller is the whole consent step: it starts the ads helper only while ads
 * are enabled.
 */
package app.storage

import android.app.Activity
import ads.AdsHelper

/**
 * Ad consent on the gallery's start. The ad stand-in collects no personal data and asks for no
 * consent form, so consent is settled at once and the ads helper is started when ads are on.
 */
class GdprConsentController(activity: Activity) {
    init {
        if (AdsHelper.isAdsEnabled()) AdsHelper.initialize()
    }
}
