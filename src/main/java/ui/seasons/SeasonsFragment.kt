/*
 * Menu screen that lists the seasons of one series, taken from the "series" argument. When that
 * index is present, it asks its view model to load seasons into the menus LiveData. Selecting a
 * Season sends a SeasonSelectedEvent with the series index and season id through
 * mainViewModel.navigationRequests. Clicks do nothing.
 */
package ui.seasons

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import app.navigation.NavigationFragment
import com.welbera.dataprovider.models.Season
import events.SeasonSelectedEvent
import app.adapter.MenuListAdapter
import app.factory.MenuViewModelFactory

class SeasonsFragment(factory: MenuViewModelFactory, adapter: MenuListAdapter) :
    NavigationFragment(factory, adapter) {

    private val seriesIndex: Int by lazy {
        // -1 when the argument is missing.
        requireArguments().getInt("series", -1)
    }

    private val viewModel: SeasonsNavigationViewModel by viewModels { factory }

    override val navigationState: SeasonsNavigationViewModel
        get() = viewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Load the seasons of the given series
        if (seriesIndex != -1)
            // With no series given, no load starts and the menu stays as the base class left it.
            navigationState.updateData(seriesIndex)
    }

    override fun onMenuItemClicked(position: Int) {

    }

    /**
     * A position outside the list, or an item that is not a Season, sends no event.
     */
    override fun onMenuItemSelected(position: Int) {
        (navigationState.menus.value?.getOrNull(position) as? Season)
            ?.also {
                mainViewModel.navigationRequests.value = SeasonSelectedEvent(seriesIndex, it.id)
            }
    }
}
