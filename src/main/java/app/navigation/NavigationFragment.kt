package app.navigation

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.leanback.widget.VerticalRecyclerView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.adapter.MenuListAdapter
import app.ext.addItemSpacing
import app.ext.isTvDevice
import app.ext.repeatOn
import app.ext.scrollToItem
import app.ext.viewBinding
import app.factory.MenuViewModelFactory
import app.main.MainViewModel
import app.main.ScreenState
import app.messages.MessagesFragment
import app.models.ActionItem
import com.welbera.androidiptv.databinding.FragmentNavigationBinding
import com.welbera.androidiptv.main.MainFragment
import com.welbera.androidiptv.main.MainFragmentMobile
import com.phqdeluxe.qd.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.withContext

/**
 * Base menu screen: subclasses supply navigationState and the two menu callbacks, while this class
 * wires the list, keys, action items and selection restore around them.
 */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
abstract class NavigationFragment(
    val factory: MenuViewModelFactory,
    private val adapter: MenuListAdapter
) : Fragment() {

    private val binding by viewBinding(FragmentNavigationBinding::bind)

    /**
     * The view model lives in the parent fragment's store, so it is shared with the parent and
     * anything else scoped to that store, and it is built by the factory passed to the
     * constructor.
     */
    protected val mainViewModel by createViewModelLazy(
        MainViewModel::class,
        storeProducer = { requireParentFragment().viewModelStore },
        factoryProducer = { factory }
    )

    // Debounces focus changes of the menu list
    private val childActor = lifecycleScope.actor<Int>(Dispatchers.Main, capacity = Channel.CONFLATED) {
        // The conflated channel keeps only the newest position, and debounce waits 250 ms of
        // quiet, so focusing 2 then 3 within 250 ms calls onMenuItemClicked(3) only; collectLatest
        // cancels a call still running when a newer position arrives.
        consumeAsFlow().debounce(250L).collectLatest { position ->
            onMenuItemClicked(position)
        }
    }

    private val isNavigationReady = true

    /**
     * Holds the index saved and restored across view recreation, the selected position and the
     * menus LiveData that this class reads and writes.
     */
    abstract val navigationState: NavigationState

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return FragmentNavigationBinding.inflate(inflater, container, false).root
    }

    override fun onDestroyView() {
        // The arguments bundle, given at creation, outlives the view, so the current index survives
        // while the view is destroyed and is read back in onStart. It is filled, not replaced:
        // replacing it throws once the fragment's state is saved.
        arguments?.putInt("position", navigationState.index)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // A missing key gives -1, which restoreSelection treats as nothing to restore.
        navigationState.index = arguments?.getInt("position", -1) ?: -1
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        childFragmentManager.apply {
            // The child manager reuses the parent's fragment factory; the cast expects
            // MainFragment on TV and MainFragmentMobile elsewhere, and any other parent throws
            // ClassCastException.
            fragmentFactory = if (isTvDevice()) {
                (requireParentFragment() as MainFragment).fragmentFactory
            } else {
                (requireParentFragment() as MainFragmentMobile).fragmentFactory
            }
        }

        // Populate the action items
        mainViewModel.setChannelOptions(
            listOf(
                ActionItem(1, R.drawable.ic_update),
                ActionItem(5, R.drawable.ic_message),
                ActionItem(2, R.drawable.ic_exit),
                ActionItem(3, R.drawable.ic_multiscreen),
                ActionItem(4, R.drawable.ic_fullscreen)
            )
        )

        // Observe action item clicks
        mainViewModel.dialogOptions.observe(viewLifecycleOwner) {
            // The ids come from the list set above and pick the branch in onActionSelected; a null
            // item matches no branch.
            onActionSelected(it)
        }

        binding.menuList.apply {
            // Qualified because inside apply the bare name would be the RecyclerView's own adapter
            // property.
            adapter = this@NavigationFragment.adapter

            if (this is VerticalRecyclerView) {
                addItemSpacing(12f)
                // A true result consumes the key, so up and down never reach the list's default
                // focus search.
                setOnKeyInterceptListener { event ->
                    return@setOnKeyInterceptListener handleKeyEvent(this, binding, event)
                }
                setOnChildSelectedListener { parent, view, position, id ->
                    onChildSelected(parent, view, position, id)
                }
            } else {
                this@NavigationFragment.adapter.setOnItemSelectedListener { position, _ ->
                    onMenuItemSelected(position)
                }
            }

        }

        navigationState.menus.observe(viewLifecycleOwner) { menuList ->
            adapter.submitList(menuList) {
                // Restoring in the submitList callback means the new items are in place before the
                // saved position is applied.
                restoreSelection()
            }
        }

        adapter.apply {
            // trySend on a conflated channel never suspends; it replaces any position not yet
            // taken.
            setOnItemFocusListener { position, item ->
                childActor.trySend(position)
            }

            setOnItemSelectedListener { position, item ->
                if (navigationState.selected != position) {
                    // Updating selected only on change keeps a repeated selection of the same row
                    // from calling onMenuItemSelected again.
                    navigationState.selected = position
                    onMenuItemSelected(position)
                }
            }
        }

        // Focus the menu list once the view is started
        viewLifecycleOwner.repeatOn(Lifecycle.State.STARTED) {
            withContext(Dispatchers.Main) {
                binding.menuList.requestFocus()
            }
        }
    }

    open fun onActionSelected(item: ActionItem?) {
        when (item?.id) {
            1 -> {
                // Update Playlists
                mainViewModel.forceSync()
                Toast.makeText(requireContext(), "Update Started", Toast.LENGTH_SHORT).show()
            }

            2 -> {
                // Exit
                mainViewModel.syncStatus.reset()
                // The sync status is reset before the back press leaves this screen.
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }

            3 -> {
                // Multiscreen
                if (isTvDevice()) {
                    // The navigation action depends on which parent hosts this fragment, matching
                    // the cast made for the fragment factory.
                    findNavController().navigate(R.id.action_mainFragment_to_multiscreenFragment)
                } else {
                    findNavController().navigate(R.id.action_mainFragmentMobile_to_multiscreenFragment)
                }
            }

            4 -> {
                // Fullscreen
                mainViewModel.setScreenState(ScreenState.FULLSCREEN)
            }

            5 -> {
                // Adds MessagesFragment to the parent's manager with no arguments and no tag.
                parentFragmentManager.beginTransaction()
                    .add(MessagesFragment::class.java, null, null)
                    .commit()
            }
        }
    }

    // Moves the selection with the D-pad; left shows the menu
    private fun handleKeyEvent(
        list: VerticalRecyclerView,
        binding: FragmentNavigationBinding,
        event: KeyEvent
    ): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // At position 0 this gives -1, so nothing scrolls, yet the key is still
                    // consumed and focus stays in the list.
                    val position = list.selectedPosition - 1
                    if (position >= 0) {
                        binding.menuList.smoothScrollToPosition(position)
                    }
                    return true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val position = list.selectedPosition + 1
                    // With 5 items and position 4 selected, 5 is not below 5, so nothing scrolls;
                    // a null adapter counts as 0 items.
                    if (position < (list.adapter?.itemCount ?: 0)) {
                        binding.menuList.smoothScrollToPosition(position)
                    }
                    return true
                }

                // This branch does not return, so the event still falls through to false and is
                // not consumed.
                KeyEvent.KEYCODE_DPAD_LEFT -> mainViewModel.sidebarExpanded.value = true
            }
        }
        return false
    }

    private fun onChildSelected(
        parent: ViewGroup?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Only a real change is recorded and sent to the debouncing actor; this index is what
        // onDestroyView saves.
        if (navigationState.index != position) {
            navigationState.index = position
            childActor.trySend(position)
        }
    }

    private fun restoreSelection() {
        if (navigationState.index != -1) {
            val list = binding.menuList
            if (list is VerticalRecyclerView) {
                // The Leanback list selects the row directly, while any other list only scrolls it
                // into view.
                list.setSelectedPosition(navigationState.index)
            } else {
                list.scrollToItem(navigationState.index)
            }
        }
    }

    // To be implemented by subclasses
    abstract fun onMenuItemClicked(position: Int)

    /**
     * Called at once from the selection listeners, whereas onMenuItemClicked is reached only
     * through the debounced focus channel.
     */
    abstract fun onMenuItemSelected(position: Int)
}
