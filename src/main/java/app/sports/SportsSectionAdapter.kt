package app.sports

import androidx.leanback.widget.HorizontalRecyclerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ext.setFocusPadding
import com.welbera.dataprovider.models.SportsEvent
import items.RowItem
import rows.BaseRowAdapter

class SportsSectionAdapter : BaseRowAdapter() {

    var focusListener: ((Int, SportsEvent) -> Unit)? = null
    var clickListener: ((Int, SportsEvent) -> Unit)? = null
    var longClickListener: ((Int, SportsEvent) -> Unit)? = null

    /**
     * The listeners are copied when the row adapter is created. Setting them on this adapter
     * afterwards does not reach rows that already exist.
     */
    override fun createRowAdapter(position: Int): RecyclerView.Adapter<out RecyclerView.ViewHolder> {
        return SportsEventAdapter().apply {
            focusListener = this@SportsSectionAdapter.focusListener
            clickListener = this@SportsSectionAdapter.clickListener
            longClickListener = this@SportsSectionAdapter.longClickListener
        }
    }

    override fun onBindViewHolder(holder: BaseRowAdapter.RowViewHolder, position: Int) {
        val item = getItem(position) as? RowItem ?: return

        holder.binding.title.setText(item.title)

        val adapter = getAdapterAt(item.type)

        holder.binding.recyclerView.apply {
            // Every horizontal row shares one pool, so event views can be reused across rows.
            setRecycledViewPool(recycledViewPool)
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            this.adapter = adapter
            (this as? HorizontalRecyclerView)?.apply {
                setLoopable(true)
                setFocusPadding()
                windowAlignment = 0
                windowAlignmentOffsetPercent = 17F
                setWindowAlignmentPreferKeyLineOverLowEdge(true)
            }
        }
    }
}
