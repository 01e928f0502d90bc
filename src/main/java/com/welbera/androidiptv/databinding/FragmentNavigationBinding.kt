/*
 * Exposes the navigation fragment's menu list: inflate creates the layout and bind resolves
 * menu_list under the resulting view.
 */
package com.welbera.androidiptv.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.ViewCompat
import com.phqdeluxe.qd.R

/** Hand-written view binding for R.layout.fragment_navigation (no binding compiler here). */
class FragmentNavigationBinding(
    val root: View,
    val menuList: RecyclerView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.fragment_navigation, parent, attachToParent))

        /**
         * This throws IllegalArgumentException if menu_list is absent; with attachToParent true
         * the search covers the whole parent, because inflate then returns it.
         */
        fun bind(view: View) = FragmentNavigationBinding(
            view,
            ViewCompat.requireViewById(view, R.id.menu_list)
        )
    }
}
