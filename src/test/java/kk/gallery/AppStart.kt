/*
 * Starts the app the way a device would and points the forgot-PIN mail at a local HTTPS server. It
 * then follows the launcher to the first real screen, draws that screen into a PNG and writes its
 * visible view tree as indented text. It runs as a Robolectric test with native graphics, so
 * drawing gives real pixels.
 */
package kk.gallery

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui.DialogUtils
import kk.gallery.lockerkit.*
import org.junit.Test
import org.junit.runner.RunWith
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
        startApp()
        // The PIN mail stand-in (forgot PIN) runs beside the app; PinMailer posts to it (its "pinmail_url" setting) and trusts its certificate.
        val mailUrl = "https://127.0.0.1:${PinMailServer.start(0)}${PinMailServer.PATH}"
        DialogUtils.getPreferences(app).edit().putString("pinmail_url", mailUrl).commit()
        // This setting is process-wide: every HTTPS connection opened after it uses the server's
        // client context.
        HttpsURLConnection.setDefaultSSLSocketFactory(PinMailServer.clientSslContext().socketFactory)
        var activity = launcher()
        // The launcher may hand over at once to the screen that is really first (e.g. the pattern lock).
        shadowOf(activity).nextStartedActivity?.let { activity = start(it) }
        idle()
        val out = File("target/start").apply { mkdirs() }
        val root = activity.window.decorView
        // createBitmap rejects a zero width or height, so a view that was never laid out still
        // gives a 1x1 image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "views.txt").writeText(buildString { dump(root, 0) })
        println("Started ${activity.javaClass.name}; wrote ${out.absolutePath}/screen.png and views.txt; PIN mail service at $mailUrl")
    }

    private fun StringBuilder.dump(view: View, depth: Int) {
        // Hidden and gone views are skipped together with all their children.
        if (view.visibility != View.VISIBLE) return
        // Ids made in code have no resource name and the lookup throws for them, so such views are
        // listed without a #id.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        append("  ".repeat(depth)).append(view.javaClass.simpleName)
        if (id != null) append(" #").append(id)
        if (view is TextView && view.text.isNotEmpty()) append(" \"").append(view.text).append('"')
        // A line reads, for example at depth 2, four spaces and then TextView #title "Hi"
        // [720x96].
        append(" [").append(view.width).append('x').append(view.height).append("]\n")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1)
    }
}
