/*
 * Intercepts D-pad key events on a horizontal leanback grid so that, when looping is switched on,
 * selection wraps between the two ends; every other event goes to the grid unchanged.
 */
package androidx.leanback.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent

/** The app's horizontal row; a loopable one moves from its last item to the first and back. */
class HorizontalRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalGridView(context, attrs) {

    private var loopable = false

    fun setLoopable(loopable: Boolean) {
        this.loopable = loopable
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val count = adapter?.itemCount ?: 0
        // Wrapping needs at least two items and acts only on key down, so the matching key up
        // falls through to the grid.
        if (loopable && count > 1 && event.action == KeyEvent.ACTION_DOWN) {
            val target = when {
                event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && selectedPosition == count - 1 -> 0
                event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && selectedPosition == 0 -> count - 1
                else -> -1
            }
            // -1 means no wrap. For example, with 5 items, RIGHT at position 4 selects 0 and
            // consumes the event.
            if (target != -1) {
                selectedPosition = target
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
