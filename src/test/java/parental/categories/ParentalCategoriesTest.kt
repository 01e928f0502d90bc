package parental.categories

import android.os.Looper
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import com.phqdeluxe.qd.R
import com.welbera.androidiptv.MainActivity
import com.welbera.androidiptv.databinding.ItemLockCategoryBinding
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import testing.TestApp
import testing.TestApp.app
import testing.TestApp.get
import testing.TestApp.waitUntil
import u9.CategoryRepository

/** The lock dialog as the code intends it: from the app's FragmentFactory, over the synced live categories. */
@RunWith(RobolectricTestRunner::class)
class ParentalCategoriesTest {
    @Before
    fun setUp() = TestApp.setUp()

    private fun loggedIn() = TestApp.launchLoggedIn().also {
        waitUntil(30000) { ShadowToast.getTextOfLatestToast() == "Data updated successfully" }
    }

    private fun ActivityScenario<MainActivity>.show(type: Int) = get {
        (app.component.fragmentFactory.instantiate(javaClass.classLoader!!, ParentalCategoriesFragment::class.java.name) as ParentalCategoriesFragment)
            .apply { arguments = bundleOf("type" to type); show(it.supportFragmentManager, null) }
    }

    private fun bindings(f: ParentalCategoriesFragment) = f.requireView().requireViewById<RecyclerView>(R.id.categories_list)
        .let { list -> (0 until list.childCount).map { ItemLockCategoryBinding.bind(list.getChildAt(it)) } }

    /** The rows shown: name to whether the lock icon shows. */
    private fun rows(f: ParentalCategoriesFragment) = bindings(f).associate { it.title.text.toString() to (it.lockIcon.drawable != null) }

    private fun row(f: ParentalCategoriesFragment, name: String) = bindings(f).first { it.title.text.toString() == name }

    private fun lockedNames(repository: CategoryRepository) = runBlocking { repository.lockedCategoriesFlow(true).first() }.map { it.name }

    @Test
    fun clickLocksAndUnlocksAndTheLockSurvivesARestart() {
        val s = loggedIn()
        val f = s.show(0)
        waitUntil { rows(f) == mapOf("News" to false, "Sports" to false, "Kids" to false) }
        s.onActivity { row(f, "Sports").root.performClick() }
        waitUntil { rows(f) == mapOf("News" to false, "Sports" to true, "Kids" to false) }
        assertEquals(R.drawable.ic_lock, shadowOf(row(f, "Sports").lockIcon.drawable).createdFromResId)
        assertEquals(listOf("Sports"), lockedNames(CategoryRepository(app, app.component.catalogue)))
        s.onActivity { row(f, "Sports").root.performClick() }
        waitUntil { rows(f)["Sports"] == false }
        assertEquals(emptyList<String>(), lockedNames(CategoryRepository(app, app.component.catalogue)))
    }

    @Test
    fun typeOneListsLockedTwoUnlockedOtherAllAndEachFollowsAChange() {
        val repository = app.component.categoryRepository
        val s = loggedIn()
        runBlocking { repository.toggleCategoryLockState(repository.categoriesFlow(true).first().first { it.name == "Kids" }) }
        val (locked, unlocked, all) = listOf(1, 2, 7).map { s.show(it) }
        waitUntil {
            rows(locked) == mapOf("Kids" to true) && rows(unlocked) == mapOf("News" to false, "Sports" to false) &&
                rows(all) == mapOf("News" to false, "Sports" to false, "Kids" to true)
        }
        s.onActivity { row(locked, "Kids").root.performClick() }
        waitUntil {
            rows(locked).isEmpty() && rows(unlocked) == mapOf("News" to false, "Sports" to false, "Kids" to false) &&
                rows(all) == mapOf("News" to false, "Sports" to false, "Kids" to false)
        }
    }

    @Test
    @Config(qualifiers = "television")
    fun onTvAClickDoesNothingAndALongPressToggles() {
        val s = loggedIn()
        val f = s.show(0)
        waitUntil { rows(f).size == 3 }
        s.onActivity { row(f, "News").root.performClick() }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, rows(f)["News"])
        assertEquals(emptyList<String>(), lockedNames(app.component.categoryRepository))
        s.onActivity { row(f, "News").root.performLongClick() }
        waitUntil { rows(f)["News"] == true }
    }
}
