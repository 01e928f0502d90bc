package app.main

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.phqdeluxe.qd.R
import com.welbera.androidiptv.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import player.PlayerSurfaceView
import testing.TestApp
import testing.TestApp.get
import testing.TestApp.screen

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class LiveTvTest {
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        TestApp.setUp()
        (101..103).forEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8080/live/demo/demo123/$it.ts"), ShadowMediaPlayer.MediaInfo(3_600_000, 0))
        }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun aHomeChannelPlaysAndTheKeysMoveThroughItsCategory() {
        val scenario = TestApp.launchLoggedIn()
        TestApp.waitUntil(20000) { ShadowToast.getTextOfLatestToast() == "Data updated successfully" }
        // A click on a home card plays the channel with its category as the playlist
        TestApp.waitUntil { scenario.get { find(it.window.decorView, "News Two") }?.let { (it.parent as View).performClick() } == true }
        val playing = { id: Int -> players.lastOrNull()?.dataSource == DataSource.toDataSource("http://127.0.0.1:8080/live/demo/demo123/$id.ts") }
        TestApp.waitUntil { playing(102) }
        val surface = scenario.get { it.requireViewById<PlayerSurfaceView>(R.id.player_surface) }
        scenario.onActivity { surface.performClick() }
        val viewModel = scenario.get { ViewModelProvider(scenario.screen() as MainFragment)[MainViewModel::class.java] }
        assertEquals(ScreenState.FULLSCREEN, viewModel.screenState.value)
        val text = { id: Int -> scenario.get { surface.controllerContainer.requireViewById<TextView>(id).text.toString() } }
        TestApp.waitUntil { text(R.id.txt_channel_name) == "News Two" && text(R.id.txt_program_title).isNotEmpty() }
        assertNotEquals("No Program Information", text(R.id.txt_program_title))
        assertEquals("2", text(R.id.txt_channel_number))

        fun key(code: Int) = scenario.onActivity { surface.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) }
        key(KeyEvent.KEYCODE_CHANNEL_UP)
        TestApp.waitUntil { playing(103) && text(R.id.txt_program_title) == "No Program Information" }
        key(KeyEvent.KEYCODE_DPAD_UP)
        TestApp.waitUntil { true }
        assertEquals(2, viewModel.playlistLiveData.value!!.position)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        TestApp.waitUntil { playing(101) && text(R.id.txt_channel_name) == "News One" }
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        TestApp.waitUntil { true }
        assertEquals(0, viewModel.playlistLiveData.value!!.position)

        // Space pauses and plays again; the controls' buttons move through the playlist too
        TestApp.waitUntil { players.last().state == ShadowMediaPlayer.State.STARTED }
        key(KeyEvent.KEYCODE_SPACE)
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.last().state)
        key(KeyEvent.KEYCODE_SPACE)
        TestApp.waitUntil { players.last().state == ShadowMediaPlayer.State.STARTED }
        scenario.onActivity { surface.controllerContainer.requireViewById<View>(R.id.play_forward).performClick() }
        TestApp.waitUntil { playing(102) }
    }
}
