/*
 * Sends debug and warning lines to logcat under one tag. The flag is a plain process-wide field
 * that stays false until logEnable sets it.
 */
package utils

import android.util.Log

/** The app's log: silent unless logEnable(true) was called. */
object AppLogger {
    private const val TAG = "GalleryLocker"
    private var enabled = false

    fun logEnable(enable: Boolean) {
        enabled = enable
    }

    fun log(message: String) {
        if (enabled) Log.d(TAG, message)
    }

    fun logW(message: String) {
        if (enabled) Log.w(TAG, message)
    }
}
