/*
 * A ViewModelProvider.Factory that builds each view model from the shared AppComponent, choosing
 * the branch by the exact requested class. Dependencies come from the component's members, and
 * screen-specific view models read the navigation arguments in the creation extras. Any class not
 * listed throws, so each new view model needs a branch here.
 */
package app.factory

import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.component.AppComponent
import app.favorites.FavoritesViewModel
import app.main.MainViewModel
import app.menu.MenuViewModel
import catchupplayer.CatchupSettingsViewModel
import catchupplayer.CatchupViewModel
import com.welbera.androidiptv.player.series.SeriesViewModel
import localplayer.LocalSettingsViewModel
import localplayer.LocalViewModel
import movieplayer.MovieSettingsViewModel
import movieplayer.MovieViewModel
import parental.categories.ParentalCategoriesViewModel
import playback.PlaybackViewModel
import ui.seasons.SeasonsNavigationViewModel
import viewmodel.LoginViewModel

/** Makes every view model of the app; player view models read their screen's arguments. */
class MenuViewModelFactory(private val component: AppComponent) : ViewModelProvider.Factory {

    /**
     * The unchecked cast holds because each branch builds exactly the class it matched.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T = with(component) {
        // Lazy, so the arguments are looked up only by branches that use them; when the extras
        // hold none, an empty Bundle is used.
        val args by lazy { extras[DEFAULT_ARGS_KEY] ?: android.os.Bundle() }
        // when compares Class objects by equality, so a subclass of a listed view model falls to
        // the else branch.
        when (modelClass) {
            MainViewModel::class.java -> MainViewModel(
                application, epgRepository, programRepository, channelRepository, settings, pushClient, handler
            )
            // loadDefaultMenus runs here, before the provider hands the view model out.
            MenuViewModel::class.java -> MenuViewModel().apply { loadDefaultMenus() }
            SeasonsNavigationViewModel::class.java -> SeasonsNavigationViewModel(remoteRepository, handler)
            ParentalCategoriesViewModel::class.java -> ParentalCategoriesViewModel(categoryRepository, handler)
            FavoritesViewModel::class.java -> FavoritesViewModel(catalogue, channelRepository, remoteRepository, handler)
            LoginViewModel::class.java -> LoginViewModel(panelApi, settings)
            PlaybackViewModel::class.java -> PlaybackViewModel()
            LocalViewModel::class.java -> LocalViewModel(LocalSettingsViewModel.fromBundle(args))
            CatchupViewModel::class.java ->
                CatchupViewModel(CatchupSettingsViewModel.fromBundle(args), settings, channelRepository, categoryRepository)
            MovieViewModel::class.java ->
                MovieViewModel(MovieSettingsViewModel.fromBundle(args), settings, remoteRepository, categoryRepository, handler)
            SeriesViewModel::class.java -> SeriesViewModel(args, settings)
            else -> throw IllegalArgumentException("Unknown view model $modelClass")
        } as T
    }
}
