/*
 * Application class that counts started activities to detect when the app leaves the foreground,
 * and at that point enqueues a one-off background save job if a PIN has been created. It remembers
 * the last started activity unless an app-open ad is showing. A process-wide lifecycle observer
 * uses that activity when the process returns to the foreground. It initializes the mobile ads SDK
 * once, then either shows an app-open ad or runs the activity's lock checks on the main thread.
 */
package kk.gallery

import ads.AdsHelper
import ads.AdsHelper.AppOpenAdManager
import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.ads.MobileAds
import kk.helper.SaveDataWorker
import app.gallery.folder.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ui.canShowDialog
import app.ui.isHostLocked
import app.storage.applyAppTheme
import app.storage.PreferencesKt.getAppTheme
import app.storage.PreferencesKt.getPinAlreadyCreated
import utils.AppLogger
import utils.setup

class MyApp : Application(), Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private lateinit var lifecycleObserver: DefaultLifecycleObserver
    private lateinit var appOpenAdManager: AppOpenAdManager
    /**
     * Set after the first foreground start so MobileAds.initialize runs once per process; it is
     * held only in memory.
     */
    private var adsInitialized = false

    private fun scheduleSaveDataWork() {
        val workRequest = OneTimeWorkRequest.Builder(SaveDataWorker::class.java).build()
        WorkManager.getInstance(this).enqueue(workRequest)
    }

    /**
     * Goes up on every activity start and down on every stop; reaching zero (for example 1 → 0
     * when the last visible screen stops) is treated as the app going to the background.
     */
    private var startedActivityCount = 0

    override fun onActivityStarted(activity: Activity) {
        startedActivityCount++
        if (!appOpenAdManager.isShowingAd()) {
            // The activity is recorded only when no app-open ad is on screen, so an activity
            // started during an ad does not replace the stored target.
            currentActivity = activity
        }
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivityCount--
        if (startedActivityCount == 0) {
            // The save job is queued only once a PIN exists; without one, going to the background
            // does nothing here.
            if (getPinAlreadyCreated(this)) {
                AppLogger.logW("onActivityStopped called")
                // App went to background (all activities stopped)
                scheduleSaveDataWork()
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
    /**
     * Last started activity; the foreground observer returns early while it is still null.
     */
    private var currentActivity: Activity? = null

    override fun onCreate() {
        super.onCreate()
        AppLogger.logEnable(false)
        AdsHelper.initialize()
        setup(this, true)

        // restore theme
        val theme = getAppTheme(this)
        applyAppTheme(theme.toInt())


        registerActivityLifecycleCallbacks(this)

        // When the app returns to the foreground, show an app-open ad or apply the lock
        lifecycleObserver = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                AppLogger.logW("DefaultLifecycleObserver")

                // A null current activity, or one that is not a BaseActivity, skips both the ad
                // and the lock.
                val activity = currentActivity ?: return
                if (activity is BaseActivity) {
                    activity.lifecycleScope.launch(Dispatchers.Main) {
                        // SDK setup and the checks run off the main thread, and each UI action
                        // switches back to Main.
                        withContext(Dispatchers.Default) {
                            if(!adsInitialized){
                                AppLogger.logW("MobileAds started")
                                MobileAds.initialize(this@MyApp)
                                adsInitialized = true
                                AppLogger.logW("MobileAds initialized")
                            }

                            // Any one of these four conditions takes the lock path instead of the
                            // ad; for example, with ads enabled and dialogs allowed but no PIN
                            // created yet, the lock is still applied.
                            if (!AdsHelper.isAdsEnabled() ||
                                !activity.canShowDialog() ||
                                activity.isHostLocked() ||
                                !getPinAlreadyCreated(this@MyApp)
                            ) {
                                // The ads flag is turned back on whichever condition blocked the
                                // ad, so a later foreground start can show one if the other checks
                                // allow it.
                                AdsHelper.setAdsEnabled(true)
                                withContext(Dispatchers.Main) {
                                    activity.checkLockState()
                                    activity.applyLock()
                                }

                            } else {
                                withContext(Dispatchers.Main) {
                                    appOpenAdManager.showAdIfAvailable(activity)
                                }
                            }
                        }
                    }
                }
            }
        }

        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        appOpenAdManager = AppOpenAdManager()

    }

}
