/*
 * A progress dialog that callers show, update through setMessage and close through
 * setResultListener. It builds its own spinner-and-text layout, holds the text view only while the
 * view exists, and dismisses itself when recreated from saved state.
 */
package app.storage

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A dialog that can't be cancelled: a spinner, a title and a message that callers update as work goes on. */
class ProgressDialogFragment(private var title: String = "", private var message: String = "") : DialogFragment() {
    /**
     * Non-null only between onCreateDialog and onDestroyView.
     */
    private var messageView: TextView? = null

    init {
        // Back and taps outside do not close it; only dismiss does.
        isCancelable = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored with a recreated (turned) screen, it has no work behind it: the work holds the old one.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // 24 dp in pixels, e.g. 48 px at density 2.0.
        val pad = (24 * resources.displayMetrics.density).toInt()
        val text = TextView(context).apply {
            text = message
            setPadding(pad, 0, 0, 0)
        }
        messageView = text
        val layout = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(ProgressBar(context))
            addView(text)
        }
        val builder = MaterialAlertDialogBuilder(context).setView(layout)
        // With an empty title the dialog has no title area at all.
        if (title.isNotEmpty()) builder.setTitle(title)
        return builder.create()
    }

    override fun onDestroyView() {
        // Dropped so a setMessage after the view is gone only updates the stored text.
        messageView = null
        super.onDestroyView()
    }

    fun setMessage(text: String) {
        // Stored too, so a dialog built later shows the latest message.
        message = text
        messageView?.text = text
    }

    /**
     * The work may end while the app is in the background (lock screen on top), so no state check.
     * Work that ends before the show's transaction has run queues the removal after it; a dialog
     * whose screen was destroyed meanwhile (turned) has no fragment manager left and went with it.
     */
    @Suppress("DEPRECATION")
    override fun dismiss() {
        if (fragmentManager != null) dismissAllowingStateLoss()
    }

    fun dismissWithCallback(callback: () -> Unit) {
        dismiss()
        // Runs even when dismiss did nothing because the fragment had no manager.
        callback()
    }

    /** The work is done: closes the dialog, then hands over to [listener]. */
    fun setResultListener(listener: () -> Unit) = dismissWithCallback(listener)
}
