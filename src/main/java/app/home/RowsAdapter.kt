/*
 * Binds each RowItem as a titled row whose inner list uses the child adapter that getChildAdapter
 * returns for the row's type. It also hands card lists to those child adapters by type. Focus and
 * click callbacks are copied into a child adapter only when that adapter is created, so they must
 * be set before any rows are bound.
 */
package app.home

import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.HorizontalRecyclerView
import app.base.BaseRowAdapter
import app.models.CardItem
import app.models.RowItem

class RowsAdapter : BaseRowAdapter() {

    private var focusListener: ((Int, CardItem) -> Unit)? = null
    private var clickListener: ((Int, CardItem) -> Unit)? = null

    override fun onBindViewHolder(holder: BaseRowAdapter.ViewHolder, position: Int) {
        // A position whose item is not a RowItem is left unbound.
        val item = getItem(position) as? RowItem ?: return
        holder.rowBinding.title.text = item.title

        val list = holder.rowBinding.list
        val adapter = getChildAdapter(item.type)
        list.setRecycledViewPool(list.recycledViewPool)

        list.adapter = adapter

        // Looping and window alignment for horizontal rows
        (list as? HorizontalRecyclerView)?.let { hList ->
            hList.setLoopable(true)
            hList.windowAlignment = BaseGridView.WINDOW_ALIGN_NO_EDGE
            // The focused card is kept 14% of the row width from the start edge, and this
            // alignment also applies at the row's ends.
            hList.windowAlignmentOffsetPercent = 14f
            hList.setWindowAlignmentPreferKeyLineOverLowEdge(true)
        }
    }

    override fun createChildAdapter(viewType: Int): CardAdapter {
        return CardAdapter().apply {
            // The current values are copied, so later setter calls don't reach child adapters that
            // already exist.
            setFocusListener(this@RowsAdapter.focusListener)
            setClickListener(this@RowsAdapter.clickListener)
        }
    }

    fun setFocusListener(listener: ((Int, CardItem) -> Unit)?) {
        this.focusListener = listener
    }

    fun setClickListener(listener: ((Int, CardItem) -> Unit)?) {
        this.clickListener = listener
    }

    fun setRowItems(type: Int, items: List<CardItem>) {
        val adapter = getChildAdapter(type)
        // Only a CardAdapter child receives the list; any other adapter type is left untouched.
        // submitList then diffs the new list against the current one.
        if (adapter is CardAdapter) {
            adapter.submitList(items)
        }
    }
}
