package kk.gallery

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pinmail.PinMailServer
import java.io.File
import javax.net.ssl.HttpsURLConnection

/**
 * The README's start command: starts the app's launcher activity with MyApp under Robolectric and
 * writes a screenshot of the first screen (target/start/screen.png) and its view tree
 * (target/start/views.txt). Not a test: surefire runs it only when named (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "kk.gallery.androidx-startup")
        // The PIN mail stand-in (forgot PIN) runs beside the app; PinMailer posts to it and trusts its certificate.
        val mailUrl = "https://127.0.0.1:${PinMailServer.start(0)}${PinMailServer.PATH}"
        System.setProperty("pinmail.url", mailUrl)
        HttpsURLConnection.setDefaultSSLSocketFactory(PinMailServer.clientSslContext().socketFactory)
        val app = ApplicationProvider.getApplicationContext<MyApp>()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        var activity: Activity = Robolectric.buildActivity(type, launch).setup().get()
        // The launcher may hand over at once to the screen that is really first (e.g. the pattern lock).
        shadowOf(activity).nextStartedActivity?.let { next ->
            @Suppress("UNCHECKED_CAST")
            val nextType = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(nextType, next).setup().get()
        }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val out = File("target/start").apply { mkdirs() }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "views.txt").writeText(buildString { dump(root, 0) })
        println("Started ${activity.javaClass.name}; wrote ${out.absolutePath}/screen.png and views.txt; PIN mail service at $mailUrl")
    }

    private fun StringBuilder.dump(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        append("  ".repeat(depth)).append(view.javaClass.simpleName)
        if (id != null) append(" #").append(id)
        if (view is TextView && view.text.isNotEmpty()) append(" \"").append(view.text).append('"')
        append(" [").append(view.width).append('x').append(view.height).append("]\n")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1)
    }
}
