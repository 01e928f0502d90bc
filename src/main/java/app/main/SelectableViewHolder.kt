/*
 * Base view holder that sets the item_selector drawable as each item view's background when it is
 * constructed.
 */
package app.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.phqdeluxe.qd.R

abstract class SelectableViewHolder(view: View) :
    RecyclerView.ViewHolder(view) {

    init {
        view.setBackgroundResource(R.drawable.item_selector)
    }
}
