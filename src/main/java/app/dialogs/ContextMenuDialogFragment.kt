/*
 * Presents a titled list of menu entries in a dialog. Picking an entry without children passes its
 * Menu to onMenuSelected. Picking one with children opens another instance of this dialog as a
 * child fragment whose callback forwards to this one, so a leaf chosen at any depth reaches the
 * outermost caller. Entries arrive through setMenus or setMenuItems, which hand them to the
 * adapter. title is read once in onViewCreated, and onMenuSelected is read at click time.
 */
package app.dialogs

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.ImageViewCompat
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.VerticalRecyclerView
import androidx.recyclerview.widget.ListAdapter
import app.ext.ColorUtils
import app.ext.inflaterOf
import app.ext.viewBinding
import app.main.SelectableViewHolder
import com.welbera.dataprovider.models.Menu
import com.phqdeluxe.qd.R
import databinding.DialogContextMenuBinding
import databinding.ItemContextMenuBinding
import app.diff.ItemDiffCallback
import items.ContextMenuItem

class ContextMenuDialogFragment : BaseDialogFragment() {
    private val binding by viewBinding(DialogContextMenuBinding::bind)
    /**
     * Lazy and independent of the view, so items can be submitted before the dialog is shown.
     */
    private val adapter by lazy { ContextMenuAdapter() }

    var title = ""
    var onMenuSelected: ((Menu) -> Unit)? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Nothing here dismisses a dialog after a leaf is picked; that is left to onMenuSelected.
        adapter.onItemClick = {
            if (it.children.isEmpty()) {
                onMenuSelected?.invoke(it)
            } else {
                // Items with children open a nested menu whose selection is passed on to this one
                ContextMenuDialogFragment().apply {
                    setMenus(it.children.toList())
                    title = it.title
                    onMenuSelected = { menu ->
                        this@ContextMenuDialogFragment.onMenuSelected?.invoke(menu)
                    }
                }.show(childFragmentManager, null)
            }
        }

        binding.title.setText(title)

        binding.recyclerView.apply {
            adapter = this@ContextMenuDialogFragment.adapter
            (this as? VerticalRecyclerView)?.apply {
                setNumColumns(1)
                windowAlignment = BaseGridView.WINDOW_ALIGN_NO_EDGE
                windowAlignmentOffsetPercent = 40F
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return DialogContextMenuBinding.inflate(inflater, container, false).root
    }

    /**
     * Each Menu is wrapped in a ContextMenuItem; an empty list clears the menu.
     */
    fun setMenus(value: List<Menu>) {
        setMenuItems(value.map { ContextMenuItem(it) }.toList())
    }

    fun setMenuItems(value: List<ContextMenuItem>) {
        adapter.submitList(value)
    }

    class ContextMenuAdapter :
        ListAdapter<ContextMenuItem, ContextMenuAdapter.ContextMenuViewHolder>(
            ItemDiffCallback()
        ) {
        var onItemClick: ((ContextMenuItem) -> Unit)? = null

        inner class ContextMenuViewHolder(private val binding: ItemContextMenuBinding) :
            SelectableViewHolder(binding.root) {
            init {
                binding.root.setOnClickListener {
                    // The item is looked up by its current position at click time, not captured
                    // when the holder is created, because this listener is set only once per
                    // recycled holder.
                    onItemClick?.invoke(getItem(bindingAdapterPosition))
                }
            }

            fun bind(item: ContextMenuItem) {
                binding.title.setText(item.title)

                if (item.children.isNotEmpty()) {
                    binding.imgArrow.visibility = View.VISIBLE
                    ImageViewCompat.setImageTintList(
                        binding.imgArrow,
                        ColorStateList.valueOf(
                            ColorUtils.getColor(binding.root.context, R.color.primary_text)
                        )
                    )
                } else {
                    // INVISIBLE rather than GONE keeps the arrow's space, so titles line up
                    // whether or not a row has children.
                    binding.imgArrow.visibility = View.INVISIBLE
                }
            }
        }

        override fun onBindViewHolder(holder: ContextMenuViewHolder, position: Int) {
            val menu = getItem(position) ?: return
            holder.bind(menu)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContextMenuViewHolder {
            return ContextMenuViewHolder(
                ItemContextMenuBinding.inflate(
                    parent.inflaterOf(),
                    parent,
                    false
                )
            )
        }
    }
}
