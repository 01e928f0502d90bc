/*
 * Drives live-channel playback through Robolectric. setUp registers three playable streams with
 * ShadowMediaPlayer and records each player as it is created; playCard waits for the sync toast,
 * clicks a home card and waits until that channel's player exists; playing compares the newest
 * player's source with a channel URL. The first test moves through a three-channel category with
 * channel keys, D-pad keys, space and the forward button. The second shows that after multiscreen
 * plays one channel alone, a home card again brings back its whole category. Because players fill
 * in creation order, only the last entry tells what is playing now.
 */
package app.main

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ActivityScenario
import com.phqdeluxe.qd.R
import com.welbera.androidiptv.MainActivity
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
import testing.TestApp.find
import testing.TestApp.get
import testing.TestApp.screen

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class LiveTvTest {
    /**
     * Filled by the create listener in setUp, oldest first. JUnit makes a new instance for each
     * test, so the list starts empty every time, and its last entry is always the most recent
     * player.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        TestApp.setUp()
        (101..103).forEach {
            // Channels 101 to 102 to 103 each get a one-hour duration (3,600,000 ms) and no
            // preparation delay, so their players can prepare and start. The URLs must match
            // exactly what playing builds.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8080/live/demo/demo123/$it.ts"), ShadowMediaPlayer.MediaInfo(3_600_000, 0))
        }
        // Every player the app creates from here on is appended to players, including the ones
        // that replace earlier players on a channel change.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    /**
     * True only when the newest player's source is the URL of that channel id. Before any player
     * exists, lastOrNull gives null, and the result is false.
     */
    private fun playing(id: Int) = players.lastOrNull()?.dataSource == DataSource.toDataSource("http://127.0.0.1:8080/live/demo/demo123/$id.ts")

    /** Logs in and, once synced, clicks the home card of the channel; returns when it plays. */
    private fun ActivityScenario<MainActivity>.playCard(name: String, id: Int) = apply {
        TestApp.waitUntil(20000) { ShadowToast.getTextOfLatestToast() == "Data updated successfully" }
        // find gets the card's name and the decor view, and the click goes to the parent of the
        // view it returns. The block yields true only once something was found and clicked, so the
        // wait repeats until the home rows are bound.
        TestApp.waitUntil { get { find(it.window.decorView, name) }?.let { (it.parent as View).performClick() } == true }
        TestApp.waitUntil { playing(id) }
    }

    @Test
    fun aHomeChannelPlaysAndTheKeysMoveThroughItsCategory() {
        // A click on a home card plays the channel with its category as the playlist
        val scenario = TestApp.launchLoggedIn().playCard("News Two", 102)
        // The surface is fetched once and reused. The later key and click helpers act on this same
        // view inside onActivity.
        val surface = scenario.get { it.requireViewById<PlayerSurfaceView>(R.id.player_surface) }
        // A click on the playing preview switches the screen to FULLSCREEN, which the next two
        // lines confirm.
        scenario.onActivity { surface.performClick() }
        val viewModel = scenario.get { ViewModelProvider(scenario.screen() as MainFragment)[MainViewModel::class.java] }
        assertEquals(ScreenState.FULLSCREEN, viewModel.screenState.value)
        // Each call reads a control's text again on the main thread, so the waits below see the
        // latest value rather than one captured earlier.
        val text = { id: Int -> scenario.get { surface.controllerContainer.requireViewById<TextView>(id).text.toString() } }
        TestApp.waitUntil { text(R.id.txt_channel_name) == "News Two" && text(R.id.txt_program_title).isNotEmpty() }
        assertNotEquals("No Program Information", text(R.id.txt_program_title))
        // The category plays as 101, 102, 103, so News Two sits at position 1 and shows number 2.
        assertEquals("2", text(R.id.txt_channel_number))

        // Only an ACTION_DOWN is sent, so each call makes exactly one move. No matching key-up
        // follows.
        fun key(code: Int) = scenario.onActivity { surface.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) }
        // CHANNEL_UP goes one forward in the playlist, from 102 to 103.
        key(KeyEvent.KEYCODE_CHANNEL_UP)
        TestApp.waitUntil { playing(103) && text(R.id.txt_program_title) == "No Program Information" }
        // At the last position, DPAD_UP does not wrap around: the assertion two lines down finds
        // position 2 still.
        key(KeyEvent.KEYCODE_DPAD_UP)
        // The wait's condition is already true. It only separates the key from the position read
        // that follows.
        TestApp.waitUntil { true }
        assertEquals(2, viewModel.playlistLiveData.value!!.position)
        // From position 2, DPAD_DOWN and then CHANNEL_DOWN each step back once, ending at position
        // 0, which is 101 (News One).
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        TestApp.waitUntil { playing(101) && text(R.id.txt_channel_name) == "News One" }
        // At position 0, DPAD_DOWN does not wrap either, and position 0 is asserted again.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        TestApp.waitUntil { true }
        assertEquals(0, viewModel.playlistLiveData.value!!.position)

        // Space pauses and plays again; the controls' buttons move through the playlist too
        TestApp.waitUntil { players.last().state == ShadowMediaPlayer.State.STARTED }
        // Space pauses the player synchronously, since the state is asserted on the next line
        // without waiting. A second space starts it again.
        key(KeyEvent.KEYCODE_SPACE)
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.last().state)
        key(KeyEvent.KEYCODE_SPACE)
        TestApp.waitUntil { players.last().state == ShadowMediaPlayer.State.STARTED }
        // From 101 at position 0, the forward button in the controls advances to 102.
        scenario.onActivity { surface.controllerContainer.requireViewById<View>(R.id.play_forward).performClick() }
        TestApp.waitUntil { playing(102) }
    }

    @Test
    fun aCardPlaysWithItsCategoryAgainAfterAChannelPlayedOnItsOwn() {
        // Starts with News Two playing with its category, so the later check can show that the
        // category comes back.
        val scenario = TestApp.launchLoggedIn().playCard("News Two", 102)
        // Multiscreen: a click plays that channel on its own
        scenario.onActivity { NavHostFragment.findNavController(scenario.screen()!!).navigate(R.id.action_mainFragmentMobile_to_multiscreenFragment) }
        // The test waits until the first player has a click listener, because a click made before
        // that would do nothing.
        TestApp.waitUntil { scenario.get { it.findViewById<View>(R.id.first_player)?.hasOnClickListeners() == true } }
        scenario.onActivity { it.requireViewById<View>(R.id.first_player).performClick() }
        // A lambda, because the screen changes to multiscreen and back, and the main fragment must
        // be looked up again each time.
        val viewModel = { scenario.get { ViewModelProvider(scenario.screen() as MainFragment)[MainViewModel::class.java] } }
        // A single channel played from multiscreen leaves a one-item playlist.
        TestApp.waitUntil { scenario.screen() is MainFragment && viewModel().playlistLiveData.value?.size == 1 }
        scenario.playCard("World News", 103)
        // The card rebuilds the full category, 101 to 103, with World News selected at position 2.
        assertEquals(PlayingMedia(listOf(101, 102, 103), 2), viewModel().playlistLiveData.value)
    }
}
