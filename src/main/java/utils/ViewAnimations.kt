/*
 * Fade and slide helpers whose lengths all pass through duration, which turns every time into 0
 * while animationsOn is false. Until setup runs, the flag stays true. The fades cancel any
 * animation running on the view first, so the last show or hide call decides the end state.
 * AnimationUtils forwards to the same fades.
 */
package utils

import android.content.Context
import android.provider.Settings
import android.view.View

/** False when the app or the system (animator scale 0) turned animations off: views then switch at once. */
private var animationsOn = true

/** Called once by the application: [enabled] is the app's own switch, the system's animator scale is read too. */
fun setup(context: Context, enabled: Boolean) {
    animationsOn = enabled &&
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f
}

private fun duration(ms: Long) = if (animationsOn) ms else 0L

/** Shows the view, fading it in over [anim] ms; [onEnd] runs when it is fully shown. */
fun View.fadeIn(anim: Long = 300, onEnd: (() -> Unit)? = null) {
    // A cancelled animation skips its end action, so an interrupted fadeOut never sets GONE. The
    // view is then still VISIBLE and fades back from its current alpha.
    animate().cancel()
    if (visibility != View.VISIBLE) alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(duration(anim)).withEndAction { onEnd?.invoke() }
}

/** Fades the view out over [anim] ms, then hides it (GONE) and runs [onEnd]. */
fun View.fadeOut(anim: Long = 300, onEnd: (() -> Unit)? = null) {
    animate().cancel()
    animate().alpha(0f).setDuration(duration(anim)).withEndAction {
        visibility = View.GONE
        // Alpha goes back to 1 once the view is hidden, so a later plain VISIBLE shows the view
        // fully.
        alpha = 1f
        onEnd?.invoke()
    }
}

/** Shows or hides a bar of the viewer with a fade. */
fun View.fadeView(show: Boolean) = if (show) fadeIn(200) else fadeOut(200)

fun View.fadeToolbar(show: Boolean) = fadeView(show)

/** Slides the top bar back in ([show]) or up out of sight. */
fun animateTopBar(view: View, show: Boolean) {
    // Moves the view up by its own height; before layout the height is 0 and nothing moves.
    view.animate().translationY(if (show) 0f else -view.height.toFloat()).setDuration(duration(250))
}

/** Slides the bottom bar back in ([show]) or down out of sight. */
fun animateBottomBar(view: View, show: Boolean) {
    view.animate().translationY(if (show) 0f else view.height.toFloat()).setDuration(duration(250))
}

object AnimationUtils {
    fun fadeInView(view: View, duration: Long, onEnd: (() -> Unit)? = null) = view.fadeIn(duration, onEnd)

    fun fadeOutView(view: View, duration: Long, onEnd: (() -> Unit)? = null) = view.fadeOut(duration, onEnd)
}
