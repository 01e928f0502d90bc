/*
 * Exercises the helper extensions under Robolectric: reminder alarms, rating and progress tags
 * turned into drawable spans, value formatters, handing videos to outside apps, restarting,
 * storage permissions, the keyboard, grid alignment, lifecycle-bound flow collection and ping.
 * Each test builds a FragmentActivity with a Host fragment added to its content. Where a helper
 * posts work, the test moves the paused main looper forward by hand. Host forwards permission
 * answers to runIfPermissionsGranted, so the block it holds runs when a request is granted.
 */
package app.ext

import android.Manifest.permission.*
import android.app.AlarmManager
import android.content.Intent
import android.content.Intent.*
import android.graphics.Color
import android.graphics.drawable.*
import android.net.Uri
import android.os.Looper.*
import android.text.Spanned
import android.view.*
import android.view.inputmethod.InputMethodManager
import android.widget.*
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.fragment.app.*
import androidx.leanback.widget.*
import androidx.lifecycle.*
import androidx.lifecycle.Lifecycle.State.*
import androidx.recyclerview.widget.RecyclerView
import com.welbera.dataprovider.models.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.MutableStateFlow
import org.joda.time.LocalDate
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import testing.TestApp.app
import testing.TestApp.waitUntil
import java.util.Locale
import java.util.concurrent.*

class Host : Fragment() {
    // Set by a test to count how often a permission answer lets it run.
    var block = {}
    // An EditText as the fragment's view gives the keyboard helpers a focusable target through
    // requireView().
    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: android.os.Bundle?) = EditText(context)
    // Passes the answer to runIfPermissionsGranted, which runs block only when every result grants
    // the request; -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED.
    @Deprecated("") override fun onRequestPermissionsResult(c: Int, p: Array<String>, r: IntArray) = runIfPermissionsGranted(c, r, block)
}

@RunWith(RobolectricTestRunner::class)
class ExtTest {
    private val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val f = Host().also { act.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow() }
    /**
     * Advances the paused main looper's clock by ms and runs what has come due, so posted and
     * delayed work fires.
     */
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test fun reminderAlarms() {
        val soon = System.currentTimeMillis() + 120_000
        val late = soon + 3_600_000
        val ch = Channel(3, "One", 1, null, "n1", 1)
        Program(7, "n1", "Late", "d", late, late + 1).setReminder(app, ch)
        Program(8, "n1", "Soon", "d", soon, soon + 1).setReminder(app, ch)
        val seen = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.map {
            val i = shadowOf(it.operation).savedIntent
            listOf(it.type, it.windowLengthMs, it.isAllowWhileIdle, it.triggerAtMs, i.action) + i.extras!!.run { keySet().sorted().map(::get) }
        }.sortedBy { it[7] as Int }
        val r = "com.phqdeluxe.qd.reminder"
        // Each alarm is of type 0 (RTC_WAKEUP), has window length 0 and is allowed while idle. The
        // late program fires 300 000 ms, five minutes, before its start. The one starting in two
        // minutes fires at its start, because five minutes earlier would already be past.
        assertEquals(listOf(listOf(0, 0L, true, late - 300_000, r, 3, "One", 7, late, "Late"),
            listOf(0, 0L, true, soon, r, 3, "One", 8, soon, "Soon")), seen)
    }

