/*
 * Gives the main screen typed access to its views. inflate builds R.layout.fragment_main and hands
 * the result to bind, which resolves each id below it and passes the views in constructor order.
 * root is the inflated view itself, kept next to its children.
 */
package com.welbera.androidiptv.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.main.BackdropView
import androidx.core.view.ViewCompat
import com.phqdeluxe.qd.R
import player.PlayerSurfaceView

/** Hand-written view binding for R.layout.fragment_main (no binding compiler here). */
class FragmentMainBinding(
    val root: View,
    val rootLayout: ConstraintLayout,
    val rvOptions: RecyclerView,
    val playerSurface: PlayerSurfaceView,
    val backdrop: BackdropView,
    val imgLogo: ImageView,
    val imgBackground: ImageView,
    val clock: TextView,
    val progressMessage: TextView,
    val progressLayout: View,
    val navContent: ViewGroup,
    val dataContent: ViewGroup,
    val toggleButton: CompoundButton?,
    val contentLayout: View,
    val menuLayout: View
) {
    companion object {
        /**
         * With attachToParent false, parent only supplies layout parameters and the caller adds
         * root itself; with true, LayoutInflater returns parent instead, so root becomes parent
         * and the ids are searched through its whole subtree.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.fragment_main, parent, attachToParent))

        /**
         * The arguments follow constructor order, and several neighbours share a type (imgLogo and
         * imgBackground, clock and progressMessage), so a swap would still compile. Only
         * toggle_button uses findViewById, so a layout without it still binds with toggleButton
         * null, while any other missing id throws.
         */
        fun bind(view: View) = FragmentMainBinding(
            view,
            ViewCompat.requireViewById(view, R.id.root_layout),
            ViewCompat.requireViewById(view, R.id.rv_options),
            ViewCompat.requireViewById(view, R.id.player_surface),
            ViewCompat.requireViewById(view, R.id.backdrop),
            ViewCompat.requireViewById(view, R.id.img_logo),
            ViewCompat.requireViewById(view, R.id.img_background),
            ViewCompat.requireViewById(view, R.id.clock),
            ViewCompat.requireViewById(view, R.id.progress_message),
            ViewCompat.requireViewById(view, R.id.progress_layout),
            ViewCompat.requireViewById(view, R.id.nav_content),
            ViewCompat.requireViewById(view, R.id.data_content),
            view.findViewById(R.id.toggle_button),
            ViewCompat.requireViewById(view, R.id.content_layout),
            ViewCompat.requireViewById(view, R.id.menu_layout)
        )
    }
}
