/*
 * Exercises the main screen after login. It checks the menu entries and the content they open, the
 * sidebar's options, the exit dialog on back, opening the sidebar by phone swipes and the toggle,
 * and TV key navigation whose menu position survives a trip to multiscreen. The extension
 * properties look up the main fragment, its children and its MainViewModel again on each use.
 * clickItem and the waits retry until views are bound, so the tests do not depend on timing. Most
 * tests first wait for the sync toast, because, as one comment notes, the loading overlay takes
 * touches until then.
 */
package com.welbera.androidiptv.main

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import app.favorites.FavoritesFragment
import app.main.MainViewModel
import app.main.ScreenState
import app.messages.MessagesFragment
import com.phqdeluxe.qd.R
import com.welbera.androidiptv.MainActivity
import com.welbera.androidiptv.main.multiscreen.MultiscreenFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import testing.TestApp
import testing.TestApp.get
import testing.TestApp.screen

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class MainScreenTest {
    @Before fun setUp() = TestApp.setUp()

    /**
     * The cast fails if the current screen is not a MainFragment, so use it only while the main
     * screen is shown.
     */
    private val ActivityScenario<MainActivity>.main get() = screen() as MainFragment
    /**
     * The view model is scoped to the main fragment, so a new instance of that fragment would
     * bring its own state.
     */
    private val ActivityScenario<MainActivity>.viewModel get() = get { (screen() as MainFragment).let { f -> androidx.lifecycle.ViewModelProvider(f)[MainViewModel::class.java] } }

    /**
     * Returns the fragment now in that container, or null if the container is empty.
     */
    private fun ActivityScenario<MainActivity>.child(id: Int): Fragment? = main.childFragmentManager.findFragmentById(id)

    /** Clicks the item of the list whose text, or whose position, is given. */
    private fun ActivityScenario<MainActivity>.clickItem(listId: Int, text: String? = null, position: Int = -1) {
        // A list item is picked by its text among the laid-out children, or by its adapter
        // position when text is null. The block is true only once a match was found and clicked,
        // so missing lists or unbound rows cause a retry.
        TestApp.waitUntil {
            get { a ->
                val list = a.findViewById<RecyclerView>(listId) ?: return@get false
                val item = if (text != null) (0 until list.childCount).map(list::getChildAt).firstOrNull { (it as? TextView)?.text == text }
                else list.findViewHolderForAdapterPosition(position)?.itemView
                item?.performClick() != null
            }
        }
        // An already-true wait after the click, before the caller checks the result.
        TestApp.waitUntil { true }
    }

    /**
     * Waits up to 20 s for the toast that ends a data sync. Clicks before it land on the loading
     * overlay.
     */
    private fun synced() = TestApp.waitUntil(20000) { ShadowToast.getTextOfLatestToast() == "Data updated successfully" }

    @Test
    fun theMenuListsItsEntriesAndFavouritesOpensItsScreen() {
        val scenario = TestApp.launchLoggedIn()
        synced()
        // The menu must hold all 12 entries before any entry is clicked by its text.
        TestApp.waitUntil { scenario.get { it.requireViewById<RecyclerView>(R.id.menu_list).adapter!!.itemCount } == 12 }
        assertTrue(scenario.child(R.id.data_content) is com.welbera.androidiptv.main.home.HomeFragment)
        // An entry without a screen opens nothing
        scenario.clickItem(R.id.menu_list, "Search")
        // Search is an entry without a screen, so Home is still shown after the click.
        assertTrue(scenario.child(R.id.data_content) is com.welbera.androidiptv.main.home.HomeFragment)
        scenario.clickItem(R.id.menu_list, "Favourites")
        TestApp.waitUntil { scenario.child(R.id.data_content) is FavoritesFragment }
    }

    private fun ActivityScenario<MainActivity>.openSidebar() {
        // DPAD_LEFT in the menu asks for the sidebar
        onActivity { it.requireViewById<RecyclerView>(R.id.menu_list).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)) }
        // The sidebar counts as open when rv_options is VISIBLE, which is what sidebar reads.
        TestApp.waitUntil { sidebar() == View.VISIBLE }
    }

    private fun ActivityScenario<MainActivity>.sidebar() = get { it.requireViewById<View>(R.id.rv_options).visibility }

    @Test
    fun sidebarOptions() {
        val scenario = TestApp.launchLoggedIn()
        synced()
        scenario.openSidebar()
        // Option 0 starts an update. Its toast and progress overlay show at once, and the overlay
        // hides again after the next sync toast.
        scenario.clickItem(R.id.rv_options, position = 0)
        assertEquals("Update Started", ShadowToast.getTextOfLatestToast())
        assertEquals("Loading Data, Please wait..", scenario.get { it.requireViewById<TextView>(R.id.progress_message).text.toString() })
        assertEquals(View.VISIBLE, scenario.get { it.requireViewById<View>(R.id.progress_layout).visibility })
        synced()
        assertEquals(View.GONE, scenario.get { it.requireViewById<View>(R.id.progress_layout).visibility })

        // Option 1 adds a MessagesFragment among the main fragment's children.
        scenario.clickItem(R.id.rv_options, position = 1)
        TestApp.waitUntil { scenario.main.childFragmentManager.fragments.any { f -> f is MessagesFragment } }

        // Exit dispatches back, whose first step closes the open sidebar
        scenario.clickItem(R.id.rv_options, position = 2)
        // Option 2 is Exit. Because the sidebar was open, back only closes it and the app stays.
        assertEquals(View.GONE, scenario.sidebar())

        scenario.openSidebar()
        // DPAD_RIGHT inside the options closes the sidebar.
        scenario.onActivity { it.requireViewById<View>(R.id.rv_options).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
        TestApp.waitUntil { scenario.sidebar() == View.GONE }

        scenario.openSidebar()
        // Option 4 goes fullscreen and closes the sidebar. Back, two lines down, returns to
        // PREVIEW.
        scenario.clickItem(R.id.rv_options, position = 4)
        assertEquals(ScreenState.FULLSCREEN, scenario.viewModel.screenState.value)
        assertEquals(View.GONE, scenario.sidebar())

        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(ScreenState.PREVIEW, scenario.viewModel.screenState.value)
        scenario.openSidebar()
        // Option 3 navigates to the multiscreen screen.
        scenario.clickItem(R.id.rv_options, position = 3)
        TestApp.waitUntil { scenario.screen() is MultiscreenFragment }
    }

    @Test
    fun backAtTheTopAsksBeforeExiting() {
        val scenario = TestApp.launchLoggedIn()
        // The exit dialog is looked up among the fragments of the main fragment's parent manager.
        // The result is null until it appears.
        val dialog = { scenario.main.parentFragmentManager.fragments.filterIsInstance<app.dialogs.AlertDialogFragment>().firstOrNull() }
        // Up to three backs are sent, and sending stops as soon as the dialog appears, because a
        // further back could dismiss it.
        for (i in 0 until 3) if (dialog() == null) scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }.also { TestApp.waitUntil { true } }
        val view = dialog()!!.requireView()
        assertEquals("Are you sure, do you want to exit?", view.requireViewById<TextView>(R.id.message).text.toString())
        // The Exit button is found by its text among the three dialog buttons, not by a fixed id.
        val exit = listOf(R.id.button1, R.id.button2, R.id.button3).map { view.requireViewById<TextView>(it) }.first { it.text == "Exit" }
        exit.performClick()
        // Clicking Exit finishes the activity.
        assertTrue(scenario.get { it.isFinishing })
    }

    @Test
    fun onAPhoneSwipesAndTheToggleOpenAndCloseTheSidebar() {
        val scenario = TestApp.launchLoggedIn()
        synced() // the loading overlay takes touches until then
        // Sends four touch events 20 ms apart at y = 40: a DOWN, two MOVEs and an UP. Their x
        // values step evenly, so 100 to 500 passes through 233.3 and 366.7.
        fun swipe(fromX: Float, toX: Float) = scenario.onActivity {
            val root = it.requireViewById<View>(R.id.root_layout)
            val t = android.os.SystemClock.uptimeMillis()
            (0..3).forEach { i ->
                val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == 3) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
                root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, fromX + (toX - fromX) * i / 3, 40f, 0))
            }
        }
        // A left-to-right drag opens the sidebar, and the reverse closes it.
        swipe(100f, 500f)
        TestApp.waitUntil { scenario.sidebar() == View.VISIBLE }
        swipe(500f, 100f)
        TestApp.waitUntil { scenario.sidebar() == View.GONE }
        // Setting the toggle to true and then to false opens the sidebar; setting it to true again
        // closes it.
        scenario.onActivity { it.requireViewById<android.widget.CompoundButton>(R.id.toggle_button).isChecked = true }
        scenario.onActivity { it.requireViewById<android.widget.CompoundButton>(R.id.toggle_button).isChecked = false }
        TestApp.waitUntil { scenario.sidebar() == View.VISIBLE }
        scenario.onActivity { it.requireViewById<android.widget.CompoundButton>(R.id.toggle_button).isChecked = true }
        TestApp.waitUntil { scenario.sidebar() == View.GONE }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun onTvTheKeysMoveTheMenuAndItsPositionComesBackWithTheView() {
        val scenario = TestApp.launchLoggedIn("tv", "tv123")
        // A lambda, because the menu view is re-created after navigating away and back.
        val list = { scenario.get { it.requireViewById<androidx.leanback.widget.VerticalRecyclerView>(R.id.menu_list) } }
        TestApp.waitUntil { list().adapter?.itemCount == 12 && list().hasFocus() }
        // The clock must read like 09:41AM: two digits, a colon, two digits and AM or PM, with no
        // space.
        TestApp.waitUntil { scenario.get { it.requireViewById<TextView>(R.id.clock).text.matches(Regex("\\d\\d:\\d\\d[AP]M")) } }
        // Selecting 3 and pressing DPAD_DOWN makes position 4. That is the value that must come
        // back after returning from multiscreen.
        scenario.onActivity { list().selectedPosition = 3 }
        scenario.onActivity { list().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)) }
        TestApp.waitUntil { list().selectedPosition == 4 }
        scenario.onActivity { androidx.navigation.fragment.NavHostFragment.findNavController(scenario.main).navigate(R.id.action_mainFragment_to_multiscreenFragment) }
        TestApp.waitUntil { scenario.screen() is MultiscreenFragment }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Once back on MainFragment with a re-created list, the selection is still 4 and not reset
        // to the top.
        TestApp.waitUntil { scenario.screen() is MainFragment && list().adapter?.itemCount == 12 && list().selectedPosition == 4 }
    }
}
