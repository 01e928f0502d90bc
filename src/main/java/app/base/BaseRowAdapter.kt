package app.base

import android.util.SparseArray
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ItemRowBinding
import app.diff.ItemDiffCallback
import app.ext.layoutInflator

/**
 * Rows of lists: each row has a title and a list whose adapter is made once per row type by the
 * subclass.
 */
abstract class BaseRowAdapter : ListAdapter<Any, BaseRowAdapter.ViewHolder>(ItemDiffCallback()) {

    private val childAdapters = SparseArray<RecyclerView.Adapter<out RecyclerView.ViewHolder>>()

    class ViewHolder(val rowBinding: ItemRowBinding) : RecyclerView.ViewHolder(rowBinding.root)

    abstract fun createChildAdapter(viewType: Int): RecyclerView.Adapter<out RecyclerView.ViewHolder>

    fun getChildAdapter(type: Int): RecyclerView.Adapter<out RecyclerView.ViewHolder> =
        childAdapters[type] ?: createChildAdapter(type).also { childAdapters.put(type, it) }

    public override fun getItem(position: Int): Any = super.getItem(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemRowBinding.inflate(parent.layoutInflator, parent, false))
}
