/*
 * Gives the lock categories dialog typed access to its list: inflate creates the layout and passes
 * it to bind, which looks up categories_list under the root.
 */
package com.welbera.androidiptv.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.ViewCompat
import com.phqdeluxe.qd.R

/** Hand-written view binding for R.layout.dialog_lock_categories (no binding compiler here). */
class DialogLockCategoriesBinding(
    val root: View,
    val categoriesList: RecyclerView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.dialog_lock_categories, parent, attachToParent))

        /**
         * requireViewById throws IllegalArgumentException when the id is absent, so a layout
         * without categories_list fails here rather than on first use.
         */
        fun bind(view: View) = DialogLockCategoriesBinding(
            view,
            ViewCompat.requireViewById(view, R.id.categories_list)
        )
    }
}
