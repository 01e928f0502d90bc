/*
 * Builds the app's shared objects once, feeding the catalogue into the repositories and the panel
 * API into the remote ones, and hands them to screens. A FragmentFactory constructs the listed
 * fragments with their dependencies, while the inject methods fill fields of fragments created
 * elsewhere. Every player component shares the same view model factory but gets a fresh media
 * player. The push client is created on first read and kept until it is closed.
 */
package app.component

import android.app.Application
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import app.adapter.MenuListAdapter
import app.data.Catalogue
import app.data.CategoryRepository
import app.data.ChannelRepository
import app.data.EpgRepository
import app.data.PanelApi
import app.data.ProgramRepository
import app.ext.PushClient
import app.ext.SettingsStore
import app.factory.MenuViewModelFactory
import app.favorites.FavoritesAdapter
import app.favorites.FavoritesFragment
import app.main.ImageItemAdapter
import app.ui.menu.MenuFragment
import com.phqdeluxe.qd.R
import com.welbera.androidiptv.login.LoginFragment
import com.welbera.androidiptv.main.MainFragment
import com.welbera.androidiptv.main.home.HomeFragment
import common.logError
import kotlinx.coroutines.CoroutineExceptionHandler
import parental.categories.CategoryLockAdapter
import parental.categories.ParentalCategoriesFragment
import player.MediaVideoPlayer
import repository.RemoteRepository
import ui.player.BasePlayerFragment
import ui.seasons.SeasonsFragment

/**
 * The app's objects, made once by the application, and the injection of the screens that need
 * them. The panel and push broker addresses are settings (string resources).
 */
class AppComponent(val application: Application) {

    val settings = SettingsStore(application)
    val catalogue = Catalogue(application)
    /**
     * PanelApi falls back to this resource address whenever the settings hold no server.
     */
    val panelApi = PanelApi(settings, application.getString(R.string.panel_url))
    val epgRepository = EpgRepository(panelApi, catalogue)
    val programRepository = ProgramRepository(catalogue)
    val channelRepository = ChannelRepository(catalogue)
    val remoteRepository = RemoteRepository(panelApi)
    val categoryRepository = CategoryRepository(application, catalogue)
    /**
     * Uncaught failures in coroutines launched with this handler are logged as text instead of
     * reaching the thread's default handler.
     */
    val handler = CoroutineExceptionHandler { _, e -> logError(e.toString()) }
    /**
     * Receives the whole component, so it must come after the fields above, which Kotlin
     * initializes in declaration order.
     */
    val viewModelFactory = MenuViewModelFactory(this)

    /**
     * Backing field for pushClient; null until the first read and again after closePushClient.
     */
    private var push: PushClient? = null

    /** One client for the app, until the app ends it with closePushClient. */
    val pushClient: PushClient
        get() = push ?: PushClient(application, application.getString(R.string.push_broker)).also { push = it }

    /**
     * After closing, the next read of pushClient builds a new client.
     */
    fun closePushClient() {
        push?.close()
        push = null
    }

    /**
     * Each call makes a new player, so every injected fragment gets its own.
     */
    fun videoPlayer() = MediaVideoPlayer()

    /** Builds the fragments that take the app's objects. */
    val fragmentFactory = object : FragmentFactory() {
        // Classes not listed fall back to the default factory, which needs a no-argument
        // constructor. Each listed fragment gets its own new adapter.
        override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
            when (loadFragmentClass(classLoader, className)) {
                // Only MenuFragment gets an empty arguments bundle up front.
                MenuFragment::class.java -> MenuFragment(viewModelFactory, MenuListAdapter()).apply { arguments = Bundle() }
                SeasonsFragment::class.java -> SeasonsFragment(viewModelFactory, MenuListAdapter())
                FavoritesFragment::class.java -> FavoritesFragment(viewModelFactory, FavoritesAdapter())
                ParentalCategoriesFragment::class.java -> ParentalCategoriesFragment(viewModelFactory, CategoryLockAdapter())
                HomeFragment::class.java -> HomeFragment(catalogue)
                else -> super.instantiate(classLoader, className)
            }
    }

    /**
     * Returns a new FragmentComponent on each call; it keeps no state of its own.
     */
    fun fragmentComponent() = FragmentComponent()

    inner class FragmentComponent {
        fun inject(fragment: MainFragment) {
            fragment.viewModelFactory = viewModelFactory
            fragment.fragmentFactory = fragmentFactory
            fragment.optionsAdapter = ImageItemAdapter()
            fragment.mediaPlayer = videoPlayer()
        }

        fun inject(fragment: LoginFragment) {
            fragment.viewModelFactory = viewModelFactory
        }
    }

    /**
     * The four player factories are alike: each one yields a PlayerComponent with the same
     * injections.
     */
    fun localPlayerComponent() = PlayerComponentFactory()

    fun catchupPlayerComponent() = PlayerComponentFactory()

    fun moviePlayerComponent() = PlayerComponentFactory()

    fun seriesPlayerComponent() = PlayerComponentFactory()

    inner class PlayerComponentFactory {
        fun create() = PlayerComponent()
    }

    inner class PlayerComponent {
        fun inject(fragment: BasePlayerFragment) {
            fragment.viewModelFactory = viewModelFactory
            fragment.mediaPlayer = videoPlayer()
        }
    }
}