    @Test fun tagsBecomeDrawables() {
        val m = MovieInfo("M", true, 600_000, 1200, 7.5)
        // Worked values: 600 000 ms watched of 1200 s is 50 %, and the Episode's 300 000 ms of
        // 1200 s is 25 %. The series has no favorite, so its favorite marker adds nothing.
        val text = m.getMovieRatingTag() + " " + m.getFavoriteMarker() + " " + m.getMovieProgressTag()
        val sr = SeriesInfo(false, 8.0)
        assertEquals(listOf("/r/7.5/ /f/ /p/50/", "/r/8.0/", "/p/25/"), listOf(text, sr.getSeriesRatingTag() + sr.getFavoriteMarker(),
            Episode(1, "E", "mkv", EpisodeInfo(1200), 300_000).getEpisodeProgressTag()))
        // decorateRatingText swaps each /r/, /f/ and /p/ marker for a DrawableSpan over the same
        // text.
        val s = TextView(app).apply { this.text = text; decorateRatingText() }.text as Spanned
        // The span's drawable is private, so it is read by reflection.
        val d = DrawableSpan::class.java.getDeclaredField("drawable").apply { isAccessible = true }
        // markers are found in the text as shown, after entities and spaces are read
        val html = TextView(app).apply { this.text = "A &amp;\n\n B /f/"; decorateRatingText() }.text as Spanned
        assertEquals("/f/", html.getSpans(0, 99, DrawableSpan::class.java).single().let { html.substring(html.getSpanStart(it), html.getSpanEnd(it)) })
        // The favorite marker's drawable has no clip layer, so its level is null. Progress 50
        // becomes clip level 5000 and rating 7.5 becomes 7500, both on ClipDrawable's 0 to 10000
        // scale.
        assertEquals(listOf("/f/ null", "/p/50/ 5000", "/r/7.5/ 7500"), s.getSpans(0, 99, DrawableSpan::class.java).map {
            val clip = (d.get(it) as? LayerDrawable)?.findDrawableByLayerId(android.R.id.progress) as ClipDrawable?
            "${s.subSequence(s.getSpanStart(it), s.getSpanEnd(it))} ${clip?.level}"
        }.sorted())
    }

    /**
     * xhdpi fixes the density at 2, which the sp-to-px value below depends on.
     */
    @Test @Config(qualifiers = "xhdpi") fun values() {
        val qr = "http://127.0.0.1:8080/renew".toQrBitmap(99, 99)!!
        // All 99 x 99 = 9801 pixels are pure black or pure white.
        assertEquals(setOf(Color.BLACK, Color.WHITE), (0 until 9801).map { qr.getPixel(it % 99, it / 99) }.toSet())
        val day = LocalDate.now().toDateTimeAtStartOfDay()
        val t = day.millis
        val tv = TextView(app).apply { setTextIfNotNull("<b>Hi</b> there"); setTextIfNotNull(null) }
        // The German locale is set only around roundTo and restored at once, so the other checks
        // keep the default locale.
        val round = Locale.getDefault().let { Locale.setDefault(Locale.GERMANY); 3.14159f.roundTo(2).also { _ -> Locale.setDefault(it) } }
        // Expected, in order: an empty string gives no QR bitmap, and yyyyMMdd becomes dd-MM-yyyy.
        // The number in the last path segment is the id, with 0 when there is none. isToday holds
        // from the day's first millisecond but not one millisecond before it. formatTime gives
        // only the time for today, and dd/MM plus the time for the day before. 3.14159 rounds to
        // 3.14 even with decimal commas, 10 sp is 20 px at xhdpi, and setTextIfNotNull renders
        // HTML and ignores null.
        assertEquals(listOf(null, "31-01-2024", 123, 0, true, false, "00:00", day.minusDays(1).toString("dd/MM 23:59"), 3.14f, 20, "Hi there"),
            listOf("".toQrBitmap(99, 99), "20240131".reformatDate(), "/live/u/p/123.ts".parseIdFromPath(), "/a.ts".parseIdFromPath(),
                t.isToday(), (t - 1).isToday(), t.formatTime(), (t - 1).formatTime(), round, 10.spToPx(app), tv.text.toString()))
    }

