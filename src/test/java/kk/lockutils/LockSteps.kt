package kk.lockutils

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.andrognito.patternlockview.PatternLockView
import kk.gallery.MyApp
import kk.gallery.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Steps shared by the lock-screen tests: start screens as the app does, type, draw, wait. */
object LockSteps {
    val app: MyApp get() = ApplicationProvider.getApplicationContext()

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles the main looper until [done] holds (work on Dispatchers.IO finishes meanwhile). */
    fun waitUntil(seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(50)
            Thread.sleep(20)
        }
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** The launcher activity, started with the launch intent. */
    fun launcher(): Activity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(launch.component!!.className) as Class<Activity>, launch)
    }

    /** The screen [from] started last, started in turn (asserting its class). */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity
        check(next?.component?.className == type.name) { "expected ${type.simpleName}, got ${next?.component}" }
        return start(type, next)
    }

    fun text(a: Activity, id: Int): String = a.requireViewById<TextView>(id).text.toString()

    /** Types [pin] on the PIN keypad of [a] once its login content shows, and lets the screen react. */
    fun type(a: Activity, pin: String) {
        waitUntil { a.requireViewById<View>(R.id.loginContent).visibility == View.VISIBLE }
        for (d in pin) {
            val keys = ArrayList<View>()
            a.requireViewById<View>(R.id.pinLockView).findViewsWithText(keys, d.toString(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
            keys.single().performClick()
        }
        idle(600)
    }

    /** Draws [dots] (ids 0..8, row by row) on the pattern view of [a] with real touch events. */
    fun draw(a: Activity, vararg dots: Int) {
        val v = a.requireViewById<PatternLockView>(R.id.patternLockView)
        waitUntil { v.isShown && v.width > 0 }
        fun at(dot: Int, action: Int) = MotionEvent.obtain(0, 0, action,
            v.width * (dot % 3 * 2 + 1) / 6f, v.height * (dot / 3 * 2 + 1) / 6f, 0)
        v.dispatchTouchEvent(at(dots[0], MotionEvent.ACTION_DOWN))
        dots.forEach { v.dispatchTouchEvent(at(it, MotionEvent.ACTION_MOVE)) }
        v.dispatchTouchEvent(at(dots.last(), MotionEvent.ACTION_UP))
        idle(1500)
    }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun dialogMessage(): String = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }
}
