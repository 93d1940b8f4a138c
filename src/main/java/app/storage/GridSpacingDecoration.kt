/*
 * Adds a fixed gap around grid cells without regard to their position.
 */
package app.storage

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts [space] px left of and below every grid cell; the list's own top and end margins
 * (set by the callers to the same value) close the outer edges.
 */
class GridSpacingDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
    /**
     * The same offsets for every cell, e.g. space 8 leaves 8 px left of and under each cell, and
     * none to its right or top.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = space
        outRect.bottom = space
    }
}
