/*
 * Tests the parental lock dialog for categories. The dialog is built by the app's FragmentFactory
 * with a type argument and shown over the activity, and its rows are read as view bindings. Each
 * test logs in, waits for the sync, opens the dialog, clicks or long-presses rows, and checks the
 * lock icons, the locks stored in CategoryRepository, or whether a movie of a locked category
 * still plays. The dialogs follow changes made elsewhere: a change in one open dialog, or in the
 * repository, shows up in every other open one.
 */
package parental.categories

import android.os.Looper
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import com.phqdeluxe.qd.R
import com.welbera.androidiptv.MainActivity
import com.welbera.androidiptv.databinding.ItemLockCategoryBinding
import com.welbera.androidiptv.player.movies.MoviePlayerFragment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import testing.TestApp
import testing.TestApp.app
import testing.TestApp.find
import testing.TestApp.get
import testing.TestApp.screen
import testing.TestApp.waitUntil
import app.data.CategoryRepository

/** The lock dialog as the code intends it: from the app's FragmentFactory, over every synced category. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h1000dp") // tall enough for the six rows under the list's 40% alignment
class ParentalCategoriesTest {
    /**
     * TestApp.setUp runs before each test.
     */
    @Before
    fun setUp() = TestApp.setUp()

    /**
     * The wait allows 30 s, longer than in the other tests here. Each test needs the categories
     * synced before it opens a dialog.
     */
    private fun loggedIn() = TestApp.launchLoggedIn().also {
        waitUntil(30000) { ShadowToast.getTextOfLatestToast() == "Data updated successfully" }
    }

    /**
     * Builds the dialog through the app's FragmentFactory, so its dependencies are provided. It
     * sets type before show, shows the dialog on the activity's fragment manager with no tag, and
     * returns it. Types 0, 1, 2 and 7 are used below.
     */
    private fun ActivityScenario<MainActivity>.show(type: Int) = get {
        (app.component.fragmentFactory.instantiate(javaClass.classLoader!!, ParentalCategoriesFragment::class.java.name) as ParentalCategoriesFragment)
            .apply { arguments = bundleOf("type" to type); show(it.supportFragmentManager, null) }
    }

    /**
     * Only rows that are laid out are children of the list, so every category row must fit on
     * screen. The tall test screen is chosen for that.
     */
    private fun bindings(f: ParentalCategoriesFragment) = f.requireView().requireViewById<RecyclerView>(R.id.categories_list)
        .let { list -> (0 until list.childCount).map { ItemLockCategoryBinding.bind(list.getChildAt(it)) } }

    /** The rows shown: name to whether the lock icon shows. */
    private fun rows(f: ParentalCategoriesFragment) = bindings(f).associate { it.title.text.toString() to (it.lockIcon.drawable != null) }

    /**
     * first throws if no row with that name is laid out, so call it only after a wait has seen the
     * rows.
     */
    private fun row(f: ParentalCategoriesFragment, name: String) = bindings(f).first { it.title.text.toString() == name }

    /**
     * Reads a single emission of the locked categories, blocking until it arrives, and keeps only
     * their names.
     */
    private fun lockedNames(repository: CategoryRepository) = runBlocking { repository.lockedCategoriesFlow(true).first() }.map { it.name }

    /** The live, movie and series categories of the stand-in, each with whether it is locked. */
    private fun all(vararg locked: String) = listOf("News", "Sports", "Kids", "Action", "Drama", "Shows").associateWith { it in locked }

    @Test
    fun clickLocksAndUnlocksAndTheLockSurvivesARestart() {
        val s = loggedIn()
        val f = s.show(0)
        waitUntil { rows(f) == all() }
        s.onActivity { row(f, "Sports").root.performClick() }
        // A click on a row locks it on a phone. The icon then uses the ic_lock drawable.
        waitUntil { rows(f) == all("Sports") }
        assertEquals(R.drawable.ic_lock, shadowOf(row(f, "Sports").lockIcon.drawable).createdFromResId)
        // A new CategoryRepository reads the lock from storage, so the lock does not depend on the
        // dialog's own state.
        assertEquals(listOf("Sports"), lockedNames(CategoryRepository(app, app.component.catalogue)))
        s.onActivity { row(f, "Sports").root.performClick() }
        waitUntil { rows(f)["Sports"] == false }
        assertEquals(emptyList<String>(), lockedNames(CategoryRepository(app, app.component.catalogue)))
    }

    @Test
    fun aLockedMovieCategoryKeepsItsMoviesFromPlayingUntilUnlocked() {
        // The movie URL gets a ten-minute duration (600,000 ms). Players are recorded from here
        // on, so plays can tell whether this source was ever opened.
        val movie = DataSource.toDataSource("http://127.0.0.1:8080/movie/demo/demo123/201.mp4")
        ShadowMediaPlayer.addMediaInfo(movie, ShadowMediaPlayer.MediaInfo(600000, 0))
        val opened = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> opened += shadow }
        val s = loggedIn()
        // Opens a new dialog each time, waits for all six rows, toggles Action, waits until its
        // icon matches locked, and dismisses the dialog.
        fun toggleAction(locked: Boolean) = s.show(0).let { f ->
            waitUntil { rows(f).size == 6 }
            s.onActivity { row(f, "Action").root.performClick() }
            waitUntil { rows(f)["Action"] == locked }
            f.dismiss()
        }
        /** Opens Iron Harbour, of Action, from Home's row of movies and tells whether it plays. */
        fun plays(): Boolean {
            val rows = s.get { it.requireViewById<RecyclerView>(R.id.rows) }
            // Scrolls to the second-to-last home row so the movie card is laid out and find can
            // reach it.
            s.onActivity { rows.scrollToPosition(rows.adapter!!.itemCount - 2) }
            waitUntil { s.get { find(it.window.decorView, "Iron Harbour") }?.let { (it.parent as View).performClick() } == true }
            // Waits until the player screen has a movie result, whether the movie is locked or
            // not, before checking for a player.
            waitUntil { (s.screen() as? MoviePlayerFragment)?.progressView?.movieResult()?.value != null }
            // True if any player opened the movie's URL. Back is then pressed, and the helper
            // waits until the player screen has closed, so the next call starts from Home.
            return opened.any { it.dataSource == movie }.also { s.onActivity { it.onBackPressedDispatcher.onBackPressed() }; waitUntil { s.screen() !is MoviePlayerFragment } }
        }
        toggleAction(true)
        assertFalse(plays())
        toggleAction(false)
        assertTrue(plays())
    }

    @Test
    fun typeOneListsLockedTwoUnlockedOtherAllAndEachFollowsAChange() {
        val repository = app.component.categoryRepository
        val s = loggedIn()
        // Locks Kids directly in the repository before any dialog opens, so the dialogs see it
        // only through their initial load.
        runBlocking { repository.toggleCategoryLockState(repository.categoriesFlow(true).first().first { it.name == "Kids" }) }
        // Type 1 lists locked categories only, type 2 lists unlocked ones, and 7 lists every
        // category with its lock.
        val (locked, unlocked, every) = listOf(1, 2, 7).map { s.show(it) }
        waitUntil {
            rows(locked) == mapOf("Kids" to true) && rows(unlocked) == all().minus("Kids") && rows(every) == all("Kids")
        }
        // Unlocking Kids from the locked list empties that list and returns Kids, unlocked, to the
        // other two.
        s.onActivity { row(locked, "Kids").root.performClick() }
        waitUntil {
            rows(locked).isEmpty() && rows(unlocked) == all() && rows(every) == all()
        }
    }

    @Test
    @Config(qualifiers = "+television")
    fun onTvAClickDoesNothingAndALongPressToggles() {
        val s = loggedIn()
        val f = s.show(0)
        waitUntil { rows(f).size == 6 }
        // On TV a plain click must change nothing. The sleep and looper idle let any queued work
        // run before the checks.
        s.onActivity { row(f, "News").root.performClick() }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, rows(f)["News"])
        assertEquals(emptyList<String>(), lockedNames(app.component.categoryRepository))
        // A long press is what toggles on TV. It locks News.
        s.onActivity { row(f, "News").root.performLongClick() }
        waitUntil { rows(f)["News"] == true }
    }
}
