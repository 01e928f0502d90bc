/*
 * A TextView whose text callers replace or empty.
 */
package app.base

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/** A screen's hint text. */
class GuidanceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    fun setLine4(line: String) {
        text = line
    }

    /**
     * Empties the hint rather than hiding the view.
     */
    fun clear() {
        text = ""
    }
}
