/*
 * Checks the app's RecyclerView adapters under Robolectric with native graphics: what rows show,
 * which callbacks clicks, long clicks and focus reach, and that rows left over after a list
 * empties stay silent. Each test hosts an adapter in a LinearLayoutManager list set as the
 * activity's content and waits for the wanted row to be bound. It then drives the row's views and
 * compares the strings that the callbacks appended to got, in call order. Posters come from blank
 * PNG files in the cache dir, and image checks wait until loading has put a BitmapDrawable in
 * place.
 */
package app

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import app.favorites.FavoritesAdapter
import app.main.ImageItemAdapter
import app.models.ActionItem
import app.models.RowItem
import app.sports.SportsEventAdapter
import app.sports.SportsSectionAdapter
import app.ui.preview.FilePreviewAdapter
import com.phqdeluxe.qd.R
import com.welbera.dataprovider.models.AppItem
import com.welbera.dataprovider.models.Category
import com.welbera.dataprovider.models.FavoriteWithData
import com.welbera.dataprovider.models.SportsEvent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import parental.categories.CategoryLockAdapter
import testing.TestApp.waitUntil
import ui.apps.AppListAdapter
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ListsTest {
    init { InstrumentationRegistry.getInstrumentation().setInTouchMode(false) } // TV: no touch mode, so items take focus
    private val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val got = mutableListOf<String>()

    /**
     * Each call replaces the activity's content with a new list, so only the last hosted list is
     * on screen.
     */
    private fun host(adapter: RecyclerView.Adapter<*>, horizontal: Boolean = false) = RecyclerView(act).also {
        it.layoutManager = LinearLayoutManager(act, if (horizontal) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL, false)
        it.adapter = adapter
        act.setContentView(it)
    }

    /**
     * Rows are bound on layout rather than at once, so it waits until the holder for pos exists
     * before returning its itemView.
     */
    private fun RecyclerView.item(pos: Int): View {
        waitUntil { findViewHolderForAdapterPosition(pos) != null }
        return findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Writes an empty w x h ARGB bitmap as a PNG into the cache dir and returns the file; the size
     * is what the poster checks measure.
     */
    private fun png(name: String, w: Int, h: Int) = File(act.cacheDir, name).also { f ->
        f.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Image loading is asynchronous, so it waits until the drawable is a BitmapDrawable before
     * reading it.
     */
    private fun ImageView.bitmap(): Bitmap {
        waitUntil { drawable is BitmapDrawable }
        return (drawable as BitmapDrawable).bitmap
    }

    @Test
    fun sportsRowsReportClickLongClickAndFocusWithPositionAndEvent() {
        // Each listener gets the event's position inside its row's inner list, together with the
        // event itself.
        val sections = SportsSectionAdapter().apply {
            clickListener = { p, e -> got += "click $p ${e.poster}" }
            longClickListener = { p, e -> got += "long $p ${e.poster}" }
            focusListener = { p, e -> got += "focus $p ${e.poster}" }
        }
        (sections.getChildAdapter(7) as SportsEventAdapter).submitList(listOf(SportsEvent("a.png"), SportsEvent("b.png")))
        sections.submitList(listOf(RowItem("Football", 7)))
        val row = host(sections).item(0)
        assertEquals("Football", row.requireViewById<TextView>(R.id.title).text.toString())
        // Position 1 in the inner list holds b.png, so every callback must report 1 and b.png.
        val event = row.requireViewById<RecyclerView>(R.id.list).item(1)
        event.performClick()
        event.performLongClick()
        event.requestFocus()
        assertEquals(listOf("click 1 b.png", "long 1 b.png", "focus 1 b.png"), got)
    }

    @Test
    fun appListShowsPostersAndNamesAndReportsClickAndFocus() {
        val apps = AppListAdapter().apply {
            setOnClickListener { got += "click ${it.name}" }
            setOnFocusListener { got += "focus ${it.name}" }
            // Music has no poster path and must still bind with its name.
            submitList(listOf(AppItem("Files", png("files.png", 500, 300).path), AppItem("Music", null)))
        }
        val list = host(apps, horizontal = true)
        val first = list.item(0)
        assertEquals("Music", list.item(1).requireViewById<TextView>(R.id.title).text.toString())
        val poster = first.requireViewById<ImageView>(R.id.img_poster).bitmap()
        // A 500 x 300 file is shown as a 250 x 150 bitmap.
        assertEquals(250 to 150, poster.width to poster.height)
        first.performClick()
        first.requestFocus()
        // notifyFocus(1) reports Music; position 2 lies past the two items and adds nothing.
        apps.notifyFocus(1)
        apps.notifyFocus(2)
        assertEquals(listOf("click Files", "focus Files", "focus Music"), got)
    }

    @Test
    fun aClickWhileItsListEmptiesIsIgnored() {
        val actions = ImageItemAdapter().apply { setOnItemClickListener { got += "action ${it.id}" }; submitList(listOf(ActionItem(1, R.drawable.ic_update))) }
        val locks = CategoryLockAdapter().apply { categoryClickListener = { got += "lock ${it.name}" }; submitList(listOf(Category(2, "Sports", "live", false))) }
        val favorites = FavoritesAdapter().apply {
            setClickListener { got += "favorite ${it.name}" }
            setLongClickListener { got += "long ${it.name}" }
            updateItems(listOf(FavoriteWithData("live", 105, "Sport Two", null)))
        }
        // Each adapter's first row is captured before the next host replaces the content, and one
        // click on each confirms that the rows work.
        val rows = listOf(actions, locks, favorites).map { host(it).item(0) }
        rows.forEach { it.performClick() }
        // Emptying the lists leaves the captured views holding stale holders; clicking and
        // long-clicking them afterwards must add nothing, so got keeps only the three first
        // clicks.
        actions.submitList(null)
        locks.submitList(null)
        favorites.updateItems(emptyList())
        rows.forEach { it.performClick(); it.performLongClick() }
        assertEquals(listOf("action 1", "lock Sports", "favorite Sport Two"), got)
    }

    @Test
    fun filePreviewShowsImageFiles() {
        // A PNG File is previewed as an image; the check only asks for a decoded bitmap of
        // non-zero width.
        val previews = FilePreviewAdapter().apply { submitList(listOf(png("shot.png", 64, 36))) }
        val image = host(previews, horizontal = true).item(0).requireViewById<ImageView>(R.id.img_preview)
        assertTrue(image.bitmap().width > 0)
    }
}
