package androidx.leanback.widget

import android.content.Context
import android.util.AttributeSet

/**
 * The app's vertical grid. It sits in leanback's package to reach the grid's layout manager, whose
 * focus-out settings leanback 1.0.0 does not make public.
 */
class VerticalRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    VerticalGridView(context, attrs) {

    /** Whether focus may leave the grid past its first and its last row. */
    fun setFocusOutAllowed(throughFront: Boolean, throughEnd: Boolean) =
        mLayoutManager.setFocusOutAllowed(throughFront, throughEnd)

    /** Whether focus may leave the grid sideways, at its start and its end. */
    fun setFocusOutSideAllowed(throughStart: Boolean, throughEnd: Boolean) =
        mLayoutManager.setFocusOutSideAllowed(throughStart, throughEnd)
}