    @Test fun outsideApps() {
        val url = "http://127.0.0.1:8080/movie/demo/demo123/5.mp4"
        act.openVideoInPackage(Uri.parse(url), "org.vlc")
        val a = shadowOf(act).nextStartedActivity
        // playUrlWithPackage returns true and starts a second intent carrying the same URL.
        assertEquals(listOf(true, ACTION_VIEW, url, "video/*", "org.vlc", FLAG_GRANT_READ_URI_PERMISSION, url),
            listOf(act.playUrlWithPackage(url, "org.vlc"), a.action, a.dataString, a.type, a.`package`, a.flags, shadowOf(act).nextStartedActivity.dataString))
        val player = act.activityResultRegistry.register("p", StartActivityForResult()) {}
        // launchPlayerForResult starts the named component for a result; its extras, in key order,
        // are true, 90 000, true and Five.
        assertTrue(player.launchPlayerForResult(url, "org.p", "org.p.Play", 90_000, "Five", true))
        val p = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(listOf("org.p/.Play", true, 90_000, true, "Five"), listOf(p.component!!.flattenToShortString()) + p.extras!!.run { keySet().sorted().map(::get) })

        // The install dialog is a child fragment of f; idling lets its transaction be committed.
        f.showInstallDialog("VLC", "market://details?id=org.vlc")
        idle()
        // The first match reads Install followed by the app name, and clicking the last match
        // starts an activity for the given store URI.
        val shown = ArrayList<View>().also { f.childFragmentManager.fragments[0].requireView().findViewsWithText(it, "Install", 1) }
        assertEquals("Install VLC", (shown[0] as TextView).text)
        shown.last().performClick()
        assertEquals("market://details?id=org.vlc", shadowOf(act).nextStartedActivity.dataString)

        // From here on, started intents must resolve to an installed activity, and no app has the
        // unknown package. So playUrlWithPackage returns false, and a toast says the app is not
        // installed.
        shadowOf(app).checkActivities(true)
        act.openVideoInPackage(Uri.parse(url), "org.none")
        assertEquals(false to "App not installed", act.playUrlWithPackage(url, "org.none") to ShadowToast.getTextOfLatestToast())
    }

