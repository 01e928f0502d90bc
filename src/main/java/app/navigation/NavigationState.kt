package app.navigation

import androidx.lifecycle.LiveData
import com.welbera.dataprovider.models.Menu

/** index is the focused entry (-1 for none), selected the chosen one. */
interface NavigationState {
    var index: Int
    var selected: Int
    val menus: LiveData<List<Menu>>
}
