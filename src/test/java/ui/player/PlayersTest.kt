/*
 * Robolectric tests that log in, wait for the data sync toast, navigate from the main screen to
 * the movie, catchup, series or local player, and drive playback through Robolectric's shadow
 * MediaPlayer. The HTTP helper reads and seeds the panel's history and watch state to check what
 * the app reports. The lazy `scenario` launches the app on first use with `user`, so a test must
 * set `user` before that. `open` must run before `view`, `text`, `keys`, `position` or `playing`,
 * since they all go through `player`.
 */
package ui.player

import android.os.Looper.getMainLooper
import android.view.View
import android.view.KeyEvent
import android.view.KeyEvent.*
import android.view.MotionEvent.obtain
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavDirections
import androidx.navigation.fragment.NavHostFragment
import app.main.MainFragmentDirections
import catchupplayer.CatchupViewModel
import app.main.MainFragmentMobileDirections as Mobile
import com.phqdeluxe.qd.R
import com.welbera.androidiptv.main.MainFragmentMobile
import com.welbera.dataprovider.models.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.*
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import playback.PlaybackViewModel
import testing.TestApp
import testing.TestApp.screen
import testing.TestApp.waitUntil
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayersTest {
    @Before fun setUp() = TestApp.setUp()

    private val base = "http://127.0.0.1:8080"
    /**
     * Read only when `scenario` first launches; the password is always this name plus "123".
     */
    private var user = "demo"
    /**
     * Touching this first launches the app and logs in, so it must come after `setUp` and after
     * any change to `user`.
     */
    private val scenario by lazy { TestApp.launchLoggedIn(user, user + "123") }
    private lateinit var player: BasePlayerFragment
    /**
     * Both read the player fragment's media player, so they need `open` to have set `player`.
     */
    private val position get() = player.mediaPlayer.currentPosition()
    private val playing get() = player.mediaPlayer.isPlaying()

    /**
     * Sends a GET, or a POST when `body` is given, always with the demo account whatever `user`
     * is, and returns the response text. An error status makes `inputStream` throw, which fails
     * the test.
     */
    private fun panel(path: String, body: String? = null) =
        (URL("$base/api/$path?username=demo&password=demo123").openConnection() as java.net.HttpURLConnection).run {
            if (body != null) { requestMethod = "POST"; doOutput = true; outputStream.write(body.toByteArray()) }
            inputStream.reader().readText()
        }

    /** Runs the looper's clock, the shadow MediaPlayer's too, until the condition holds. */
    private fun play(condition: () -> Boolean) = waitUntil { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

    /**
     * `requireViewById` throws when the id is absent, so a wrong id fails at once rather than
     * returning null.
     */
    private fun <T : View> view(id: Int) = player.requireView().requireViewById<T>(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Sends only key-down events, all inside one `onActivity` with no looper run between them, so
     * `times` presses arrive as one burst.
     */
    private fun keys(code: Int, times: Int = 1) = scenario.onActivity { repeat(times) { view<View>(R.id.video_view).dispatchKeyEvent(KeyEvent(ACTION_DOWN, code)) } }

    /** Registers the media, logs in, opens the player by the main screen's action. */
    private fun open(url: String, length: Int, action: NavDirections, until: () -> Boolean = { playing }) {
        // Duration `length` ms and no preparation delay, so the shadow player can prepare a source
        // with exactly this URL.
        addMediaInfo(DataSource.toDataSource(url), MediaInfo(length, 0))
        // Waits up to 20 s. The `let` forces the lazy launch on the first call; on a later call
        // the same toast is still the latest, so this passes at once.
        waitUntil(20000) { scenario.let { ShadowToast.getTextOfLatestToast() == "Data updated successfully" } }
        val main = scenario.screen()!!
        scenario.onActivity { NavHostFragment.findNavController(main).navigate(action) }
        waitUntil { scenario.screen() is BasePlayerFragment }
        player = scenario.screen() as BasePlayerFragment
        play(until)
    }

    @Test
    fun movieResumesSavesHistoryReportsStatusAndSeeks() {
        // Seeded before the movie opens, so the player should resume at 0:30.
        panel("watch", """{"id":201,"position":30000,"status":"watching"}""")
        // Counts history entries for movie 201: splitting on the pattern yields one more piece
        // than there are matches.
        val history = { panel("history").split("\"id\":201,\"type\":\"movie\"").size }
        // Gives 0 when 201 has no entry with that status, so a wait on `>= n` also fails while the
        // status differs.
        val watch = { status: String -> Regex("\"id\":201,\"position\":(\\d+),\"status\":\"$status\"").find(panel("watch"))?.groupValues?.get(1)?.toLong() ?: 0 }
        val before = history()
        open("$base/movie/demo/demo123/201.mp4", 600000, Mobile.actionToMoviePlayer(201, true))
        // 600000 ms shows as 10:00.
        waitUntil { text(R.id.txt_title) == "Iron Harbour" && text(R.id.txt_playing_time) == "0:30" && text(R.id.txt_total_time) == "10:00" }
        val bar = view<SeekBar>(R.id.seek_bar)
        // 5 is 30000 of 600000 ms as a percentage.
        assertEquals(5, bar.progress)
        // A day name, a comma and a 12-hour clock, e.g. "Mon, 09:05PM".
        assertTrue(text(R.id.txt_current_time).matches(Regex(".+, \\d\\d:\\d\\d[AP]M")))
        assertTrue(history() > before)
        waitUntil(7000) { watch("watching") >= 30000 }

        // pausing releases the player; resuming plays on from there
        play { position > 40000 }
        // STARTED takes the resumed activity back through onPause.
        scenario.moveToState(State.STARTED)
        assertFalse(playing)
        // left mid-way it stays "watching" (the stand-in first told otherwise)
        panel("watch", """{"id":201,"position":1,"status":"watched"}""")
        // Passes only if the app writes "watching" with at least 40000 over the seeded "watched"
        // at 1.
        waitUntil(7000) { watch("watching") >= 40000 }
        scenario.moveToState(State.RESUMED)
        play { playing }
        // Allows up to 1 s of playback after resuming.
        assertTrue(position in 40000..41000)

        // a burst of steps back is one seek; steps past the start are dropped
        keys(KEYCODE_DPAD_LEFT, 10)
        assertEquals("-0:40 / 0:00", text(R.id.txt_info))
        // Below 2 s rather than 0, since playback runs on after the seek.
        waitUntil { position < 2000 }

        // a drag of the seek bar seeks where it ends; "watched" once <= 2 minutes remain
        fun touch(action: Int, percent: Int) = scenario.onActivity {
            // Maps a percentage onto the track between the paddings; the action codes are
            // MotionEvent's 0 down, 1 up, 2 move.
            bar.dispatchTouchEvent(obtain(0, 0, action, bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * percent / 100f, 0f, 0))
        }
        touch(0, 50) // down
        Thread.sleep(1200)
        touch(2, 99) // move
        touch(1, 99) // up
        // 99% of 600000 ms is 594000.
        waitUntil { position >= 594000 }
        // At 594000 ms only 6 s remain, within the 2-minute threshold.
        waitUntil(7000) { watch("watched") >= 594000 }
        keys(KEYCODE_MEDIA_FAST_FORWARD, 2)
        // The two presses are expected to add only 5 s, ending at 9:59 of the 10:00 length.
        assertEquals("+0:05 / 9:59", text(R.id.txt_info))
        waitUntil { position >= 599000 }
    }

    @Test
    @Config(qualifiers = "television")
    fun catchupPlaysItsTimeshiftStreamOnTvOnceAndNotWhileItsChannelIsLocked() {
        // Set before `scenario` is first used, so the login is tv/tv123.
        user = "tv"
        // Two hours (7200000 ms) back.
        val start = System.currentTimeMillis() - 7200000
        // Formatted in the default time zone; the app must request exactly this URL for the shadow
        // player to know it.
        val time = java.text.SimpleDateFormat("yyyy-MM-dd:HH-mm").format(start)
        val url = "$base/timeshift/tv/tv123/30/$time/105.ts"
        val action = MainFragmentDirections.actionToCatchupPlayer(Catchup(105, start, 30, "Match Replay"), 105)
        val opened = mutableListOf<ShadowMediaPlayer>()
        // Records every shadow MediaPlayer created, so `starts` counts players given this URL.
        setCreateListener { _, shadow -> opened += shadow }
        val starts = { opened.count { it.dataSource == DataSource.toDataSource(url) } }
        // Each `play` round runs 100 ms of looper time, so `> 40` takes about 4 s. The later `>
        // 90` continues from there, about 5 s more.
        var ticks = 0
        // a resume before the delayed start starts it in its place
        open(url, 1800000, action) { (player.progressView as CatchupViewModel).canPlay().value == true }
        // Counted once the catchup can play, before the pause and resume.
        val before = starts()
        scenario.moveToState(State.STARTED)
        scenario.moveToState(State.RESUMED)
        play { playing }
        // 1800000 ms is 30:00.
        waitUntil { text(R.id.txt_title) == "Match Replay" && text(R.id.txt_total_time) == "30:00" }
        play { ++ticks > 40 }
        // A pause, a resume and about 4 s of playback give exactly one more start.
        assertEquals(before + 1, starts())

        val categories = TestApp.app.component.categoryRepository
        // Locks the first "Sports" category from the first list the flow emits.
        runBlocking { categories.toggleCategoryLockState(categories.categoriesFlow(true).first().first { it.name == "Sports" }) }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        open(url, 1800000, action) { ++ticks > 90 }
        // Reopened while its category is locked, the catchup creates no further player for this
        // URL.
        assertEquals(before + 1, starts())
    }

    @Test
    fun seriesPlaysTheGivenEpisodeFromItsPosition() {
        // Index 1 picks "Low Tide", saved at 60000 ms, shown as 1:00.
        val episodes = arrayOf(Episode(3011, "Arrival", "mp4", null, 0), Episode(3012, "Low Tide", "mp4", null, 60000))
        // 2640000 ms is 44:00.
        open("$base/series/demo/demo123/3012.mp4", 2640000, Mobile.actionToSeriesPlayer(episodes, 1, true))
        waitUntil { text(R.id.txt_title) == "Low Tide" && text(R.id.txt_playing_time) == "1:00" && text(R.id.txt_total_time) == "44:00" }
    }

    @Test
    fun localPlaysTheFileTheKeysToggleAndTheCloseEventLeaves() {
        open("file:///sdcard/trip.mp4", 90000, Mobile.actionToLocalPlayer("/sdcard/trip.mp4"))
        keys(KEYCODE_DPAD_CENTER)
        assertFalse(playing)
        keys(KEYCODE_SPACE)
        // Centre, space and play/pause each toggle playback.
        assertTrue(playing)
        keys(KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(playing)
        // a seek and a progress update come while the player closes
        keys(KEYCODE_DPAD_RIGHT)
        // The 1100 ms sleep runs on the main thread inside `onActivity`, so no looper task runs
        // during it.
        scenario.onActivity { ViewModelProvider(it, TestApp.app.component.viewModelFactory)[PlaybackViewModel::class.java].closeEvent.value = 1; Thread.sleep(1100) }
        waitUntil { scenario.screen() is MainFragmentMobile }
    }
}
