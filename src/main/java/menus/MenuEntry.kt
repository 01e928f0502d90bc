package menus

import app.favorites.FavoritesFragment
import app.navigation.NavigationEvent
import com.welbera.androidiptv.main.home.HomeFragment
import com.welbera.dataprovider.models.Menu

/**
 * A built-in main menu entry. Home and Favourites open their screen in the data content; the
 * other entries have no screen here.
 */
class MenuEntry(id: Int, title: String) : Menu(id, title) {
    override val data: NavigationEvent?
        get() = when (id) {
            -3 -> NavigationEvent(null to null, HomeFragment::class.java to null, false)
            -14 -> NavigationEvent(null to null, FavoritesFragment::class.java to null, false)
            else -> null
        }
}
