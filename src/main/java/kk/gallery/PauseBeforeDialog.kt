/*
 * Holds the calling coroutine for a fixed 650 ms.
 */
package kk.gallery

import kotlinx.coroutines.delay

/**
 * Suspends without blocking the thread, and ends early if cancelled.
 */
suspend fun pauseBeforeDialog() {
    delay(650)
}
