/*
 * Checks data sync against a local stub panel. It covers EpgRepository.sync filling the store that
 * the channel and program repositories read, its partial and total failure results, and
 * MainViewModel syncing only when the last playlist update is over an hour old. It also covers the
 * WorkManager workers that MainViewModel schedules. setUp resets TestApp and logs in the demo user
 * on the default stub server. Tests that need failures point settings.server at another stub or at
 * a port where nothing answers before syncing.
 */
package app.data

import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.main.MainViewModel
import com.welbera.androidiptv.workmanager.ExternalPlayerWorker
import com.welbera.androidiptv.workmanager.FavoriteWorker
import com.welbera.androidiptv.workmanager.SyncWorker
import com.welbera.androidiptv.workmanager.WatchStatusWorker
import com.welbera.dataprovider.models.Server
import com.welbera.dataprovider.models.User
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.TestApp
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * A getter, so each use reads the component that TestApp holds after setUp rather than one
     * captured at construction.
     */
    private val component get() = TestApp.app.component

    @Before
    fun setUp() {
        TestApp.setUp()
        component.settings.user = User("demo", "demo123", 0)
        component.settings.server = Server("http://127.0.0.1:8080", "Demo")
    }

    /**
     * Starts the stub panel as a separate java process on port, with the shared data file plus
     * extra flags, and discards its output. It then blocks for up to 20 000 ms until a socket to
     * the port connects; the caller must destroy the process.
     */
    private fun failingPanel(port: Int, vararg args: String): Process =
        ProcessBuilder(listOf("java", "stubs/panel/PanelServer.java", "$port", "stubs/panel/data.json") + args)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().also {
                TestApp.waitUntil(20000) { runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess }
            }

    @Test
    fun aSyncFillsTheStoreThatTheRepositoriesRead() = runBlocking {
        // The channel is unknown before the sync, so finding it afterwards shows that the sync
        // stored it.
        assertNull(component.channelRepository.getChannel(101))
        assertEquals(EpgRepository.SyncResult.COMPLETED, component.epgRepository.sync())
        assertEquals("News One", component.channelRepository.getChannel(101)?.name)
        // Category 1 holds channels 101, 102 and 103, in this order.
        assertEquals(listOf(101, 102, 103), component.channelRepository.getChannelIds(1))
        assertNotNull(component.programRepository.getCurrentProgram("news.one"))
        assertNull(component.programRepository.getCurrentProgram("news.world"))
    }

    @Test
    fun partOfTheDataFailingIsAnErrorInPartAndNoneIsAnError() = runBlocking {
        // With the stub started with --fail epg, the sync still stores channels but reports
        // COMPLETED_WITH_ERROR.
        val panel = failingPanel(18081, "--fail", "epg")
        try {
            component.settings.server = Server("http://127.0.0.1:18081", "Demo")
            assertEquals(EpgRepository.SyncResult.COMPLETED_WITH_ERROR, component.epgRepository.sync())
            assertNotNull(component.channelRepository.getChannel(101))
        } finally {
            // Destroyed in finally, so a failed assertion doesn't leave the stub process holding
            // the port.
            panel.destroy()
        }
        // Nothing answers at this server, so every part fails and sync returns ERROR.
        component.settings.server = Server("http://127.0.0.1:9", "Down")
        assertEquals(EpgRepository.SyncResult.ERROR, component.epgRepository.sync())
    }

    @Test
    fun onlyASyncOlderThanAnHourIsRepeated() {
        // A fresh ViewModelStore gives a new MainViewModel built by the app's factory.
        val viewModel = androidx.lifecycle.ViewModelProvider(androidx.lifecycle.ViewModelStore(), component.viewModelFactory)[MainViewModel::class.java]
        // 59 minutes is under the hour, so syncIfStale does nothing and syncStatus stays null; 61
        // minutes below triggers a sync.
        component.settings.lastPlaylistUpdate = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(59)
        viewModel.syncIfStale()
        assertNull(viewModel.syncStatus.value)
        component.settings.lastPlaylistUpdate = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(61)
        viewModel.syncIfStale()
        // show turning false marks the end of the sync; the success message and a
        // lastPlaylistUpdate within the last 60 000 ms are checked after it.
        TestApp.waitUntil { viewModel.syncStatus.value?.show == false }
        assertEquals("Data updated successfully", viewModel.syncStatus.value?.message)
        assert(component.settings.lastPlaylistUpdate > System.currentTimeMillis() - 60000)
    }

    @Test
    fun theWorkersFetchTheirPartAndRetryWhenThePanelIsDown() {
        val viewModel = androidx.lifecycle.ViewModelProvider(androidx.lifecycle.ViewModelStore(), component.viewModelFactory)[MainViewModel::class.java]
        // Scheduling enqueues unique works named favorites, watchstatus, externalplayer and guide;
        // the test waits until the externalplayer one succeeds.
        viewModel.scheduleSync()
        viewModel.scheduleEpgUpdate()
        val work = WorkManager.getInstance(TestApp.app)
        TestApp.waitUntil { listOf("favorites", "watchstatus", "externalplayer", "guide").all { work.getWorkInfosForUniqueWork(it).get().isNotEmpty() } }
        TestApp.waitUntil { work.getWorkInfosForUniqueWork("externalplayer").get()[0].state == WorkInfo.State.SUCCEEDED }

        // Runs a worker class directly, outside WorkManager's queue, and returns its Result.
        fun run(worker: Class<out ListenableWorker>) = TestListenableWorkerBuilder.from(TestApp.app, worker).build().startWork().get()
        assertEquals(ListenableWorker.Result.success(), run(FavoriteWorker::class.java))
        assertEquals(7, component.catalogue.read("favorites").size)
        assertEquals(ListenableWorker.Result.success(), run(WatchStatusWorker::class.java))
        assertEquals(ListenableWorker.Result.success(), run(SyncWorker::class.java))
        assertNotNull(runBlocking { component.programRepository.getCurrentProgram("kids.one") })
        // The external player worker runs as a different user, and settings.urlLive is then
        // awaited to change to a package name.
        component.settings.user = User("tv", "tv123", 0)
        assertEquals(ListenableWorker.Result.success(), run(ExternalPlayerWorker::class.java))
        TestApp.waitUntil { component.settings.urlLive.value == "org.videolan.vlc" }

        // With no panel answering, SyncWorker returns retry instead of failure.
        component.settings.server = Server("http://127.0.0.1:9", "Down")
        assertEquals(ListenableWorker.Result.retry(), run(SyncWorker::class.java))
    }
}
