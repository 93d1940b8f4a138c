/*
 * Converts dp to pixels by screen density, rounded to the nearest: 10 dp at density 2.625 gives
 * 26.
 */
package utils

import android.content.Context
import kotlin.math.roundToInt

object DimensionUtils {
    fun dpToPx(dp: Int, context: Context): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
