/*
 * Shows the user's favorite movies, live channels and series in a five-column grid, plays them on
 * click, and lets the user reorder them. Reordering works by touch drag through ItemTouchHelper,
 * or by D-pad keys while reorder mode is on. The mode lives in viewModel.reorderIndex: -1 means
 * off, and any other value is the position of the item being moved. A long click sets it,
 * saveOrder sets it back to -1, and its observer switches focus trapping and hint text.
 * onViewCreated wires listeners, grid and observers before calling load, so the first emissions
 * reach the observers.
 */
package app.favorites

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.leanback.widget.VerticalRecyclerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import app.content.ContentEvent
import app.content.PlaybackHelper
import app.ext.isTvDevice
import app.ext.playUrlWithPackage
import app.factory.MenuViewModelFactory
import app.main.ScreenState
import app.navigation.BaseViewModel
import com.welbera.dataprovider.models.Channel
import com.welbera.dataprovider.models.FavoriteWithData
import com.welbera.dataprovider.models.Movie
import com.welbera.dataprovider.models.SeriesResult

class FavoritesFragment(
    factory: MenuViewModelFactory,
    private val adapter: FavoritesAdapter
) : BaseFragment(factory) {

    override val viewModel: FavoritesViewModel by viewModels { factory }

    /**
     * Drag is allowed in all four directions and the swipe flags are 0, so items can be moved but
     * never swiped away.
     */
    private val itemTouchHelper: ItemTouchHelper by lazy {
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // The backing list is moved first, then the adapter is notified so the view
                // animates the same move; returning true accepts every target.
                val from = viewHolder.bindingAdapterPosition
                val to = target.bindingAdapterPosition
                adapter.moveItem(from, to)
                adapter.notifyItemMoved(from, to)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) { }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                // The item is enlarged and dimmed only while it is being dragged; clearView undoes
                // both.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    viewHolder?.itemView?.scaleY = 1.3f
                    viewHolder?.itemView?.alpha = 0.7f
                }
            }

            // Runs when a drag ends, so every finished drag persists the adapter's current order
            // and leaves reorder mode.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                viewHolder.itemView.scaleY = 1f
                viewHolder.itemView.alpha = 1f
                saveOrder()
            }
        })
    }

    /**
     * Focus reacts only outside reorder mode. Movies and series request details, live entries
     * clear guidance and focused content, and any other type is ignored.
     */
    private val detailsListener: (FavoriteWithData) -> Unit = {
        if (viewModel.reorderIndex.value == -1) {
            when(it.type) {
                "movie" -> viewModel.requestPlay(ContentEvent.PlayRequest(ContentEvent.ContentType.MOVIE, it.streamId))
                "live" -> {
                    guidance.clear()
                    mainViewModel.focusedContent.value = null
                }
                "series" -> viewModel.requestPlay(ContentEvent.PlayRequest(ContentEvent.ContentType.SERIES, it.streamId))
            }
        }
    }

    private val playListener: (FavoriteWithData) -> Unit = {
        if (viewModel.reorderIndex.value == -1) {
            when(it.type) {
                "movie" -> viewModel.playMovie(it.streamId)
                "live" -> {
                    // A click on the channel that is already selected does not reselect it. An
                    // empty urlLive switches to fullscreen; otherwise the stream URL and urlLive
                    // go to playUrlWithPackage, and a null user or server throws.
                    if (viewModel.selectedChannel.value?.streamId == it.streamId) {
                        if (mainViewModel.urlLive().value == "") {
                            mainViewModel.setScreenState(ScreenState.FULLSCREEN)
                        } else {
                            viewModel.selectedChannel.value?.let { channel ->
                                channel.streamUrl(mainViewModel.user!!, mainViewModel.server!!).run {
                                    requireActivity().playUrlWithPackage(this, mainViewModel.urlLive().value ?: "")
                                }
                            }
                        }
                    } else {
                        // Selecting a different channel updates selectedChannel, whose observer
                        // starts playback.
                        viewModel.playChannel(it.streamId)
                    }
                }
                "series" -> viewModel.playSeries(it.streamId)
            }
        }
    }

    /**
     * indexOf compares by equality and picks the first match; an item not in the list gives -1,
     * which keeps reorder mode off.
     */
    private val longClickListener: (FavoriteWithData) -> Unit = {
        viewModel.reorderIndex.value = adapter.getItems().indexOf(it)
    }

    /**
     * Outside reorder mode it returns false so keys are handled normally. Inside it, it consumes
     * every key event but acts only on ACTION_UP.
     */
    private var keyListener: (KeyEvent) -> Boolean = {
        if (viewModel.reorderIndex.value == -1) {
            false
        }
        else {
            if (it.action == KeyEvent.ACTION_UP) {
                val index = viewModel.reorderIndex.value ?: 0
                // Vertical moves step by 5 because the grid has 5 columns. With index 7, UP gives
                // 2; with index 3, UP stays 3. With 12 items, DOWN from 6 gives 11, but from 7 it
                // stays because 7 < 7 fails.
                val targetIndex = when(it.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (index > 4) index - 5 else index
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (index < adapter.itemCount - 5) index + 5 else index
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (index > 0) index - 1 else index
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (index < adapter.itemCount - 1) index + 1 else index
                    }
                    // BACK saves and leaves reorder mode; the index is unchanged so nothing moves,
                    // and the event is still consumed.
                    KeyEvent.KEYCODE_BACK -> {
                        saveOrder()
                        index
                    }
                    else -> index
                }

                // Move only if the target position changed
                if (targetIndex != index) {
                    // reorderIndex follows the item, so the next key keeps moving the same item.
                    adapter.moveItem(index, targetIndex)
                    adapter.notifyItemMoved(index, targetIndex)
                    viewModel.reorderIndex.value = targetIndex
                }
            }
            true
        }
    }

    private fun saveOrder() {
        // Takes the adapter's current order, which already reflects every drag and key move.
        val listToSave = adapter.getItems()
        viewModel.saveFavoritesOrder(listToSave)
        // Resetting to -1 triggers updateReorderMode, which restores focus and hints.
        viewModel.reorderIndex.value = -1
        Toast.makeText(requireContext(), "Order Updated", Toast.LENGTH_LONG).show()
    }

    /**
     * A null index counts as active because only -1 switches the mode off. Focus trapping is
     * applied only when the grid is a VerticalRecyclerView.
     */
    private fun updateReorderMode(reorderIndex: Int?) {
        (recyclerView as? VerticalRecyclerView)?.apply {
            // Keep focus inside the grid while reordering
            if (reorderIndex != -1) {
                setFocusOutAllowed(false, false)
                setFocusOutSideAllowed(false, false)
            } else {
                setFocusOutAllowed(true, true)
                setFocusOutSideAllowed(true, true)
            }
        }

        // Update hint
        updateReorderHint()
    }

    private fun onFavoritesChanged(favorites: List<FavoriteWithData>) {
        adapter.updateItems(favorites)
    }

    /** Observer */

    private fun onChannelChanged(channel: Channel?) {
        // A null selection is ignored.
        channel?.let {
            mainViewModel.playMedia(it)
        }
    }

    private fun onMovieChanged(movie: Movie?) {
        movie?.let {
            PlaybackHelper.playMovie(this, it)
        }
    }

    private fun onSeriesChanged(series: SeriesResult?) {
        series?.let {
            PlaybackHelper.playSeries(this, it)
        }
    }

    private fun updateReorderHint() {
        if (viewModel.reorderIndex.value == -1) {
            if (isTvDevice()) {
                guidance.setLine4("Press and hold CENTER button to reorder any item")
            }
            else {
                guidance.setLine4("Long click item to reorder it")
            }
        }
        else {
            guidance.clear()
            if (isTvDevice()) {
                guidance.setLine4("Entered Reorder Mode. Use UP/DOWN AND LEFT/RIGHT to move items. Press BACK to save order")
            }
            else {
                guidance.setLine4("Enabled Reorder Mode. Drag UP/DOWN AND LEFT/RIGHT to move items and save")
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set listeners
        adapter.setFocusListener(detailsListener)
        adapter.setClickListener(playListener)
        adapter.setLongClickListener(longClickListener)

        // Reorder Initialize
        itemTouchHelper.attachToRecyclerView(recyclerView)
        recyclerView.adapter = adapter
        recyclerView.apply {
            adapter = this@FavoritesFragment.adapter
            // The column count must stay 5 to match the step of 5 in keyListener.
            layoutManager = GridLayoutManager(
                requireContext(),
                5
            )
            if (this is VerticalRecyclerView) {
                // Copies the current value of keyListener, so a later reassignment of that var
                // does not reach the interceptor.
                val listener = keyListener
                setOnKeyInterceptListener { listener(it) }
                setNumColumns(5)
            }
        }

        // Listen to favorites
        viewModel.favorites.observe(viewLifecycleOwner, ::onFavoritesChanged)
        viewModel.selectedChannel.observe(viewLifecycleOwner, ::onChannelChanged)
        viewModel.selectedMovie.observe(viewLifecycleOwner, ::onMovieChanged)
        viewModel.selectedSeries.observe(viewLifecycleOwner, ::onSeriesChanged)
        // The observer also receives the current value, which sets the initial hint.
        viewModel.reorderIndex.observe(viewLifecycleOwner, ::updateReorderMode)

        // Load favorites
        viewModel.load()
    }

    /**
     * Gives BaseFragment access to this fragment's view model.
     */
    override val baseViewModel: BaseViewModel
        get() = viewModel
}
