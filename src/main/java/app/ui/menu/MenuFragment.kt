/*
 * Menu screen built on NavigationFragment, which gets its MenuViewModel from the injected factory
 * and exposes it as navigationState. On view creation it selects index 2. Selecting an entry
 * publishes that menu's data to mainViewModel.navigationRequests, and clicks do nothing.
 */
package app.ui.menu

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import app.adapter.MenuListAdapter
import app.factory.MenuViewModelFactory
import app.navigation.NavigationFragment
import app.utils.TimeUtils
import app.menu.MenuViewModel
import com.welbera.dataprovider.models.Menu

class MenuFragment(
    factory: MenuViewModelFactory,
    adapter: MenuListAdapter
) : NavigationFragment(factory, adapter) {

    private val viewModel: MenuViewModel by viewModels { factory }

    override val navigationState: MenuViewModel
        get() = viewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.select(2)
    }

    override fun onMenuItemClicked(position: Int) {
        // Do Nothing
    }

    override fun onMenuItemSelected(position: Int) {
        // If menus is null or the position is out of range, getOrNull and the safe call skip the
        // update.
        viewModel.menus.value?.getOrNull(position)?.let { menu: Menu ->
            mainViewModel.navigationRequests.value = menu.data
            TimeUtils.log("Calling Navigation Data Value")
        }
    }

}
