/*
 * Binds each sports section row, which has a title and a horizontal list whose child adapter comes
 * from BaseRowAdapter's getChildAdapter for the row's type. Child adapters built here copy this
 * adapter's three listeners.
 */
package app.sports

import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.HorizontalRecyclerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ext.setFocusPadding
import com.welbera.dataprovider.models.SportsEvent
import app.base.BaseRowAdapter
import app.models.RowItem

class SportsSectionAdapter : BaseRowAdapter() {

    var focusListener: ((Int, SportsEvent) -> Unit)? = null
    var clickListener: ((Int, SportsEvent) -> Unit)? = null
    var longClickListener: ((Int, SportsEvent) -> Unit)? = null

    /**
     * The listeners are copied by value at creation, so they must be set before any child adapter
     * is made; later changes do not reach existing ones.
     */
    override fun createChildAdapter(viewType: Int): RecyclerView.Adapter<out RecyclerView.ViewHolder> {
        return SportsEventAdapter().apply {
            focusListener = this@SportsSectionAdapter.focusListener
            clickListener = this@SportsSectionAdapter.clickListener
            longClickListener = this@SportsSectionAdapter.longClickListener
        }
    }

    override fun onBindViewHolder(holder: BaseRowAdapter.ViewHolder, position: Int) {
        // Rows that are not a RowItem are left unbound.
        val item = getItem(position) as? RowItem ?: return

        holder.rowBinding.title.setText(item.title)

        val adapter = getChildAdapter(item.type)

        holder.rowBinding.list.apply {
            setRecycledViewPool(recycledViewPool)
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            this.adapter = adapter
            (this as? HorizontalRecyclerView)?.apply {
                setLoopable(true)
                setFocusPadding()
                windowAlignment = BaseGridView.WINDOW_ALIGN_NO_EDGE
                // The focused tile is held 17% in from the start of the row rather than snapping
                // to an edge.
                windowAlignmentOffsetPercent = 17F
                setWindowAlignmentPreferKeyLineOverLowEdge(true)
            }
        }
    }
}
