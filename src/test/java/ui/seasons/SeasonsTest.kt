/*
 * Robolectric tests of SeasonsFragment in the main screen's `nav_content` pane. One opens it as a
 * series card would, then clicks a season and checks the arguments SeriesPlayerFragment receives.
 * The other opens the fragment by a navigation event with no series, then drives its
 * `navigationState` directly. It checks that an unknown series logs one failure and leaves the
 * shown seasons unchanged. The view helpers walk the whole view tree, depth-first, parent before
 * children.
 */
package ui.seasons

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import app.content.PlaybackHelper
import app.main.MainViewModel
import app.navigation.NavigationEvent
import com.phqdeluxe.qd.R
import com.welbera.androidiptv.player.series.SeriesPlayerFragment
import com.welbera.dataprovider.models.Episode
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import testing.TestApp
import testing.TestApp.get
import testing.TestApp.screen
import testing.TestApp.waitUntil

/** Seasons of a series in the main screen's menu pane, against the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
class SeasonsTest {
    @Before fun setUp() = TestApp.setUp()

    /**
     * Includes `v` itself, then each child's subtree in child order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Throws NoSuchElementException when no TextView shows exactly `t`.
     */
    private fun text(v: View, t: String) = views(v).first { it is TextView && it.text == t }
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun seriesShowsSeasonsAndASeasonPlaysItsEpisodes() {
        val s = TestApp.launchLoggedIn()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Data updated successfully" }
        // What a series card on Home does (Home keeps the rows it was built with, maybe before the sync)
        val series = TestApp.app.component.catalogue.series().first { it.id == 301 }
        // Calls the helper with the fragment in the main screen's `data_content` pane.
        s.get { PlaybackHelper.playSeries(s.screen()!!.childFragmentManager.findFragmentById(R.id.data_content)!!, series) }
        // The pane must list exactly these two, in this order.
        waitUntil { s.get { texts(it.requireViewById(R.id.nav_content)) } == listOf("Season 1", "Season 2") }

        s.get { text(it.requireViewById(R.id.nav_content), "Season 2").performClick() }
        waitUntil { s.screen() is SeriesPlayerFragment }
        // The episodes handed over are Season 2's.
        val episodes = BundleCompat.getParcelableArray(s.screen()!!.requireArguments(), "episodes", Episode::class.java)!!
        assertEquals(listOf("Return", "Open Water"), episodes.map { (it as Episode).title })
        // Index 0 starts at the season's first episode.
        assertEquals(0, s.screen()!!.requireArguments().getInt("index"))
    }

    @Test
    fun withoutSeriesNothingLoadsAndAFailedFetchKeepsTheList() {
        val s = TestApp.launchLoggedIn()
        val main = s.screen()!!
        // An empty bundle, so the fragment starts with no series.
        s.get { ViewModelProvider(main)[MainViewModel::class.java].navigationRequests.value =
            NavigationEvent(SeasonsFragment::class.java to bundleOf(), null to null, true) }
        val seasons = { s.get { main.childFragmentManager.findFragmentById(R.id.nav_content) as? SeasonsFragment } }
        waitUntil { seasons()?.view != null }
        val state = seasons()!!.navigationState
        val list = { s.get { texts(seasons()!!.requireView()) } }
        // Counts IPTV-tagged log lines containing "not found", the panel's 404 message for an
        // unknown series.
        val failures = { ShadowLog.getLogsForTag("IPTV").count { it.msg.contains("not found") } }

        state.updateData(301)
        waitUntil { list() == listOf("Season 1", "Season 2") }
        assertEquals(0, failures()) // no fetch for -1, which the panel would refuse
        state.updateData(999)
        // The fetch for 999 is expected to log exactly one failure.
        waitUntil { failures() == 1 }
        // Real time passes, then one looper run, so a late update would land before the check.
        Thread.sleep(300)
        waitUntil { true }
        // The menus still hold series 301's seasons.
        assertEquals(listOf("Season 1", "Season 2"), state.menus.value!!.map { it.title })
    }
}