    @Test fun restartAppExits() {
        // A security manager (Java 17) turns Runtime.exit(0) into an exception.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(p: java.security.Permission) {}
            override fun checkExit(s: Int) = throw SecurityException("exit $s")
        })
        // restartApp starts the main activity in a new, cleared task and then exits with status 0.
        // checkExit turns that exit into an exception carrying the status, and finally removes the
        // manager again.
        val exit = try { app.restartApp() } catch (e: SecurityException) { e.message } finally { System.setSecurityManager(null) }
        val i = shadowOf(app).nextStartedActivity
        assertEquals(listOf("exit 0", "com.welbera.androidiptv.MainActivity", FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK),
            listOf(exit, i.component!!.className, i.flags))
    }

    @Test fun permissionsKeyboardFocusAlignment() {
        var ran = 0
        f.block = { ran++ }
        val x = "android.content.pm.extra.REQUEST_PERMISSIONS_"
        // Two rounds: the first answers with one permission denied (-1), the second with both
        // granted (0).
        for (r in listOf(intArrayOf(0, -1), intArrayOf(0, 0))) {
            // While the permissions aren't granted, requestStoragePermission asks for read and
            // write storage, and its own callback does not run. The answer arrives through
            // Host.onRequestPermissionsResult instead.
            f.requestStoragePermission { ran += 10 }
            val asked = shadowOf(act).nextStartedActivityForResult.intent
            val names = asked.getStringArrayExtra(x + "NAMES")!!
            assertEquals(setOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), names.toSet())
            shadowOf(act).receiveResult(asked, -1, Intent().putExtra(x + "NAMES", names).putExtra(x + "RESULTS", r))
        }
        // Once both are granted, the callback runs at once. ran ends at 11: 1 from the granted
        // round plus 10 here. The denied round showed the only toast.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        f.requestStoragePermission { ran += 10 }
        assertEquals(listOf(11, 1, "You can not use this feature without these permissions"),
            listOf(ran, ShadowToast.shownToastCount(), ShadowToast.getTextOfLatestToast()))

        val et = (f.requireView() as EditText).apply { setText("abc") }
        val imm = shadowOf(act.getSystemService(InputMethodManager::class.java))
        // Keyboard visibility is recorded after each step. showKeyboard also focuses the field and
        // puts the cursor after abc, at 3, and the fragment's hideKeyboard closes the keyboard as
        // well.
        val shown = listOf({ act.showKeyboard(et) }, { act.hideKeyboard(et) }, { act.showKeyboard(et) }, { f.hideKeyboard() }).map { it(); imm.isSoftInputVisible }
        assertEquals(listOf(true, false, true, false, true, 3), shown + et.hasFocus() + et.selectionStart)

        val grid = VerticalGridView(act).apply {
            setPadding(0, 12, 0, 0)
            // configureWindowAlignment takes 30 as the window offset percent and 40 as the item
            // offset percent. It also sets low-edge alignment, turns overscroll off and uses the
            // 12 px top padding as the window offset.
            configureWindowAlignment(30f, 40f)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = 5
                override fun onCreateViewHolder(p: ViewGroup, t: Int) = object : RecyclerView.ViewHolder(EditText(act)) {}
                override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {}
            }
        }
        act.addContentView(grid, ViewGroup.LayoutParams(-1, -1))
        idle()
        // selectItemDelayed focuses item 3 after a delay: the item isn't focused after 99 ms, but
        // is after 100.
        grid.selectItemDelayed(3)
        val item = grid.findViewHolderForAdapterPosition(3)!!.itemView
        idle(99)
        val early = item.isFocused
        idle(1)
        assertEquals(listOf(BaseGridView.WINDOW_ALIGN_LOW_EDGE, View.OVER_SCROLL_NEVER, 12, 30f, 40f, false, true), with(grid) {
            listOf(windowAlignment, overScrollMode, windowAlignmentOffset, windowAlignmentOffsetPercent, itemAlignmentOffsetPercent, early, item.isFocused) })
    }

    @Test fun flowHelpers() {
        // A bare LifecycleOwner whose state the test sets by hand, so collectors see exact
        // transitions.
        val owner = object : LifecycleOwner { override val lifecycle = LifecycleRegistry(this) }
        val flow = MutableStateFlow(1)
        val got = List(4) { CopyOnWriteArrayList<Int>() }
        val scope = CoroutineScope(SupervisorJob())
        // Sets the state and sleeps 300 ms so that any stray emission would have landed. It then
        // waits until the three lifecycle-bound lists equal bound and collectIn's list holds every
        // value set so far.
        fun expect(state: Lifecycle.State, vararg bound: Int) {
            owner.lifecycle.currentState = state
            Thread.sleep(300)
            waitUntil { got.take(3).all { it == bound.toList() } && got[3] == listOf(1, 2).take(flow.value) }
        }
        owner.lifecycle.currentState = CREATED
        // The first three collectors run only while the lifecycle is at least STARTED; collectIn,
        // on the plain scope, runs throughout.
        owner.repeatOn(STARTED) { flow.collect { got[0] += it } }
        // Values that arrive off the main thread are stored negated, so only main-thread delivery
        // matches the expected lists.
        flow.repeatOn(scope, owner) { got[1] += if (myLooper() == getMainLooper()) it else -it }
        flow.withLifecycle(scope, owner.lifecycle) { got[2] += it }
        flow.collectIn(scope) { got[3] += it }
        expect(CREATED)
        expect(STARTED, 1)
        expect(CREATED, 1)
        // Set while CREATED, so the bound collectors miss it until STARTED, when the StateFlow's
        // current value 2 reaches them.
        flow.value = 2
        expect(CREATED, 1)
        expect(STARTED, 1, 2)
        // Cancelling the scope stops the three scope-based collectors after the test.
        scope.cancel()
    }

    @Test fun pingLoopbackAndUnknownHost() = runBlocking {
        val start = System.currentTimeMillis()
        // ping on loopback returns an average above 0 and under 100, and the whole call takes at
        // least 3900 ms; an unresolvable name returns -1.0.
        val avg = ping("127.0.0.1")
        assertTrue("avg $avg", avg > 0 && avg < 100 && System.currentTimeMillis() - start >= 3900)
        assertEquals(-1.0, ping("no-such-host.invalid"), 0.0)
    }
}
