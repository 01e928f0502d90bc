package app.ext

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty

/** The binding of the fragment's current view, made again when the view is. */
fun <T> Fragment.viewBinding(bind: (View) -> T): ReadOnlyProperty<Fragment, T> {
    var cached: Pair<View, T>? = null
    return ReadOnlyProperty { fragment, _ ->
        val view = fragment.requireView()
        cached?.takeIf { it.first === view }?.second ?: bind(view).also { cached = view to it }
    }
}

val ViewGroup.layoutInflator: LayoutInflater
    get() = inflaterOf()

/** Spacing between the grid's items, in dp. */
fun BaseGridView.addItemSpacing(spacing: Float) {
    setItemSpacing((spacing * resources.displayMetrics.density).toInt())
}

/** Room around the row so a focused, scaled-up item is not cut off. */
fun HorizontalGridView.setFocusPadding() {
    val padding = (16 * resources.displayMetrics.density).toInt()
    setPadding(padding, padding, padding, padding)
    clipToPadding = false
}

fun RecyclerView.scrollToItem(position: Int) {
    scrollToPosition(position)
    selectItemDelayed(position)
}
