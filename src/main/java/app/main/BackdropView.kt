package app.main

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import app.ext.MenuState

/** Covers the main screen while a menu is shown; a click on it goes to the listener. */
class BackdropView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    fun setListener(listener: () -> Unit) {
        setOnClickListener { listener() }
    }

    fun setBackdrop(state: MenuState?) {
        visibility = if (state == null) View.GONE else View.VISIBLE
    }
}
