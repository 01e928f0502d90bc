/*
 * Resolves a colour resource through ContextCompat.
 */
package app.ext

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

object ColorUtils {
    /**
     * Returns a packed ARGB int.
     */
    fun getColor(context: Context, @ColorRes color: Int) = ContextCompat.getColor(context, color)
}
