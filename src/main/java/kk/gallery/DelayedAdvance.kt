/*
 * When invoked, posts a task to the activity's main-thread handler that calls tryAdvance after 500
 * milliseconds.
 */
package kk.gallery

internal class DelayedAdvance(private val activity: VideoPlayerActivity) :
    () -> Unit {
    override fun invoke() {
        scheduleAdvance()
    }

    fun scheduleAdvance() {
        activity.handler.postDelayed({ advance(activity) }, 500)
    }

    private fun advance(thisActivity: VideoPlayerActivity) {
        thisActivity.tryAdvance()
    }
}
