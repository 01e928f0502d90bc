package app.favorites

import android.view.*
import android.view.KeyEvent.*
import android.widget.*
import android.widget.ImageView.ScaleType
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.*
import androidx.test.core.app.ActivityScenario
import app.main.*
import com.phqdeluxe.qd.R
import com.welbera.androidiptv.MainActivity
import com.welbera.androidiptv.main.MainFragment
import com.welbera.androidiptv.player.movies.MoviePlayerFragment
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import testing.TestApp
import testing.TestApp.get
import testing.TestApp.screen
import ui.seasons.SeasonsFragment
import java.net.URL
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class FavoritesTest {
    @Before fun setUp() = TestApp.setUp()

    private lateinit var s: ActivityScenario<MainActivity>
    private val main get() = s.screen() as MainFragment
    private val fav get() = main.childFragmentManager.findFragmentById(R.id.data_content) as? FavoritesFragment
    private val grid get() = fav!!.recyclerView
    private val adapter get() = grid.adapter as FavoritesAdapter
    private val hint get() = fav!!.guidance.text.toString()
    private fun items() = adapter.getItems().map { it.type + it.streamId }
    private fun view(i: Int) = grid.findViewHolderForAdapterPosition(i)!!.itemView
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, MILLISECONDS)

    private fun open(user: String = "demo") {
        s = TestApp.launchLoggedIn(user, user + "123")
        TestApp.waitUntil(20000) { ShadowToast.getTextOfLatestToast() == "Data updated successfully" }
        TestApp.waitUntil {
            s.get { it.requireViewById<RecyclerView>(R.id.menu_list).children.firstOrNull { (it as? TextView)?.text == "Favourites" }?.performClick() != null }
        }
        TestApp.waitUntil { fav?.view != null && grid.childCount > 0 }
    }

    private fun click(type: String) = adapter.getItems().first { it.type == type }.also { view(adapter.getItems().indexOf(it)).performClick(); idle() }.streamId

    // live posters fit whole, others crop, also in a holder rebound to another item
    private fun posters() {
        adapter.getItems().forEachIndexed { i, f ->
            val poster = view(i).requireViewById<ImageView>(R.id.img_poster)
            assertEquals(if (f.type == "live") ScaleType.FIT_CENTER else ScaleType.CENTER_CROP, poster.scaleType)
            if (f.poster == "") assertEquals(R.drawable.vertical_poster, shadowOf(poster.drawable).createdFromResId)
        }
    }

    private fun saved(order: List<String>) {
        assertEquals("Order Updated", ShadowToast.getTextOfLatestToast())
        val panel = URL("http://127.0.0.1:8080/api/favorites?username=demo&password=demo123")
        TestApp.waitUntil { panel.readText().replace(Regex("\\W|type|stream_id"), "") == order.joinToString("") }
        TestApp.waitUntil { fav!!.viewModel.load(); items() == order }
        posters()
    }

    @Test
    fun menuOpensTheGridAndADragReorders() {
        open()
        assertEquals(5, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals("Long click item to reorder it", hint)
        posters()
        val before = items()
        val (x, y, w) = view(0).run { listOf(left + width / 2f, top + height / 2f, width * 1.5f) }
        fun touch(action: Int, dx: Float) = grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + dx, y, 0))
        touch(MotionEvent.ACTION_DOWN, 0f)
        idle(1000)
        assertEquals("Enabled Reorder Mode. Drag UP/DOWN AND LEFT/RIGHT to move items and save", hint)
        for (k in 1..4) touch(MotionEvent.ACTION_MOVE, w * k / 4).also { idle(20) }
        touch(MotionEvent.ACTION_UP, w)
        idle(1000)
        saved(listOf(before[1], before[0]) + before.drop(2))
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun onTvKeysMoveTheHeldItemAndBackSaves() {
        open()
        val tvHint = "Press and hold CENTER button to reorder any item"
        assertEquals(tvHint, hint)
        val b = items()
        view(0).performLongClick()
        assertEquals("Entered Reorder Mode. Use UP/DOWN AND LEFT/RIGHT to move items. Press BACK to save order", hint)
        fun keys(vararg codes: Int) { for (c in codes) for (a in 0..1) assert(grid.dispatchKeyEvent(KeyEvent(a, c))) }
        // one move a press: 0 -> 1, 1 -> 6 (a full row below), 6 stays, 6 -> 1, 1 -> 0, 0 stays, 0 -> 5 (of 7)
        keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_UP, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN)
        val moved = b.subList(1, 6) + b[0] + b[6]
        assertEquals(moved, items())
        keys(KEYCODE_BACK)
        assertEquals(tvHint, hint)
        saved(moved)
    }

    @Test
    fun clicksPlayAChannelAndOpenSeriesAndMovies() {
        open()
        val mvm = ViewModelProvider(main)[MainViewModel::class.java]
        val live = click("live")
        TestApp.waitUntil { mvm.playlistLiveData.value?.playlist == listOf(live) }
        assert(mvm.screenState.value != ScreenState.FULLSCREEN)
        click("live")
        assertEquals(ScreenState.FULLSCREEN, mvm.screenState.value)
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("series")
        TestApp.waitUntil { main.childFragmentManager.findFragmentById(R.id.nav_content) is SeasonsFragment }
        click("movie")
        TestApp.waitUntil { s.screen() is MoviePlayerFragment }
    }

    @Test
    fun aChannelClickedAgainGoesToTheOutsidePlayer() {
        open("tv")
        click("live")
        click("live")
        val intent = s.get { shadowOf(it).nextStartedActivity }
        assertEquals("VIEW org.videolan.vlc http://127.0.0.1:8080/live/tv/tv123/105.ts", intent.run { "${action!!.substringAfterLast('.')} $`package` $dataString" })
    }
}
